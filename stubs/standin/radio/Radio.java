// Stand-in for the subscriber radio (SM) the app talks to: one program that plays a PMP, ePMP, PTP or
// cnRanger SM on this machine (127.0.0.1 only): SNMP v2c agent on UDP 161, web pages on the web port,
// cnRanger HTTPS API on 443 and FTP on 21. Its state lives in a plain data file per family
// (stubs/radio-data/<family>.properties, copied to the state folder on first start) that is loaded at
// start and rewritten as the app writes. Values move only as far as the app's flows need.
// Start: mvn -q exec:java -Dexec.mainClass=standin.radio.Radio -Dexec.args="PMP [stateDir]" (after a build)
package standin.radio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class Radio {

    public static final String LOCALHOST = "127.0.0.1";

    final String family;
    final Path dir;
    private final Path file;
    private final List<String> lines = new ArrayList<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "radio-standin");
        t.setDaemon(true);
        return t;
    });
    private SnmpAgent snmp;
    private WebServer web;
    private FtpServer ftp;

    /** family: PMP, ePMP, PTP or cnRanger; stateDir holds the family's data file and what the app uploads. */
    private Radio(String family, Path stateDir) throws IOException {
        this.family = family;
        this.dir = stateDir;
        this.file = stateDir.resolve(family.toLowerCase() + ".properties");
        if (!Files.exists(file)) {
            Files.createDirectories(stateDir);
            Files.copy(Paths.get("stubs/radio-data", file.getFileName().toString()), file);
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lines.add(line);
            int eq = line.indexOf('=');
            if (!line.trim().startsWith("#") && eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public static Radio start(String family, Path stateDir) throws Exception {
        Radio radio = new Radio(family, stateDir);
        try {
            if (!"cnRanger".equals(family)) {
                radio.snmp = new SnmpAgent(radio);
            }
            radio.web = new WebServer(radio);
            if ("PMP".equals(family) || "PTP".equals(family)) {
                radio.ftp = radio.startFtp();
            }
        } catch (Exception e) {
            radio.stop();
            throw e;
        }
        return radio;
    }

    public void stop() {
        timer.shutdownNow();
        if (snmp != null) snmp.close();
        if (web != null) web.close();
        if (ftp != null) ftp.stop();
    }

    public static void main(String[] args) throws Exception {
        String family = args.length > 0 ? args[0] : "PMP";
        Path stateDir = Paths.get(args.length > 1 ? args[1] : "target/standin/radio");
        Radio radio = start(family, stateDir);
        System.out.println("Stand-in " + family + " SM on " + LOCALHOST + ": web port " + radio.get("web.port")
                + ", state in " + radio.file + (radio.web.trustStore != null
                ? ", trust store " + radio.web.trustStore + " (password " + WebServer.STORE_PASS + ")" : ""));
        Thread.currentThread().join();
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    synchronized Map<String, String> all() {
        return new LinkedHashMap<>(values);
    }

    /** Stores a value and rewrites the data file, keeping its lines and comments in place. */
    public synchronized void put(String key, String value) {
        if (value.equals(values.put(key, value))) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int eq = line.indexOf('=');
            if (!line.trim().startsWith("#") && eq > 0 && line.substring(0, eq).trim().equals(key)) {
                lines.set(i, key + " = " + value);
                found = true;
            }
        }
        if (!found) {
            lines.add(key + " = " + value);
        }
        save();
    }

    private void save() {
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("radio stand-in: cannot save " + file + ": " + e);
        }
    }

    /** Drops a value, such as a table row, from the state and the data file. */
    public synchronized void remove(String key) {
        if (values.remove(key) != null) {
            lines.removeIf(line -> line.indexOf('=') > 0 && !line.trim().startsWith("#")
                    && line.substring(0, line.indexOf('=')).trim().equals(key));
            save();
        }
    }

    /** Runs a state change later, as the radio would after the app's request. */
    void later(double seconds, Runnable change) {
        timer.schedule(change, (long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    /** FTP for the PMP software upgrade: the app's web user and password, files kept in stateDir/ftp. */
    private FtpServer startFtp() throws Exception {
        Path home = Files.createDirectories(dir.resolve("ftp"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(LOCALHOST);
        listener.setPort(Integer.parseInt(get("ftp.port")));
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(get("web.user"));
        user.setPassword(get("web.password"));
        user.setHomeDirectory(home.toAbsolutePath().toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
