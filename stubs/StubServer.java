// Stand-in for the two servers that the app posts to, for this machine only:
// the draw-history API (/workapi/prize_history_list) and the licence server (/api/license/*).
// Start: java stubs/StubServer.java [port]   (127.0.0.1, port 8765 by default)
// The draw history is made up here: 300 draws per type, newest first, the same on every start.
// The licence endpoints always refuse; this stand-in never grants a licence.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final int DRAWS = 300;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/workapi/prize_history_list", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, 200, "{\"code\":\"000000\",\"data\":{\"prize_history_list\":["
                    + page(field(body, "type_id"), number(body, "page_no"), number(body, "page_size")) + "]}}");
        });
        server.createContext("/api/license/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            answer(exchange, 403, "{\"ok\":false,\"msg\":\"授权服务拒绝：激活码无效或未授权\"}");
        });
        server.start();
        System.out.println("StubServer listening on 127.0.0.1:" + port);
    }

    // Rows of one page of the type's history; an unknown type or a page past the end is empty.
    static String page(String typeId, int pageNo, int pageSize) {
        int digits = "003".equals(typeId) ? 5 : "004".equals(typeId) ? 7 : 0;
        if (digits == 0 || pageNo < 1 || pageSize < 1) return "";
        StringBuilder rows = new StringBuilder();
        Random random = new Random(typeId.hashCode());
        for (int i = 0; i < DRAWS && i < pageNo * pageSize; i++) {
            StringBuilder numbers = new StringBuilder();
            for (int d = 0; d < digits; d++) numbers.append(random.nextInt(10));
            if (i < (pageNo - 1) * pageSize) continue;
            if (rows.length() > 0) rows.append(',');
            rows.append("{\"period\":\"").append(26300 - i).append("\",\"numbers\":\"").append(numbers).append("\"}");
        }
        return rows.toString();
    }

    static String field(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(body);
        return m.find() ? m.group(1).trim() : "";
    }

    static int number(String body, String key) {
        try {
            return Integer.parseInt(field(body, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
