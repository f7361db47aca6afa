/*
 * Hosts one asset-loaded WebView page and acts as its native side: the page posts JSON strings to
 * the "JLLAndroid" bridge, which picks an action by the "type" field and runs it on the UI thread.
 * Network actions (lottery history, license server) run on background threads and answer by
 * calling window.JLLNativeLotteryResult or window.JLLNativeLicenseResult with the page's
 * requestId, so the page can match each reply to its request. Exports, screenshots and the app
 * package are written through MediaStore, then confirmed by toast or offered through a share
 * chooser. The file chooser's pending callback passes from onShowFileChooser to onActivityResult
 * through filePathCallback.
 */
package com.nordetra.jll57filter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.PixelCopy
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

 private lateinit var webView: WebView
 /**
  * Pending file-chooser callback from the page, held until onActivityResult answers it; null when
  * no chooser is open.
  */
 private var filePathCallback: ValueCallback<Array<Uri>>? = null
 /**
  * Lets onActivityResult tell this chooser's result apart from other activity results.
  */
 private val fileChooserRequestCode = 5701

 private class UrlClient : WebViewClient() {
 override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
 // Null and asset URLs return false, so the WebView loads them itself; any other URL returns true,
 // so the WebView does not load it and it goes to an external viewer, where a missing handler is
 // swallowed and the link simply does nothing.
 if (url == null || url.startsWith("file:///android_asset/")) return false
 try {
 view?.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
 } catch (_: Exception) {
 }
 return true
 }
 }

 @SuppressLint("SetJavaScriptEnabled")
 override fun onCreate(savedInstanceState: Bundle?) {
 super.onCreate(savedInstanceState)
 webView = WebView(this)
 webView.setBackgroundColor(Color.rgb(247, 250, 255))
 val settings = webView.settings
 settings.javaScriptEnabled = true
 settings.domStorageEnabled = true
 settings.allowFileAccess = true
 settings.allowContentAccess = true
 // 禁用 WebView 缩放。
 settings.builtInZoomControls = false
 settings.displayZoomControls = false
 settings.cacheMode = WebSettings.LOAD_DEFAULT
 settings.mediaPlaybackRequiresUserGesture = false
 webView.webViewClient = UrlClient()
 webView.webChromeClient = object : WebChromeClient() {
 override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
 // Answers any earlier callback with null before replacing it, so a previous request is not left
 // waiting.
 filePathCallback?.onReceiveValue(null)
 filePathCallback = callback
 return try {
 val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
 addCategory(Intent.CATEGORY_OPENABLE)
 type = "text/plain"
 putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/plain", "text/csv", "application/csv"))
 putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
 }
 // The picked document comes back in onActivityResult under fileChooserRequestCode.
 startActivityForResult(Intent.createChooser(intent, "选择 TXT 或 CSV 文件"), fileChooserRequestCode)
 true
 } catch (_: Exception) {
 // Clearing the callback and returning false tells the WebView no chooser is shown.
 filePathCallback = null
 Toast.makeText(this@MainActivity, "无法打开文件选择器", Toast.LENGTH_SHORT).show()
 false
 }
 }
 }
 // Registered before loadUrl so the page's scripts can see JLLAndroid on first load.
 webView.addJavascriptInterface(AndroidBridge(), "JLLAndroid")
 setContentView(webView)
 webView.loadUrl("file:///android_asset/www/ui/index.html")
 }

 override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
 super.onActivityResult(requestCode, resultCode, data)
 if (requestCode != fileChooserRequestCode) return
 val callback = filePathCallback ?: return
 // A cancelled pick or an empty result gives null, which the page receives as no selection.
 val uri = if (resultCode == RESULT_OK && data?.data != null) data.data else null
 callback.onReceiveValue(uri?.let { arrayOf(it) })
 // Cleared after answering so a later chooser starts fresh.
 filePathCallback = null
 }

 // 后台线程分页查询开奖历史，结果回调给页面。
 private fun fetchLotteryData(requestId: String, lotteryType: String, count: Int) {
 Thread {
 // "qxc" maps to "004"; any other lottery type maps to "003".
 val typeId = if (lotteryType == "qxc") "004" else "003"
 // Clamped so 300 becomes 200 and 2 becomes 5.
 val limit = count.coerceIn(5, 200)
 var error = ""
 val rows = JSONArray()
 try {
 var page = 1
 // At most four requests, stopping once limit rows are collected.
 while (rows.length() < limit && page <= 4) {
 // With limit 150 each page asks for 100: page 1 adds 100, page 2 copies only 50 before the inner
 // break reaches 150.
 val pageSize = min(100, limit)
 // A system property with this key replaces the default endpoint.
 val url = URL(System.getProperty("jll57.lotteryUrl", "https://www.gstc.org.cn/workapi/prize_history_list"))
 val connection = (url.openConnection() as HttpURLConnection).apply {
 requestMethod = "POST"
 connectTimeout = 9000
 readTimeout = 12000
 doOutput = true
 doInput = true
 setRequestProperty("Content-Type", "application/json; charset=UTF-8")
 setRequestProperty("Accept", "application/json")
 }
 val request = JSONObject().apply {
 put("type_id", typeId)
 put("page_no", page.toString())
 put("page_size", pageSize.toString())
 }.toString()
 try {
 connection.outputStream.use { it.write(request.toByteArray(Charsets.UTF_8)) }
 val status = connection.responseCode
 if (status !in 200..299) throw IOException("HTTP $status")
 val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
 val data = JSONObject(response).optJSONObject("data")
 val sourceRows = data?.optJSONArray("prize_history_list") ?: JSONArray()
 var added = 0
 for (i in 0 until sourceRows.length()) {
 rows.put(sourceRows.getJSONObject(i))
 added++
 if (rows.length() >= limit) break
 }
 // An empty page ends paging early instead of spending the remaining requests.
 if (added == 0) break
 } finally { connection.disconnect() }
 page++
 }
 // Fewer than five rows counts as failure even if every request succeeded.
 if (rows.length() < 5) throw IOException("返回数据不足")
 // Rebuilt in the server's shape with code "000000", so the page parses native and direct results
 // the same way.
 val payload = JSONObject().apply {
 put("code", "000000")
 put("data", JSONObject().apply { put("prize_history_list", rows) })
 }.toString()
 // JSONObject.quote turns each value into a quoted, escaped string literal before it is pasted
 // into the script.
 val resultLiteral = JSONObject.quote(requestId)
 val payloadLiteral = JSONObject.quote(payload)
 val messageLiteral = JSONObject.quote("获取成功")
 runOnUiThread { webView.evaluateJavascript("window.JLLNativeLotteryResult($resultLiteral,true,$payloadLiteral,$messageLiteral);", null) }
 // Returning here skips the failure callback below.
 return@Thread
 } catch (e: Exception) { error = e.message?.takeIf { it.isNotBlank() } ?: "网络请求失败" }
 val resultLiteral = JSONObject.quote(requestId)
 val payloadLiteral = JSONObject.quote("")
 val messageLiteral = JSONObject.quote(error)
 runOnUiThread { webView.evaluateJavascript("window.JLLNativeLotteryResult($resultLiteral,false,$payloadLiteral,$messageLiteral);", null) }
 }.start()
 }

 inner class AndroidBridge {
 @Suppress("UNUSED")
 @JavascriptInterface
 fun postMessage(json: String) {
 // Bridge methods are called off the main thread; runOnUiThread moves the work to the main thread,
 // where WebView and toast calls belong.
 runOnUiThread {
 try {
 // The type comes from the first "type" string found by regex; unknown types do nothing, and any
 // exception from a handler becomes one generic toast.
 when (val type = Regex("""\"type\"\s*:\s*\"([^\"]+)\"""").find(json)?.groupValues?.get(1)) {
 "saveFile", "shareFile" -> handleFile(type, json)
 "shareText" -> shareText(jsonValue(json, "text"))
 "shareApp" -> shareAppPackage()
 "toast" -> Toast.makeText(this@MainActivity, jsonValue(json, "message"), Toast.LENGTH_SHORT).show()
 "licenseServer" -> licenseServerRequest(jsonValue(json, "requestId"), jsonValue(json, "action"), jsonValue(json, "baseUrl"), jsonValue(json, "deviceId"), jsonValue(json, "code"), jsonValue(json, "license"))
 "fetchLotteryData" -> fetchLotteryData(jsonValue(json, "requestId"), jsonValue(json, "lotteryType"), jsonNumber(json, "count", 150f).toInt())
 "verifyLicense" -> verifyLicenseLegacy(json)
 "captureLiveScreen" -> captureLiveScreen(json.contains("\"share\":true"), jsonNumber(json, "left"), jsonNumber(json, "top"), jsonNumber(json, "width", 1f), jsonNumber(json, "height", 1f))
 }
 } catch (_: Exception) { Toast.makeText(this@MainActivity, "系统操作失败，请重试", Toast.LENGTH_SHORT).show() }
 }
 }
 }

 /**
  * Finds the first "key":"..." pair, allowing backslash escapes, then parses it as a one-element
  * JSON array to unescape it, so a\"b becomes a"b; a missing key gives an empty string. The key
  * goes into the pattern as is.
  */
 private fun jsonValue(json: String, key: String): String {
 val m = Regex("""\"$key\"\s*:\s*\"((?:[^\"\\]|\\.)*)\"""").find(json)
 return m?.groupValues?.get(1)?.let { JSONArray("[\"$it\"]").getString(0) } ?: ""
 }

 /**
  * Only unquoted decimals such as -12 or 0.5 match; a missing key or a quoted value returns
  * fallback.
  */
 private fun jsonNumber(json: String, key: String, fallback: Float = 0f): Float {
 val m = Regex("""\"$key\"\s*:\s*(-?\d+(?:\.\d+)?)""").find(json)
 return m?.groupValues?.get(1)?.toFloatOrNull() ?: fallback
 }

 private fun verifyLicenseLegacy(json: String) {
 // 旧版本地校验：只检查激活码格式，不给出授权结果。
 val code = jsonValue(json, "code").trim().uppercase()
 val fingerprint = jsonValue(json, "fingerprint").trim().uppercase()
 var expireYMD = ""
 var message = "激活码格式检查失败"
 try {
 // A valid code has six dash-separated parts: JLL, V1, a plan letter M/Q/Y/P, the first 8
 // fingerprint characters, an 8-digit date, and a sixth part that is not checked.
 val parts = code.split("-")
 if (parts.size == 6 && parts[0] == "JLL" && parts[1] == "V1") {
 if (parts[2] !in listOf("M", "Q", "Y", "P")) message = "激活码套餐类型错误"
 else if (parts[3] != fingerprint.take(8)) message = "激活码与本设备不匹配，请确认设备指纹"
 else if (!Regex("""\d{8}""").matches(parts[4])) message = "激活码日期格式错误"
 else message = "激活码需由授权服务校验，请连网后重试"
 } else message = "激活码格式错误"
 } catch (_: Exception) { expireYMD = "" }
 val requestLiteral = JSONObject.quote(jsonValue(json, "requestId"))
 val expireLiteral = JSONObject.quote(expireYMD)
 val messageLiteral = JSONObject.quote(message)
 // Always reports false with an empty expiry; only the message varies. This runs on the UI thread
 // from the bridge, so the script is evaluated directly.
 webView.evaluateJavascript("window.JLLNativeLicenseResult($requestLiteral,false,$expireLiteral,$messageLiteral);", null)
 }

 /**
  * "verify" posts the stored license, and any other action posts an activation code; every path
  * ends in one JLLNativeLicenseResult call.
  */
 private fun licenseServerRequest(requestId: String, action: String, baseUrl: String, deviceId: String, code: String, rawLicense: String) {
 Thread {
 var ok = false
 var exp = ""
 var msg = ""
 var license = ""
 // Any action other than "verify" is sent to the activation endpoint.
 val endpoint = when (action) {
 "verify" -> "/api/license/verify"
 else -> "/api/license/activate"
 }
 // Trailing slashes are trimmed so "host/" joined with "/api/license/verify" gives no double
 // slash.
 val base = baseUrl.trim().trimEnd('/')
 if (base.isEmpty()) msg = "未配置授权服务地址，请联系客服"
 else try {
 val body = JSONObject().apply {
 put("deviceId", deviceId)
 // A blank rawLicense is sent as an empty object; malformed JSON throws and lands in the
 // connection-failure message.
 if (action == "verify") put("license", if (rawLicense.isBlank()) JSONObject() else JSONObject(rawLicense))
 else put("code", code)
 }.toString()
 val connection = (URL("$base$endpoint").openConnection() as HttpURLConnection).apply {
 requestMethod = "POST"
 connectTimeout = 9000
 readTimeout = 12000
 doOutput = true
 doInput = true
 setRequestProperty("Content-Type", "application/json; charset=UTF-8")
 setRequestProperty("Accept", "application/json")
 }
 try {
 connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
 val statusCode = connection.responseCode
 // On a non-2xx status the error stream is read, so the server's own msg can still reach the page.
 val text = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
 // An unparsable body becomes an empty object, which gives ok false and the default failure
 // message.
 val data = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
 ok = data.optBoolean("ok", false)
 msg = data.optString("msg", if (ok) "校验通过" else "校验失败")
 if (ok) {
 val info = data.optJSONObject("license")
 // Expiry is the license's exp, then its planExp, or the top-level expireYMD when no license
 // object is returned.
 if (info == null) exp = data.optString("expireYMD", "")
 else {
 license = info.toString()
 exp = info.optString("exp", "").ifBlank { info.optString("planExp", "") }
 }
 }
 } finally { connection.disconnect() }
 } catch (e: Exception) { msg = "无法连接授权服务：${e.message ?: "网络异常"}" }
 val requestLiteral = JSONObject.quote(requestId)
 val expireLiteral = JSONObject.quote(exp)
 val messageLiteral = JSONObject.quote(msg)
 val licenseLiteral = JSONObject.quote(license)
 // The fifth argument stays empty unless the server returned a license object.
 runOnUiThread { webView.evaluateJavascript("window.JLLNativeLicenseResult($requestLiteral,$ok,$expireLiteral,$messageLiteral,$licenseLiteral);", null) }
 }.start()
 }

 /**
  * left, top, width and height are fractions of the WebView size, each clamped to 0..1.
  */
 private fun captureLiveScreen(shareAfterSave: Boolean, left: Float, top: Float, width: Float, height: Float) {
 if (webView.width <= 0 || webView.height <= 0 || width <= 0f || height <= 0f) {
 Toast.makeText(this, "直播画面尚未准备好", Toast.LENGTH_SHORT).show()
 return
 }
 val webLocation = IntArray(2)
 webView.getLocationInWindow(webLocation)
 // For a 1080-wide WebView at window x 0, left 0.1 and width 0.5 give viewLeft 108 and viewWidth
 // 540.
 val viewLeft = webLocation[0] + (webView.width * left.coerceIn(0f, 1f)).roundToInt()
 val viewTop = webLocation[1] + (webView.height * top.coerceIn(0f, 1f)).roundToInt()
 val viewWidth = max(1, (webView.width * width.coerceIn(0f, 1f)).roundToInt())
 val viewHeight = max(1, (webView.height * height.coerceIn(0f, 1f)).roundToInt())
 val decorView = window.decorView
 // Clipped to the decor view; an area narrower or shorter than 2 px is rejected below.
 val rect = Rect(max(0, viewLeft), max(0, viewTop), min(decorView.width, viewLeft + viewWidth), min(decorView.height, viewTop + viewHeight))
 if (rect.width() < 2 || rect.height() < 2) {
 Toast.makeText(this, "直播画面区域无效，请重试", Toast.LENGTH_SHORT).show()
 return
 }
 // PixelCopy from a window needs API 26, so older devices draw the WebView into a bitmap instead.
 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
 captureLiveAreaFromWebView(rect, webLocation, shareAfterSave)
 return
 }
 val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
 try {
 // The callback runs on the main looper; on success saveLiveBitmap takes the bitmap and recycles
 // it.
 PixelCopy.request(window, rect, bitmap, { copyResult ->
 if (copyResult == PixelCopy.SUCCESS) saveLiveBitmap(bitmap, shareAfterSave)
 else {
 bitmap.recycle()
 Toast.makeText(this, "直播画面暂时无法截图，请稍后重试", Toast.LENGTH_SHORT).show()
 }
 }, Handler(Looper.getMainLooper()))
 } catch (_: Exception) {
 bitmap.recycle()
 Toast.makeText(this, "直播画面截图失败，请稍后重试", Toast.LENGTH_SHORT).show()
 }
 }

 /**
  * Converts the window rect back to WebView coordinates by subtracting webLocation, then clamps it
  * to the drawn bitmap before cropping.
  */
 private fun captureLiveAreaFromWebView(rect: Rect, webLocation: IntArray, shareAfterSave: Boolean) {
 try {
 val bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
 webView.draw(Canvas(bitmap))
 val left = (rect.left - webLocation[0]).coerceIn(0, bitmap.width - 1)
 val top = (rect.top - webLocation[1]).coerceIn(0, bitmap.height - 1)
 val width = min(rect.width(), bitmap.width - left)
 val height = min(rect.height(), bitmap.height - top)
 val cropped = Bitmap.createBitmap(bitmap, left, top, width, height)
 bitmap.recycle()
 saveLiveBitmap(cropped, shareAfterSave)
 } catch (_: Exception) {
 Toast.makeText(this, "直播画面截图失败，请稍后重试", Toast.LENGTH_SHORT).show()
 }
 }

 private fun saveLiveBitmap(bitmap: Bitmap, shareAfterSave: Boolean) {
 var imageUri: Uri? = null
 try {
 // Names are stamped to the second, so two captures in the same second share a display name.
 val name = "开奖直播截图_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())}.png"
 val values = ContentValues().apply {
 put(MediaStore.MediaColumns.DISPLAY_NAME, name)
 put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
 // RELATIVE_PATH exists only from Android 10, so earlier versions leave placement to the
 // collection's default.
 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/JLL57")
 }
 imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
 // If the insert gives no URI, the toast shows and the finally block still recycles the bitmap.
 val target = imageUri ?: run {
 Toast.makeText(this, "截图保存失败，请重试", Toast.LENGTH_SHORT).show()
 return
 }
 contentResolver.openOutputStream(target)?.use { output ->
 if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw IllegalStateException("PNG 编码失败")
 }
 if (shareAfterSave) shareUri(target, "image/png") else Toast.makeText(this, "直播截图已保存到图片/JLL57", Toast.LENGTH_SHORT).show()
 } catch (_: Exception) {
 Toast.makeText(this, "截图保存失败，请重试", Toast.LENGTH_SHORT).show()
 } finally {
 // Recycled on every path, so callers hand over the bitmap and must not reuse it.
 if (!bitmap.isRecycled) bitmap.recycle()
 }
 }

 // Android 10 起存入下载集合，更早的版本没有该集合，存入文件集合。
 private fun downloadsCollection(): Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Downloads.EXTERNAL_CONTENT_URI else MediaStore.Files.getContentUri("external")

 private fun handleFile(type: String, json: String) {
 // Characters illegal in file names become underscores, so "a/b:c.txt" becomes "a_b_c.txt".
 val name = jsonValue(json, "name").ifBlank { "jll57-export.txt" }.replace(Regex("""[\\/:*?\"<>|]"""), "_")
 val mime = jsonValue(json, "mime").ifBlank { "text/plain" }
 // Any "base64" key selects decoded binary data; otherwise the "text" field is written as UTF-8.
 val data = if (json.contains("\"base64\"")) Base64.decode(jsonValue(json, "base64"), Base64.DEFAULT) else jsonValue(json, "text").toByteArray(Charsets.UTF_8)
 val values = ContentValues().apply {
 put(MediaStore.MediaColumns.DISPLAY_NAME, name)
 put(MediaStore.MediaColumns.MIME_TYPE, mime)
 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/JLL57")
 }
 // If the insert gives no URI, the method returns with no message; exceptions reach the bridge's
 // generic toast.
 val uri = contentResolver.insert(downloadsCollection(), values) ?: return
 contentResolver.openOutputStream(uri)?.use { it.write(data) }
 if (type == "shareFile") shareUri(uri, mime) else Toast.makeText(this, "已保存到下载/JLL57", Toast.LENGTH_SHORT).show()
 }

 private fun shareAppPackage() {
 try {
 val fileName = "金利来57筛选器-JLL-V1.0.36.apk"
 val values = ContentValues().apply {
 put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
 put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive")
 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/JLL57")
 }
 val uri = contentResolver.insert(downloadsCollection(), values)
 if (uri != null) {
 // Copies the installed package from applicationInfo.sourceDir into the new Downloads entry before
 // sharing it.
 FileInputStream(File(applicationInfo.sourceDir)).use { input -> contentResolver.openOutputStream(uri)?.use { output -> input.copyTo(output) } }
 shareUri(uri, "application/vnd.android.package-archive")
 } else shareText("金利来57筛选器 JLL-V1.0.36")
 } catch (_: Exception) {
 // Any failure falls back to sharing a text message instead of the package.
 shareText("金利来57筛选器 JLL-V1.0.36\n微信：demo_contact_01")
 }
 }

 private fun shareText(text: String) {
 val intent = Intent(Intent.ACTION_SEND).apply {
 type = "text/plain"
 putExtra(Intent.EXTRA_TEXT, text)
 }
 startActivity(Intent.createChooser(intent, "分享到"))
 }

 private fun shareUri(uri: Uri, mime: String) {
 val intent = Intent(Intent.ACTION_SEND).apply {
 type = mime
 putExtra(Intent.EXTRA_STREAM, uri)
 // The read grant lets the receiving app open the MediaStore URI.
 addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
 }
 startActivity(Intent.createChooser(intent, "分享到"))
 }

 override fun onBackPressed() {
 // Back walks the page's history first and leaves the activity only when no history remains.
 if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
 }
}
