/*
 * Robolectric tests that start MainActivity and drive it through its WebView. They cover page
 * loading, link routing, the file chooser and each message type the page posts to the JLLAndroid
 * bridge. Each test posts JSON through postToBridge and then reads what the activity produced:
 * inserts and streams in the shadow content resolver, started intents, toasts, or the last script
 * evaluated in the page, parsed by lastPageCall. A MediaStore stream must be registered with
 * mediaStream before the post that writes it. Captures need layOut first so that the WebView has a
 * size.
 */
package com.nordetra.jll57filter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

// The page's bridge that MainActivity hands to its WebView, called as the page calls it.
fun postToBridge(webView: WebView, json: String) = (shadowOf(webView).getJavascriptInterface("JLLAndroid") as MainActivity.AndroidBridge).postMessage(json)

// The arguments of the call that the app evaluated in the page last.
fun lastPageCall(webView: WebView, function: String): JSONArray {
    val js = shadowOf(webView).lastEvaluatedJavascript
    // The assertion message is the evaluated script itself, so a call to another function shows
    // what was run instead.
    assertTrue(js, js.startsWith("window.$function("))
    // Stripping the prefix and the trailing ");" leaves the bare argument list, which brackets
    // turn into an array: window.f("r1",false,"","m"); becomes ["r1",false,"","m"]. This parses
    // only if every argument is a JSON literal.
    return JSONArray("[" + js.removePrefix("window.$function(").removeSuffix(");") + "]")
}

// Starts MainActivity as Robolectric hosts it and drives the page's bridge, JLLAndroid.postMessage.
// The host's part that Robolectric lacks is supplied here: a stream behind each MediaStore entry,
// and a size for the WebView, as a phone's layout would give it.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Relies on the activity's content view being the WebView itself, as the first child of the
     * content frame.
     */
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun post(json: String) = postToBridge(webView, json)

    // MediaStore's stream for the n-th entry that this activity inserts into the collection.
    fun mediaStream(collection: Uri, n: Int) = ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("$collection/$n"), it) }

    /**
     * Indexes inserts from 0, while mediaStream numbers entries from 1: the first saved file is
     * insertedName(0) but mediaStream(collection, 1).
     */
    fun insertedName(n: Int) = shadowOf(activity.contentResolver).insertStatements[n].contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)

    // The chooser's inner intent of the activity started last.
    fun sharedIntent(): Intent {
        // Reading nextStartedActivity removes it from the queue, so two calls in one test see two
        // successive shares.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    fun layOut() {
        // Robolectric does not lay views out, so the right and bottom edges are set to the decor
        // view's size, giving the WebView that width and height from a left and top of 0.
        ReflectionHelpers.setField(webView, "mRight", activity.window.decorView.width)
        ReflectionHelpers.setField(webView, "mBottom", activity.window.decorView.height)
    }

    @Test
    fun opensThePageWithTheBridge() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("JLLAndroid") is MainActivity.AndroidBridge)
        assertEquals("file:///android_asset/www/ui/index.html", shadowOf(webView).lastLoadedUrl)
        // Checks that the bundled page calls the same bridge name that is registered above.
        assertTrue(activity.assets.open("www/ui/index.html").bufferedReader().readText().contains("JLLAndroid.postMessage"))
    }

    @Test
    fun assetLinksStayAndOtherLinksOpenOutside() {
        val client = webView.webViewClient
        // An asset URL returns false, so the WebView loads it itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/ui/index.html"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/", started.dataString)
    }

    @Test
    fun importHandsThePickedFileOrNullToThePage() {
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        // Returning true means the activity keeps the callback and launches, for a result, a
        // chooser that wraps ACTION_OPEN_DOCUMENT.
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        assertTrue(open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList().containsAll(listOf("text/plain", "text/csv")))
        val uri = Uri.parse("content://docs/numbers.csv")
        // The picked URI comes back as a result, and the callback must receive it as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picked[0])

        // A cancelled second pick must still call the callback, with null, so picked gains a
        // second entry.
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked[1])
    }

    @Test
    fun saveFileWritesTextOrBase64IntoDownloads() {
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val text = mediaStream(downloads, 1)
        // Slashes and colons in the name become underscores: a/b:c.txt is stored as a_b_c.txt.
        post("""{"type":"saveFile","name":"a/b:c.txt","mime":"text/plain","text":"12345\n67890"}""")
        assertEquals("12345\n67890", text.toString("UTF-8"))
        assertEquals("a_b_c.txt", insertedName(0))
        assertEquals("已保存到下载/JLL57", ShadowToast.getTextOfLatestToast())

        val binary = mediaStream(downloads, 2)
        // A blank name falls back to jll-export's default name, and base64 content is decoded:
        // AAEC/w== gives 0, 1, 2, 255, which a signed byte holds as -1.
        post("""{"type":"saveFile","name":" ","mime":"application/octet-stream","base64":"AAEC/w=="}""")
        assertArrayEquals(byteArrayOf(0, 1, 2, -1), binary.toByteArray())
        assertEquals("jll57-export.txt", insertedName(1))

        // Below Android 10 there is no Downloads collection: the entry goes into the files collection.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field shared by later tests, so it is changed only around this one
        // post and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try { post("""{"type":"saveFile","name":"old.txt","text":"12345"}""") }
        finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        // This is the test's third insert, index 2.
        assertEquals(MediaStore.Files.getContentUri("external"), shadowOf(activity.contentResolver).insertStatements[2].uri)
    }

    @Test
    fun shareFileSharesTheSavedEntry() {
        val stream = mediaStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        post("""{"type":"shareFile","name":"jll57-export.txt","mime":"text/plain","text":"12345"}""")
        assertEquals("12345", stream.toString("UTF-8"))
        val send = sharedIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared URI is entry 1 in Downloads, the one just written.
        assertEquals(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun shareTextSharesTheText() {
        post("""{"type":"shareText","text":"12345"}""")
        assertEquals("12345", sharedIntent().getStringExtra(Intent.EXTRA_TEXT))
        // In this raw string, \\ and \n are JSON escapes, so a backslash, a newline and the quotes
        // must reach EXTRA_TEXT unchanged.
        post("""{"type":"shareText","text":"第\"57\"期 \\ 12\n34"}""")
        assertEquals("第\"57\"期 \\ 12\n34", sharedIntent().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareAppCopiesTheApkAndSharesIt() {
        val stream = mediaStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        post("""{"type":"shareApp"}""")
        // The whole installed APK at sourceDir is copied byte for byte into the Downloads entry.
        assertArrayEquals(File(activity.applicationInfo.sourceDir).readBytes(), stream.toByteArray())
        assertEquals("application/vnd.android.package-archive", sharedIntent().type)
    }

    @Test
    fun toastShowsTheMessage() {
        post("""{"type":"toast","message":"获取成功"}""")
        assertEquals("获取成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun captureSavesOrSharesThePngOfTheLiveArea() {
        layOut()
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // With a width of 0 the activity shows the not-ready toast and does not capture.
        post("""{"type":"captureLiveScreen","share":false,"left":0,"top":0.1,"width":0,"height":0.3}""")
        assertEquals("直播画面尚未准备好", ShadowToast.getTextOfLatestToast())

        val saved = mediaStream(images, 1)
        post("""{"type":"captureLiveScreen","share":false,"left":0,"top":0.1,"width":1,"height":0.3}""")
        // The capture completes in a later main-looper task, so the looper is run before the toast
        // and stream are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("直播截图已保存到图片/JLL57", ShadowToast.getTextOfLatestToast())
        // In the PNG signature, bytes 1 to 3 are the ASCII letters PNG.
        assertEquals("PNG", String(saved.toByteArray(), 1, 3))

        // Registers a stream for the second image entry so that the shared capture can be written
        // before it is shared.
        mediaStream(images, 2)
        post("""{"type":"captureLiveScreen","share":true,"left":0,"top":0.1,"width":1,"height":0.3}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("image/png", sharedIntent().type)
    }

    @Test
    fun localLicenceCheckNeverGrantsAndTellsWhatIsWrong() {
        // Each code fails at a different point: a bad shape, type X, a device part other than the
        // fingerprint's first eight characters, or a date that is not eight digits. The lowercase
        // code matches the device and still gets false, with its own message.
        val device = "0123ABCD89EF4567"
        val cases = mapOf(
            "ABC" to "激活码格式错误",
            "JLL-V1-X-0123ABCD-20270101-SIG" to "激活码套餐类型错误",
            "JLL-V1-Y-FFFFFFFF-20270101-SIG" to "激活码与本设备不匹配，请确认设备指纹",
            "JLL-V1-Y-0123ABCD-2027-SIG" to "激活码日期格式错误",
            "jll-v1-y-0123abcd-20270101-sig" to "激活码需由授权服务校验，请连网后重试")
        for ((code, message) in cases) {
            post("""{"type":"verifyLicense","requestId":"r1","code":"$code","fingerprint":"$device"}""")
            val args = lastPageCall(webView, "JLLNativeLicenseResult")
            // Argument 0 echoes requestId, argument 1 is the grant flag and argument 3 is the
            // message; argument 2 is not checked.
            assertEquals("r1", args.getString(0))
            assertFalse(args.getBoolean(1))
            assertEquals(message, args.getString(3))
        }
    }

    @Test
    fun backGoesBackInThePageElseFinishes() {
        // With history, a back press calls goBack once and the activity stays; without history, it
        // finishes.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
