// Stand-in for the game's account server, not the real one: JDK only, accounts kept in memory.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UserServer {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, String> ids = new HashMap<>();
        Map<String, String> tokens = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/user/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                form.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
            String openId = form.get("openId"), id = form.get("id"), reply = "{}";
            String user = tokens.get(exchange.getRequestHeaders().getFirst("token"));
            String path = exchange.getRequestURI().getPath();
            synchronized (ids) {
                if (path.equals("/user/register")) {
                    reply = openId == null || ids.putIfAbsent(openId, "") != null ? "账号已存在" : reply;
                } else if (path.equals("/user/login")) {
                    String token = UUID.randomUUID().toString();
                    reply = ids.containsKey(openId) && tokens.put(token, openId) == null ? "{\"token\":\"" + token + "\"}" : "账号或密码错误";
                } else if (user == null) {
                    reply = "请先登录";
                } else if (path.equals("/user/get-info")) {
                    LocalDate birth = birth(ids.get(user));
                    reply = "{\"hasFcm\":" + (birth == null ? 0 : 1) + ",\"isYoung\":"
                            + (birth != null && birth.plusYears(18).isAfter(LocalDate.now()) ? 1 : 0) + "}";
                } else if (!path.equals("/user/submit-fcm")) {
                    reply = "接口不存在";
                } else if (id == null || id.length() != 18 || birth(id) == null) {
                    reply = "身份证号格式错误";
                } else {
                    ids.put(user, id);
                }
            }
            byte[] out = (reply.startsWith("{") ? "{\"code\":0,\"msg\":\"\",\"data\":" + reply + "}" : "{\"code\":1,\"msg\":\"" + reply + "\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return server;
    }

    static LocalDate birth(String id) {
        try {
            return LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException err) {
            return null;
        }
    }
}
