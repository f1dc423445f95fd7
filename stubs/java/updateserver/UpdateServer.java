// Stand-in for the game's update server (client version, game library, server lists, resource catalogues and
// files, error reports, merged-server lookup). Serves a folder of plain files on 127.0.0.1 only. Every checksum
// and size the launcher checks is computed from the served files at start, never written by hand:
// .xml/.txt files get ${BASE}, ${md5:rel/path} and ${size:rel/path} replaced, and D/full.txt or D/filelist.txt
// is generated ("/<path under D>|<md5>|<size>") when that file does not exist but directory D does.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class UpdateServer {
    public static final int DEFAULT_PORT = 18765;
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(BASE|md5:[^}]*|size:[^}]*)\\}");

    private final File root;
    private final int port;
    private final Map<String, String> md5s = new TreeMap<>();   // rel path -> md5 of the served bytes
    private final Map<String, Long> sizes = new TreeMap<>();    // rel path -> size of the served bytes
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;

    public UpdateServer(File root, int port) {
        this.root = root.getAbsoluteFile();
        this.port = port;
    }

    public void start() throws IOException {
        List<String> texts = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                String rel = root.toPath().relativize(p).toString().replace(File.separatorChar, '/');
                remember(rel, Files.readAllBytes(p));
                if (isText(rel)) texts.add(rel);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // texts are served with placeholders replaced: their checksums are of what is served
        for (String rel : texts) remember(rel, substitute(Files.readAllBytes(new File(root, rel).toPath())));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "update-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        System.err.println("UpdateServer: serving " + root + " on " + getBaseUrl());
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + (server != null ? server.getAddress().getPort() : port);
    }

    public List<String> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    private void remember(String rel, byte[] data) {
        try {
            md5s.put(rel, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sizes.put(rel, (long) data.length);
    }

    private static boolean isText(String name) {
        return name.endsWith(".xml") || name.endsWith(".txt");
    }

    private byte[] substitute(byte[] data) {
        Matcher m = PLACEHOLDER.matcher(new String(data, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String value = m.group(0);  // unknown files stay as written
            if (key.equals("BASE")) value = getBaseUrl();
            else if (key.startsWith("md5:") && md5s.containsKey(key.substring(4))) value = md5s.get(key.substring(4));
            else if (key.startsWith("size:") && sizes.containsKey(key.substring(5))) value = String.valueOf(sizes.get(key.substring(5)));
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/track")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String report = decode(path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body));
                reports.add(report);
                System.err.println("UpdateServer report: " + report);
                send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/gameserverapi.do")) {
                send(ex, 200, merged(query).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] data = file(path.replaceFirst("^/+", ""));
                send(ex, data != null ? 200 : 404, data != null ? data : "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private byte[] file(String rel) throws IOException {
        File f = new File(root, rel);
        if (f.isFile()) {
            byte[] data = Files.readAllBytes(f.toPath());
            return isText(rel) ? substitute(data) : data;
        }
        String name = f.getName();
        File dir = f.getParentFile();
        if (!(name.equals("full.txt") || name.equals("filelist.txt")) || dir == null || !dir.isDirectory()) return null;
        String prefix = dir.equals(root) ? "" : rel.substring(0, rel.length() - name.length());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : md5s.entrySet()) {
            String k = e.getKey();
            String n = k.substring(k.lastIndexOf('/') + 1);
            if (!k.startsWith(prefix) || n.equals("full.txt") || n.equals("filelist.txt")) continue;
            sb.append('/').append(k.substring(prefix.length())).append('|').append(e.getValue())
                    .append('|').append(sizes.get(k)).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private String merged(String query) throws IOException {
        String id = null;
        for (String kv : (query == null ? "" : query).split("&")) {
            if (kv.startsWith("GameServerID=")) id = kv.substring("GameServerID=".length());
        }
        File f = new File(root, "merged.txt");
        if (id != null && f.isFile()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.trim().split("=", 2);
                if (p.length == 2 && p[0].trim().equals(id)) {
                    return "{\"state\":\"1\",\"mergetoserverid\":\"" + p[1].trim() + "\"}";
                }
            }
        }
        return "{\"state\":\"0\"}";
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        // length -1 makes HttpServer send "Content-length: 0" instead of chunked
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        String dir = args.length > 0 ? args[0] : System.getProperty("server.files", "target/server-files");
        new UpdateServer(new File(dir), DEFAULT_PORT).start();
    }
}
