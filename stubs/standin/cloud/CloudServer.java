/*
 * Stand-in for the cloud management service (cloud and on-premises), its support-site sign-in, the
 * software-image host and the address-lookup host that the app talks to over HTTPS. Not the real
 * service: a small HTTP/1.1 server on 127.0.0.1 with a self-signed certificate, serving the
 * endpoints the app's own code calls (CloudService) from state kept in a plain data file (CloudData).
 */
package standin.cloud;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts with {@code mvn -q exec:java -Dexec.mainClass=standin.cloud.CloudServer} (after a build),
 * or from a test with {@link #start}. Arguments (all optional): port (default 8443; 0 picks a free
 * one), data file (default target/standin/cloud-data.json, copied from the seed next to this file
 * when missing). With -Dstandin.cloud.port443=true it also listens on 443, for the host names the
 * app fixes (see {@link #HOSTS}); -Dstandin.trustStore=<file> adds the certificate to another
 * stand-in's trust store instead of target/standin/truststore.p12 (password {@value #STORE_PASS}).
 */
public class CloudServer {

    /** Host names the app names itself; the certificate covers them, the hosts file maps them here. */
    public static final String[] HOSTS = {"cloud.example", "support.example", "qa.cloud.example",
            "qa-support.cloud.example", "images.vendor.example", "maps.googleapis.com", "localhost"};
    public static final String STORE_PASS = "changeit";
    static final String SEED = "stubs/standin/cloud/cloud-data.json";

    private final List<ServerSocket> sockets = new ArrayList<>();
    private final CloudService service;
    private final CloudData data;
    public final File trustStore;

    private CloudServer(CloudData data, File dir) throws Exception {
        this.data = data;
        this.service = new CloudService(data);
        this.trustStore = new File(System.getProperty("standin.trustStore", new File(dir, "truststore.p12").getPath()));
    }

    /**
     * Starts the stand-in on 127.0.0.1. dir holds the key, the trust store (for
     * -Djavax.net.ssl.trustStore) and a hosts file (for -Djdk.net.hosts.file).
     */
    public static CloudServer start(File dataFile, File dir, int... ports) throws Exception {
        dir.mkdirs();
        if (!dataFile.exists()) {
            dataFile.getParentFile().mkdirs();
            Files.copy(new File(SEED).toPath(), dataFile.toPath());
        }
        CloudServer server = new CloudServer(new CloudData(dataFile), dir);
        SSLContext ssl = server.tls(dir);
        for (int port : ports) {
            ServerSocket socket = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            server.sockets.add(socket);
            Thread t = new Thread(() -> server.accept(socket), "cloud-standin-" + socket.getLocalPort());
            t.setDaemon(true);
            t.start();
        }
        StringBuilder hosts = new StringBuilder();
        for (String h : HOSTS) hosts.append("127.0.0.1 ").append(h).append('\n');
        Files.write(new File(dir, "hosts").toPath(), hosts.toString().getBytes(StandardCharsets.UTF_8));
        return server;
    }

    public int port() {
        return sockets.get(0).getLocalPort();
    }

    /** Every reply is made under this lock: whoever holds it holds the replies (e.g. an image mid-download). */
    public Object replyLock() {
        return data;
    }

    /** Changes the stand-in's data (the root object of cloud-data.json) and saves it. */
    public void edit(java.util.function.Consumer<JsonObject> change) {
        synchronized (data) {
            change.accept(data.root);
            data.save();
        }
    }

    public void stop() throws IOException {
        for (ServerSocket s : sockets) s.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File data = new File(args.length > 1 ? args[1] : "target/standin/cloud-data.json");
        File dir = new File("target/standin");
        CloudServer server = Boolean.getBoolean("standin.cloud.port443")
                ? start(data, dir, port, 443) : start(data, dir, port);
        System.out.println("Cloud stand-in on https://127.0.0.1:" + server.port() + "/ (data " + data
                + "); JVM flags for the app: -Djavax.net.ssl.trustStore=" + server.trustStore.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASS
                + " -Djdk.net.hosts.file=" + new File(dir, "hosts").getAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * Makes the self-signed key with the JDK's keytool once, and adds its certificate to the trust
     * store (which may be shared with other stand-ins through -Dstandin.trustStore=<file>).
     */
    private SSLContext tls(File dir) throws Exception {
        File key = new File(dir, "cloud-key.p12");
        if (!key.exists()) {
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String h : HOSTS) san.append(",dns:").append(h);
            keytool("-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=cloud stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", key.getPath(), "-storepass", STORE_PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(key)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        if (trustStore.exists()) {
            try (InputStream in = new FileInputStream(trustStore)) {
                trust.load(in, STORE_PASS.toCharArray());
            }
        } else {
            trust.load(null, null);
        }
        if (!ks.getCertificate("cloud").equals(trust.getCertificate("cloud"))) {
            trust.setCertificateEntry("cloud", ks.getCertificate("cloud"));
            try (OutputStream out = new FileOutputStream(trustStore)) {
                trust.store(out, STORE_PASS.toCharArray());
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        for (String a : args) cmd.add(a);
        new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "cloud-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or a failed handshake
            }
        }
    }

    /** One connection: HTTP/1.1 requests with Content-Length bodies, kept alive until the client closes. */
    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                Request req = Request.read(in);
                if (req == null) return;
                Response resp;
                try {
                    resp = service.handle(req);
                } catch (Exception e) {
                    e.printStackTrace();
                    resp = Response.error(500, "500", "Stand-in error: " + e);
                }
                resp.write(out, req.method.equals("HEAD"));
                if ("close".equalsIgnoreCase(req.header("connection"))) return;
            }
        } catch (IOException e) {
            // client went away
        }
    }

    /** A parsed request: path and query are decoded, header names lower-cased. */
    static class Request {
        String method, path, rawQuery;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) line = readLine(in);
            if (line == null) return null;
            String[] parts = line.split(" ");
            Request r = new Request();
            r.method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            r.path = decode(q < 0 ? target : target.substring(0, q), false);
            r.rawQuery = q < 0 ? "" : target.substring(q + 1);
            for (String pair : r.rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                r.query.put(decode(eq < 0 ? pair : pair.substring(0, eq), true), eq < 0 ? "" : decode(pair.substring(eq + 1), true));
            }
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            String length = r.header("content-length");
            if (length != null) {
                r.body = in.readNBytes(Integer.parseInt(length));
            }
            return r;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') b.write(c);
            }
            return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
        }

        private static String decode(String s, boolean plusIsSpace) {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        String header(String name) {
            return headers.get(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Host header as sent (name and port), for the URLs the stand-in hands back. */
        String host() {
            String h = header("host");
            return h != null ? h : "127.0.0.1";
        }

        String hostName() {
            String h = host();
            return h.startsWith("[") || h.indexOf(':') < 0 ? h : h.substring(0, h.indexOf(':'));
        }

        /** Every cookie value sent, under its name; the app may send a name twice. */
        List<String[]> cookies() {
            List<String[]> list = new ArrayList<>();
            String c = header("cookie");
            if (c == null) return list;
            for (String part : c.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) list.add(new String[]{part.substring(0, eq).trim(), part.substring(eq + 1).trim()});
            }
            return list;
        }

        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>();
            for (String pair : bodyText().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) m.put(decode(pair.substring(0, eq), true), decode(pair.substring(eq + 1), true));
            }
            return m;
        }
    }

    static class Response {
        final int code;
        final List<String[]> headers = new ArrayList<>();
        byte[] body = new byte[0];

        Response(int code) {
            this.code = code;
        }

        static Response json(int code, Object json) {
            Response r = new Response(code);
            r.header("Content-Type", "application/json; charset=utf-8");
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        /** The error shape the app reads: error.code, error.message. */
        static Response error(int code, String errorCode, String message) {
            JsonObject err = new JsonObject();
            err.addProperty("code", errorCode);
            err.addProperty("message", message);
            JsonObject o = new JsonObject();
            o.add("error", err);
            return json(code, o);
        }

        static Response redirect(String location) {
            return new Response(302).header("Location", location);
        }

        Response header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }

        void write(OutputStream out, boolean head) throws IOException {
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason()).append("\r\n");
            for (String[] h : headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!head) out.write(body);
            out.flush();
        }

        private String reason() {
            switch (code) {
                case 200: return "OK";
                case 302: return "Found";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                default: return "Error";
            }
        }
    }
}
