/*
 * Stand-in for the game's portal (游戏快车), which can't be had here: a small WML server on this
 * machine, on the port of the JAD's Portal-URL. It gives an accountId and mkmbToken to a visitor
 * that has none, keeps each account's nickname and the uploaded scores in memory, and serves the
 * home page, the nickname form, an image and the ranking.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Portal implements HttpHandler {
    private int served = 0;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> nicknames = new HashMap<>();
    // Uploaded scores as {nickname, score}, best first.
    private final List<String[]> ranking = new ArrayList<>();

    /** Serves the portal on localhost:port until the server is stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new Portal());
        server.start();
        return server;
    }

    /** args[0]: the JAD whose Portal-URL names the port. */
    public static void main(String[] args) throws IOException {
        Matcher url = Pattern.compile("Portal-URL: *http://[^:/]+:(\\d+)")
                .matcher(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        url.find();
        start(Integer.parseInt(url.group(1)));
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        ++served;
        String account = exchange.getRequestHeaders().getFirst("accountId");
        String token = exchange.getRequestHeaders().getFirst("mkmbToken");
        if (account == null || token == null || !token.equals(tokens.get(account))) {
            account = String.valueOf(tokens.size() + 1);
            token = UUID.randomUUID().toString();
            tokens.put(account, token);
            exchange.getResponseHeaders().set("accountId", account);
            exchange.getResponseHeaders().set("mkmbToken", token);
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String nickname = nicknames.getOrDefault(account, "玩家" + account);
        if (path.equals("/logo.png")) {
            BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, "image/png", png.toByteArray());
            return;
        }
        String body;
        if (path.equals("/nick")) {
            Matcher field = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(read(exchange.getRequestBody()));
            while (field.find()) {
                if (field.group(1).equals("nick")) {
                    nickname = field.group(2);
                    nicknames.put(account, nickname);
                }
            }
            body = "<card title=\"昵称\"><p>昵称已保存: " + escape(nickname) + "<br/><a href=\"/\">返回首页</a></p>";
        } else if (path.equals("/score")) {
            Matcher score = Pattern.compile("SC=(\\d+)").matcher(query == null ? "" : query);
            if (score.find()) {
                int at = 0;
                while (at < ranking.size() && Integer.parseInt(ranking.get(at)[1]) >= Integer.parseInt(score.group(1))) {
                    ++at;
                }
                ranking.add(at, new String[]{nickname, score.group(1)});
            }
            body = "<card title=\"排行榜\"><p align=\"center\">积分排行</p><p>";
            for (int i = 0; i < ranking.size() && i < 10; ++i) {
                body += (i + 1) + ". " + escape(ranking.get(i)[0]) + " " + ranking.get(i)[1] + "<br/>";
            }
            body += "<a href=\"/\">返回首页</a></p>";
        } else {
            body = "<card title=\"游戏快车\"><p align=\"center\">欢迎来到游戏快车</p>"
                    + "<p>已服务请求: " + served + "<br/><a href=\"/score\">排行榜</a><br/>"
                    + "<img src=\"/logo.png\" alt=\"标志\"/></p>"
                    + "<p>昵称:<input name=\"nick\" value=\"" + escape(nickname) + "\" title=\"昵称\"/>"
                    + "<anchor>保存<go href=\"/nick\" method=\"post\"><postfield name=\"from\" value=\"home\"/></go></anchor></p>"
                    + "<timer value=\"50\"/>";
        }
        send(exchange, "text/vnd.wap.wml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wml>"
                + body + "</card></wml>").getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
