/*
 * Stand-in for the cloud management service's data store: users and organizations, towers (sites),
 * devices with their onboarding state, templates, software packages, SIMs, address book, config
 * jobs and install summaries, loaded from a plain JSON file and written back after each change.
 */
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class CloudData {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    final File file;
    final JsonObject root;

    CloudData(File file) throws IOException {
        this.file = file;
        this.root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    void save() {
        try {
            Files.write(file.toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    JsonArray list(String name) {
        if (!root.has(name) || !root.get(name).isJsonArray()) root.add(name, new JsonArray());
        return root.getAsJsonArray(name);
    }

    JsonObject object(String name) {
        return root.has(name) && root.get(name).isJsonObject() ? root.getAsJsonObject(name) : new JsonObject();
    }

    /** First entry of the named list whose field equals value, ignoring case; null when none. */
    JsonObject find(String listName, String field, String value) {
        for (JsonElement e : list(listName)) {
            if (value != null && value.equalsIgnoreCase(text(e.getAsJsonObject(), field))) return e.getAsJsonObject();
        }
        return null;
    }

    List<JsonObject> where(String listName, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list(listName)) {
            if (value != null && value.equalsIgnoreCase(text(e.getAsJsonObject(), field))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** A device of one of the given organizations by MAC, written with ':' or '-'. */
    JsonObject device(String mac, List<String> mcids) {
        String key = mac.replace('-', ':');
        for (JsonElement e : list("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (key.equalsIgnoreCase(text(d, "mac")) && mcids.contains(text(d, "mcid"))) return d;
        }
        return null;
    }

    /** Value at a dotted path such as "info.onboarding.state", or null. */
    static JsonElement at(JsonObject o, String path) {
        JsonElement cur = o;
        for (String part : path.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return null;
            cur = cur.getAsJsonObject().get(part);
        }
        return cur == null || cur.isJsonNull() ? null : cur;
    }

    static String text(JsonObject o, String path) {
        JsonElement e = at(o, path);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static JsonObject child(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonObject()) o.add(name, new JsonObject());
        return o.getAsJsonObject(name);
    }

    /**
     * The service's search filter: {"AND":[..]}, {"OR":[..]}, {"field":value} (null matches a
     * missing field), {"field":{"IN":[..]}}; one outer name ("template", "inventory") wraps it.
     */
    static boolean matches(JsonObject item, JsonElement filter) {
        if (filter == null || !filter.isJsonObject()) return true;
        for (Map.Entry<String, JsonElement> e : filter.getAsJsonObject().entrySet()) {
            String key = e.getKey();
            JsonElement v = e.getValue();
            boolean ok;
            if (key.equals("AND") || key.equals("OR")) {
                ok = key.equals("AND");
                for (JsonElement f : v.getAsJsonArray()) {
                    if (matches(item, f) != ok) {
                        ok = !ok;
                        break;
                    }
                }
            } else if (v.isJsonObject() && v.getAsJsonObject().has("IN")) {
                ok = false;
                for (JsonElement in : v.getAsJsonObject().getAsJsonArray("IN")) ok |= same(at(item, key), in);
            } else if (v.isJsonObject() && !item.has(key)) {
                ok = matches(item, v);
            } else {
                ok = same(at(item, key), v);
            }
            if (!ok) return false;
        }
        return true;
    }

    private static boolean same(JsonElement have, JsonElement want) {
        if (want == null || want.isJsonNull()) return have == null;
        return have != null && have.isJsonPrimitive() && have.getAsString().equalsIgnoreCase(want.getAsString());
    }

    /** Sorts by "a -b" / "a,-b" style keys: '-' descending, numbers by value, text ignoring case. */
    static void sort(List<JsonObject> items, String sortedBy) {
        if (sortedBy == null || sortedBy.trim().isEmpty()) return;
        Comparator<JsonObject> cmp = null;
        for (String key : sortedBy.trim().split("[ ,]+")) {
            boolean desc = key.startsWith("-");
            String path = desc || key.startsWith("+") ? key.substring(1) : key;
            Comparator<JsonObject> c = (a, b) -> compare(at(a, path), at(b, path));
            if (desc) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        items.sort(cmp);
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.toString().toLowerCase(Locale.ROOT).compareTo(b.toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Moves an approved device one step through onboarding each time its state is read: waiting
     * for the device while it is offline, onboarding, updating (software and template), onboarded
     * and managed. A claimed device not yet approved waits for approval.
     */
    void advanceOnboarding(JsonObject device) {
        JsonElement ob = at(device, "info.onboarding");
        if (ob == null || !ob.isJsonObject()) return;
        JsonObject o = ob.getAsJsonObject();
        int state = o.has("state") ? o.get("state").getAsInt() : 3;
        boolean online = "true".equals(text(device, "sys.online"));
        boolean approved = "true".equals(text(o, "approved"));
        int next = state;
        if (state != 5) {
            if (!online) next = 2;
            else if (!approved) next = 3;
            else if (state == 2 || state == 3) next = 1;
            else if (state == 1) next = o.has("newSv") || o.has("template") ? 4 : 5;
            else if (state == 4) next = 5;
        }
        if (next == 4) {
            if (o.has("newSv")) {
                o.addProperty("swState", 1);
                o.addProperty("swMsg", "Upgrading to " + o.get("newSv").getAsString());
            }
            if (o.has("template")) {
                o.addProperty("cfgState", 1);
                o.addProperty("cfgMsg", "Applying template " + o.get("template").getAsString());
            }
        } else if (next == 5 && state != 5) {
            if (o.has("newSv")) {
                o.addProperty("swState", 2);
                o.addProperty("swMsg", "Software " + o.get("newSv").getAsString() + " installed");
                child(device, "sys").addProperty("swVer", o.remove("newSv").getAsString());
            }
            if (o.has("template")) {
                o.addProperty("cfgState", 2);
                o.addProperty("cfgMsg", "Template " + o.get("template").getAsString() + " applied");
                child(device, "cfg").add("template", o.remove("template"));
            }
            device.addProperty("isMgd", true);
        }
        if (next != state) {
            o.addProperty("state", next);
            o.addProperty("lastTS", System.currentTimeMillis());
            save();
        }
    }

    /**
     * Moves a config job one step each time its status is read: not started, started, then success
     * (the template is applied to the device) or failure (unknown template, device offline).
     */
    void advanceJob(JsonObject job) {
        int state = job.get("state").getAsInt();
        if (state == -1) {
            job.addProperty("state", 1);
            job.addProperty("devSts", "In progress");
            job.addProperty("devMsg", "Applying configuration");
        } else if (state == 1) {
            String mac = job.get("mac").getAsString();
            String template = job.get("template").getAsString();
            JsonObject device = device(mac, List.of(job.get("mcid").getAsString()));
            JsonObject tpl = find("templates", "name", template);
            if (tpl == null || device == null || !"true".equals(text(device, "sys.online"))) {
                job.addProperty("state", -2);
                job.addProperty("devSts", "Failed");
                job.addProperty("devMsg", tpl == null ? "Template " + template + " not found" : "Device is offline");
            } else {
                child(device, "cfg").addProperty("template", template);
                job.addProperty("state", 2);
                job.addProperty("devSts", "Success");
                job.addProperty("devMsg", "Template " + template + " applied");
            }
        } else {
            return;
        }
        save();
    }

    static JsonPrimitive str(String s) {
        return new JsonPrimitive(s);
    }
}
