// Stand-in for the SM's web server, on 127.0.0.1 at the data file's web.port: the PMP pages the app
// uses (login.cgi, logoff.cgi, himom.cgi, upload.cgi, main.cgi, query.cgi, SpectrumAnalysis.xml), the
// ePMP luci web API under cgi-bin/luci/ and, for cnRanger, the HTTPS API under cgi-bin/api.cgi/ on 443
// with Basic auth. The HTTPS certificate is made at start with the JDK's keytool; the app trusts it
// through -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
// (the trust store shared with the cloud stand-in; -Dstandin.trustStore=<file> names another).
package standin.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class WebServer {

    static final String STORE_PASS = "changeit";
    private static final String CONFIG_STATUS = "ConfigFileStatus";

    private final Radio radio;
    private final HttpServer http;
    private HttpsServer https;
    Path trustStore;
    /** Current PMP session and ePMP stok; null when logged out. */
    private volatile String session;
    private volatile String stok;
    private volatile long imageUploadedAt;

    WebServer(Radio radio) throws Exception {
        this.radio = radio;
        http = HttpServer.create(new InetSocketAddress(Radio.LOCALHOST, Integer.parseInt(radio.get("web.port"))), 0);
        http.createContext("/", this::page);
        http.start();
        if ("cnRanger".equals(radio.family)) {
            https = HttpsServer.create(new InetSocketAddress(Radio.LOCALHOST, Integer.parseInt(radio.get("https.port"))), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https.createContext("/cgi-bin/api.cgi/", this::ranger);
            https.start();
        }
    }

    void close() {
        http.stop(0);
        if (https != null) https.stop(0);
    }

    private void page(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if ("ePMP".equals(radio.family) && path.startsWith("/cgi-bin/luci/")) {
                luci(ex, path.substring("/cgi-bin/luci/".length()));
            } else if ("PMP".equals(radio.family) || "PTP".equals(radio.family)) {
                pmp(ex, path.substring(1));
            } else {
                reply(ex, 404, "Not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, e.toString());
        }
    }

    // ---- PMP pages ----

    private void pmp(HttpExchange ex, String page) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> form = form(ex.getRequestURI().getRawQuery());
        if (!"upload.cgi".equals(page)) form.putAll(form(new String(body, StandardCharsets.UTF_8)));
        String esn = radio.get("web.macEsn");
        switch (page) {
            case "login.cgi":
                if (radio.get("web.user").equals(form.get("CanopyUsername"))
                        && radio.get("web.password").equals(form.get("CanopyPassword"))) {
                    session = String.valueOf(100000 + (int) (Math.random() * 900000));
                    reply(ex, 200, "<html><body>\n<a href=\"main.cgi?mac_esn=" + esn + "\">Home</a>\n"
                            + "<form action=\"main.cgi\"><input type=\"hidden\" value=\"Session=" + session + "\">\n</form></body></html>");
                } else {
                    reply(ex, 401, "<html><body>Invalid user, authentication failed.</body></html>");
                }
                break;
            case "logoff.cgi":
                session = null;
                reply(ex, 200, "<html><body>Logged off</body></html>");
                break;
            case "himom.cgi":
                if (!sessionOk(form.get("Session"))) {
                    reply(ex, 401, "<html><body>Logged in as none</body></html>");
                } else if (form.containsKey("SNMPReadOnly")) {
                    radio.put("web.snmpReadOnly", form.get("SNMPReadOnly"));
                    reply(ex, 200, "<html><body>\nChanges Updated\n</body></html>");
                } else {
                    applyConfig();
                    reply(ex, 200, "<html><body>\nChanges Updated\n</body></html>");
                }
                break;
            case "upload.cgi":
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                if (session == null || cookie == null || !cookie.contains("Session_" + esn + "=" + session)) {
                    reply(ex, 200, "<html><body>Invalid user, authentication failed.</body></html>");
                } else {
                    Files.write(radio.dir.resolve("pmp-uploaded.cfg"), body);
                    radio.put("web.configUploaded", "true");
                    reply(ex, 200, "<html><body>Done receiving file.</body></html>");
                }
                break;
            case "main.cgi":
                if (!sessionOk(form.get("Session"))) {
                    reply(ex, 401, "<html><body>Logged in as none</body></html>");
                } else {
                    String log = radio.get("web.configFileStatus").replace("\\n", "\n");
                    reply(ex, 200, "<html><body>\n<span class='var log' id='" + CONFIG_STATUS + "'><pre>\n" + log
                            + "\n</pre></span>\n</body></html>");
                }
                break;
            case "query.cgi":
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><response>");
                for (String name : form.keySet()) {
                    String value = radio.get("query." + name);
                    xml.append("<var id=\"").append(name).append("\">").append(value == null ? "" : value).append("</var>");
                }
                reply(ex, 200, xml.append("</response>").toString());
                break;
            case "SpectrumAnalysis.xml":
                reply(ex, 200, spectrum());
                break;
            default:
                reply(ex, 404, "Not found");
        }
    }

    private boolean sessionOk(String given) {
        return session != null && session.equals(given);
    }

    /** Applying the uploaded file adds its import result to the config file status log and to applyConfigStatus. */
    private void applyConfig() {
        String time = new SimpleDateFormat("MM/dd/yyyy : HH:mm:ss 'UTC' : ", Locale.US).format(new Date());
        String result = "true".equals(radio.get("web.configUploaded"))
                ? "Configuration file \"pmp\",  triggered from Web GUI, successfully imported."
                : "Configuration file \"pmp\" not found.";
        String log = radio.get("web.configFileStatus");
        radio.put("web.configFileStatus", (log.isEmpty() ? "" : log + "\\n") + time + result);
        radio.put("web.configUploaded", "false");
        radio.put("applyConfigStatus", result);
    }

    /** Spectrum analyzer result: pairs of vertical and horizontal readings per frequency step. */
    private String spectrum() {
        String[] range = radio.get("web.spectrum").split("\\s+");
        double from = Double.parseDouble(range[0]), to = Double.parseDouble(range[1]), step = Double.parseDouble(range[2]);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Spectrum_Analyzer>\n");
        for (double f = from; f <= to; f += step) {
            for (String level : new String[]{range[3], range[4]}) {
                xml.append(String.format(Locale.US, "<Freq f=\"%.3f MHz\" instant=\"%s\" avg=\"%s\" max=\"%s\"/>\n",
                        f, level, level, Integer.parseInt(level) + 10));
            }
        }
        return xml.append("</Spectrum_Analyzer>\n").toString();
    }

    // ---- ePMP luci API ----

    private void luci(HttpExchange ex, String path) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.isEmpty()) {
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            if ("installer".equals(form.get("username")) && radio.get("web.installerPassword").equals(form.get("password"))) {
                stok = UUID.randomUUID().toString().replace("-", "");
                ex.getResponseHeaders().add("Set-Cookie", "sysauth=" + stok.substring(0, 16) + "; path=/cgi-bin/luci/");
                reply(ex, 200, "{\"stok\":\"" + stok + "\"}");
            } else {
                reply(ex, 200, "{\"msg\":\"auth_failed\"}");
            }
            return;
        }
        String given = path.startsWith(";stok=") ? path.substring(6, Math.max(6, path.indexOf('/'))) : "";
        if (stok == null || !stok.equals(given)) {
            reply(ex, 200, "{\"msg\":\"auth_failed\"}");
            return;
        }
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "get_ealign":
                reply(ex, 200, "{\"eAlignRSSIch0\":" + radio.get("web.eAlignRSSIch0") + ",\"eAlignRSSIch1\":"
                        + radio.get("web.eAlignRSSIch1") + ",\"eAlignRSSIcombine\":" + radio.get("web.eAlignRSSIcombine") + "}");
                break;
            case "config_import":
                Files.write(radio.dir.resolve("epmp-imported.json"), body);
                radio.put("cambiumFullCfgRestoreError", "No error");
                reply(ex, 200, "{\"success\":1}");
                break;
            case "local_upload_image":
                Files.write(radio.dir.resolve("epmp-image.upload"), body);
                imageUploadedAt = System.currentTimeMillis();
                reply(ex, 200, "{\"msg\":\"File uploaded successfully\"}");
                break;
            case "get_upload_status":
                // The upgrade walks through its steps one a second, up to 7 (done).
                int[] steps = {1, 2, 3, 4, 6, 7};
                int i = (int) Math.min(steps.length - 1, (System.currentTimeMillis() - imageUploadedAt) / 1000);
                reply(ex, 200, imageUploadedAt == 0 ? "{\"status\":0,\"success\":0,\"error\":\"No image uploaded\"}"
                        : "{\"status\":" + steps[i] + ",\"success\":1}");
                break;
            case "logout":
                stok = null;
                reply(ex, 200, "{\"success\":1}");
                break;
            default:
                reply(ex, 404, "{\"msg\":\"not found\"}");
        }
    }

    // ---- cnRanger HTTPS API ----

    private void ranger(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (radio.get("web.user") + ":" + radio.get("web.password")).getBytes(StandardCharsets.UTF_8));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!expected.equals(auth)) {
            reply(ex, 401, "\"Unauthorized\"");
            return;
        }
        // The app sends the endpoint as one path segment, its slashes as %2F.
        String endpoint = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/cgi-bin/api.cgi/".length()),
                StandardCharsets.UTF_8.name());
        String value = radio.get(endpoint);
        if ("PUT".equals(ex.getRequestMethod())) {
            String data = new String(body, StandardCharsets.UTF_8).trim();
            radio.put(endpoint, data.isEmpty() ? "\"\"" : data);
            if ("tyndallradio/smRadio.0/scanCmd.0/start.0".equals(endpoint)) {
                radio.put("tyndallradio/smRadio.0/scanStatus.0", "0");
                radio.later(4, () -> radio.put("tyndallradio/smRadio.0/scanStatus.0", "1"));
            }
            reply(ex, 200, data.isEmpty() ? "\"\"" : data);
        } else if (value == null) {
            reply(ex, 404, "\"Not found\"");
        } else {
            reply(ex, 200, value);
        }
    }

    /**
     * A self-signed certificate for 127.0.0.1, made once with the JDK's keytool, and added to the trust
     * store shared with the other stand-ins: -Dstandin.trustStore, else target/standin/truststore.p12.
     */
    private SSLContext tls() throws Exception {
        Path keyStore = Files.createDirectories(radio.dir.resolve("tls")).resolve("radio.p12");
        if (!Files.exists(keyStore)) {
            keytool("-genkeypair", "-alias", "radio", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keyStore.toString());
        }
        KeyStore ks = load(keyStore);
        trustStore = Path.of(System.getProperty("standin.trustStore", "target/standin/truststore.p12"));
        KeyStore trust = load(trustStore);
        if (!ks.getCertificate("radio").equals(trust.getCertificate("radio"))) {
            trust.setCertificateEntry("radio", ks.getCertificate("radio"));
            Files.createDirectories(trustStore.toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trust.store(out, STORE_PASS.toCharArray());
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, STORE_PASS.toCharArray());
            }
        } else {
            ks.load(null, null);
        }
        return ks;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", STORE_PASS));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String type = text.startsWith("{") ? "application/json" : text.startsWith("<?xml") ? "text/xml" : "text/html";
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
