package forumstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the forum site (bbs, focus, passport and img hosts under tianya.cn) and for the host
 * of the app's version file. It listens on an ephemeral loopback port and is reached as an HTTP
 * proxy: start() points http.proxyHost/http.proxyPort at it, stop() clears them. Requests are
 * routed on the host and path of their absolute URI; every page is computed from ForumData.
 */
public class ForumServer {
    public static final String VERSION_HOST = "app.zenmenix.com";
    private static final Pattern LIST = Pattern.compile("/list-(\\w+)-(\\d+)\\.shtml");
    private static final Pattern POST = Pattern.compile("(/m)?/post-(\\w+)-(\\d+)-(\\d+)\\.shtml");
    private static final Pattern PHOTO = Pattern.compile("/photo/(\\w+)\\.png");
    private static final Pattern IMG = Pattern.compile("\\[img:(\\w+)\\]");

    /** A logged-in session, keyed by its sid cookie. */
    private static class Session {
        final ForumData.User user;
        String code;
        boolean codeAccepted;

        Session(ForumData.User user) {
            this.user = user;
        }
    }

    private final ForumData data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastVerifyCode;

    private ForumServer(ForumData data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on the data file forumstub/forum.txt and makes it the JVM's HTTP proxy. */
    public static ForumServer start() throws IOException {
        ForumServer s = new ForumServer(ForumData.load("forumstub/forum.txt"));
        s.server.start();
        // Only clients that honour the JVM's http.proxy* properties come here, and only for plain
        // HTTP: HTTPS requests use https.proxyHost, which is never set, so they bypass this
        // server.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public ForumData data() {
        return data;
    }

    /** The digits drawn on the last verification-code image served. */
    public String lastVerifyCode() {
        return lastVerifyCode;
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = uri.getRawPath();
            Map<String, String> query = form(uri.getRawQuery());
            if ("POST".equals(ex.getRequestMethod()))
                query.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Session session = sessions.get(cookies(ex).getOrDefault("sid", ""));
            switch (host) {
                case "bbs.tianya.cn":
                    bbs(ex, path, query, session);
                    break;
                case "focus.tianya.cn":
                    if (path.equals("/") || path.isEmpty()) html(ex, 200, "天涯聚焦", focus());
                    else notFound(ex);
                    break;
                case "img.tianya.cn":
                    Matcher m = PHOTO.matcher(path);
                    if (m.matches() && photoUsed(m.group(1)))
                        send(ex, 200, "image/png", Png.photo(m.group(1)));
                    else notFound(ex);
                    break;
                case "passport.tianya.cn":
                    passport(ex, path, query, session);
                    break;
                case VERSION_HOST:
                    if (path.equals("/tianya/version.txt")) version(ex);
                    else notFound(ex);
                    break;
                default:
                    // Unlike the real internet, where other hosts would answer, any host besides
                    // the four forum hosts and VERSION_HOST gets a 404 page here while this server
                    // is the proxy.
                    notFound(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void bbs(HttpExchange ex, String path, Map<String, String> q, Session session) throws IOException {
        Matcher m;
        if (path.equals("/") || path.equals("/m/home.jsp")) {
            String who = session == null ? "<a href=\"http://passport.tianya.cn/login.jsp\">登录</a>"
                    : "<span class=\"user\">" + esc(session.user.name) + "</span>";
            html(ex, 200, "天涯社区", "<div class=\"home\">" + who
                    + " <a href=\"/hotArticle.jsp\">热帖</a> <a href=\"/navigation.jsp\">版块</a></div>");
        } else if (path.equals("/hotArticle.jsp")) {
            int page = intOf(q.get("pn"), 1);
            html(ex, 200, "热帖榜", topicList(data.flagged("hot"), page, "/hotArticle.jsp?pn=" + (page + 1)));
        } else if (path.equals("/navigation.jsp")) {
            html(ex, 200, "版块导航", navigation());
        } else if (path.equals("/hotBoards.jsp")) {
            StringBuilder b = new StringBuilder("<ul class=\"hot-boards\">\n");
            for (ForumData.Board board : data.hotBoards(3)) b.append(boardItem(board)).append('\n');
            html(ex, 200, "热门版块", b.append("</ul>").toString());
        } else if ((m = LIST.matcher(path)).matches() && data.boards.containsKey(m.group(1))) {
            ForumData.Board board = data.boards.get(m.group(1));
            int page = Integer.parseInt(m.group(2));
            html(ex, 200, board.name, "<h1 class=\"board\">" + esc(board.name) + "</h1>\n"
                    + topicList(data.boardThreads(board), page, "/list-" + board.id + "-" + (page + 1) + ".shtml"));
        } else if ((m = POST.matcher(path)).matches() && data.threads.containsKey(m.group(2) + "-" + m.group(3))) {
            thread(ex, data.threads.get(m.group(2) + "-" + m.group(3)), Integer.parseInt(m.group(4)),
                    m.group(1) != null, session);
        } else if (path.equals("/api/verifycode.jsp")) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) code.append(random.nextInt(10));
            lastVerifyCode = code.toString();
            if (session != null) session.code = lastVerifyCode;
            send(ex, 200, "image/png", Png.digits(lastVerifyCode));
        } else if (path.equals("/api/replycheck.jsp")) {
            replyCheck(ex, q, session);
        } else {
            notFound(ex);
        }
    }

    private void passport(HttpExchange ex, String path, Map<String, String> q, Session session) throws IOException {
        if (path.equals("/login.jsp")) {
            ForumData.User user = data.users.get(q.getOrDefault("username", ""));
            if ("POST".equals(ex.getRequestMethod()) && user != null && user.password.equals(q.get("password"))) {
                String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                sessions.put(sid, new Session(user));
                ex.getResponseHeaders().add("Set-Cookie", "user=" + user.name + "; Domain=.tianya.cn; Path=/");
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Domain=.tianya.cn; Path=/");
                redirect(ex, "http://bbs.tianya.cn/m/home.jsp");
                return;
            }
            String error = "POST".equals(ex.getRequestMethod()) ? "<p class=\"error\">用户名或密码错误</p>\n" : "";
            html(ex, 200, "登录", error + "<form method=\"post\" action=\"http://passport.tianya.cn/login.jsp\">"
                    + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                    + "<button type=\"submit\">登录</button></form>");
        } else {
            notFound(ex);
        }
    }

    // ---- pages ----

    private String topicList(List<ForumData.Thread> threads, int page, String nextUrl) {
        int from = (page - 1) * data.listSize, to = Math.min(threads.size(), from + data.listSize);
        StringBuilder b = new StringBuilder("<table class=\"topics\">\n");
        for (int i = Math.max(from, 0); i < to; i++) {
            ForumData.Thread t = threads.get(i);
            b.append("<tr class=\"topic\"><td class=\"title\"><a href=\"/post-").append(t.board.id).append('-')
                    .append(t.id).append("-1.shtml\">").append(esc(t.title)).append("</a></td><td class=\"author\">")
                    .append(esc(t.author())).append("</td><td class=\"board\">").append(esc(t.board.name))
                    .append("</td><td class=\"views\">").append(t.views).append("</td><td class=\"replies\">")
                    .append(t.posts.size() - 1).append("</td><td class=\"time\">").append(t.lastTime())
                    .append("</td></tr>\n");
        }
        b.append("</table>\n");
        if (to < threads.size()) b.append("<div class=\"pages\"><a class=\"next\" href=\"").append(nextUrl).append("\">下一页</a></div>");
        return b.toString();
    }

    private String focus() {
        StringBuilder b = new StringBuilder("<ul class=\"focus\">\n");
        for (ForumData.Thread t : data.flagged("focus")) {
            Matcher m = IMG.matcher(t.posts.get(0).content);
            b.append("<li class=\"focus-item\"><a href=\"http://bbs.tianya.cn/post-").append(t.board.id).append('-')
                    .append(t.id).append("-1.shtml\">");
            if (m.find()) b.append("<img src=\"").append(photoUrl(m.group(1))).append("\"/>");
            b.append("<p class=\"focus-title\">").append(esc(t.title)).append("</p></a><span class=\"time\">")
                    .append(t.posts.get(0).time).append("</span></li>\n");
        }
        return b.append("</ul>").toString();
    }

    private String navigation() {
        StringBuilder b = new StringBuilder();
        for (ForumData.Area area : data.areas) {
            b.append("<div class=\"area\"><h3>").append(esc(area.name)).append("</h3><ul>\n");
            for (ForumData.Board board : area.boards) b.append(boardItem(board)).append('\n');
            b.append("</ul></div>\n");
        }
        return b.toString();
    }

    private String boardItem(ForumData.Board board) {
        return "<li class=\"board\"><a href=\"/list-" + board.id + "-1.shtml\">" + esc(board.name)
                + "</a><span class=\"count\">" + board.threads.size() + "</span></li>";
    }

    private void thread(HttpExchange ex, ForumData.Thread t, int page, boolean mobile, Session session) throws IOException {
        int pages = Math.max(1, (t.posts.size() + data.threadSize - 1) / data.threadSize);
        if (page < 1 || page > pages) {
            notFound(ex);
            return;
        }
        String base = (mobile ? "/m/post-" : "/post-") + t.board.id + "-" + t.id + "-";
        StringBuilder b = new StringBuilder();
        b.append("<div id=\"thread\" data-board=\"").append(t.board.id).append("\" data-id=\"").append(t.id)
                .append("\" data-page=\"").append(page).append("\" data-pages=\"").append(pages).append("\">\n")
                .append("<h1 class=\"title\">").append(esc(t.title)).append("</h1>\n")
                .append("<div class=\"info\">楼主：<span class=\"host\">").append(esc(t.author()))
                .append("</span> 点击：<span class=\"views\">").append(t.views).append("</span> 回复：<span class=\"replies\">")
                .append(t.posts.size() - 1).append("</span></div>\n");
        for (int i = (page - 1) * data.threadSize; i < Math.min(t.posts.size(), page * data.threadSize); i++) {
            ForumData.Post p = t.posts.get(i);
            b.append("<div class=\"post\" data-floor=\"").append(i).append("\" data-host=\"")
                    .append(p.author.equals(t.author()) ? 1 : 0).append("\"><div class=\"head\"><span class=\"author\">")
                    .append(esc(p.author)).append("</span><span class=\"time\">").append(p.time)
                    .append("</span></div><div class=\"content\">").append(content(p.content)).append("</div></div>\n");
        }
        b.append("</div>\n<div class=\"pages\">");
        if (page > 1) b.append("<a class=\"prev\" href=\"").append(base).append(page - 1).append(".shtml\">上一页</a> ");
        b.append("<span class=\"current\">").append(page).append("</span>/<span class=\"total\">").append(pages).append("</span>");
        if (page < pages) b.append(" <a class=\"next\" href=\"").append(base).append(page + 1).append(".shtml\">下一页</a>");
        b.append("</div>\n");
        if (mobile)
            b.append(session == null ? "<a class=\"login\" href=\"http://passport.tianya.cn/login.jsp\">登录后回复</a>"
                    : "<div id=\"textAreaContainer\"><textarea name=\"content\" placeholder=\"回复楼主\"></textarea></div>");
        html(ex, 200, t.title + "_" + t.board.name, b.toString());
    }

    /** The reply check: 0 may reply, 1 wants the verification code, anything else an error. */
    private void replyCheck(HttpExchange ex, Map<String, String> q, Session session) throws IOException {
        int code;
        String message = "";
        if (session == null) {
            code = -1;
            message = "请先登录";
        } else if (!data.threads.containsKey(q.get("item") + "-" + q.get("artId"))) {
            code = -2;
            message = "帖子不存在";
        } else if (session.user.state.startsWith("banned:")) {
            code = -3;
            message = session.user.state.substring("banned:".length());
        } else if (session.user.state.equals("code") && !session.codeAccepted) {
            String vcode = q.get("vcode");
            if (vcode == null || vcode.isEmpty()) {
                code = 1;
                message = "请输入验证码";
            } else if (vcode.equals(session.code)) {
                code = 0;
                session.codeAccepted = true;
            } else {
                code = -4;
                message = "验证码错误";
            }
        } else {
            code = 0;
        }
        String json = "{\"success\":" + (code == 0 ? 1 : 0) + ",\"code\":" + code + ",\"message\":\"" + message + "\"}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void version(HttpExchange ex) throws IOException {
        String text = data.versionCode + "\nhttp://" + VERSION_HOST + "/tianya/" + data.versionFile + "\n" + data.versionMessage + "\n";
        send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private String content(String text) {
        return IMG.matcher(esc(text)).replaceAll(r -> "<img src=\"" + photoUrl(r.group(1)) + "\"/>");
    }

    private static String photoUrl(String name) {
        return "http://img.tianya.cn/photo/" + name + ".png";
    }

    private boolean photoUsed(String name) {
        for (ForumData.Thread t : data.threads.values())
            for (ForumData.Post p : t.posts)
                if (p.content.contains("[img:" + name + "]")) return true;
        return false;
    }

    // ---- HTTP helpers ----

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        List<String> headers = ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>());
        for (String header : headers)
            for (String part : header.split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && !kv[0].startsWith("$")) map.put(kv[0], kv[1].replace("\"", ""));
            }
        return map;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            if (!kv[0].isEmpty())
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static int intOf(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "_天涯社区</title></head><body>\n" + body + "\n</body></html>\n";
        send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        html(ex, 404, "页面不存在", "<p class=\"error\">页面不存在</p>");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/html; charset=utf-8", new byte[0]);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
