/*
 * Stand-in for the cloud management service's endpoints as the app calls them: the support-site
 * sign-in with its csrf token and the SSO redirects, the cloud and on-premises logins with their
 * session cookies, the service API (version, features, onboarding key, device stats and onboarding
 * queue, claims, approval, configuration, templates, variables, config jobs, software packages,
 * SIMs, MSP accounts and sites, install-summary uploads), the software manifest and image files,
 * and the address lookup. Sign-in here only lets the app's code run; it is no identity service.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.cloud.CloudServer.Request;
import standin.cloud.CloudServer.Response;

class CloudService {

    private static final Pattern SERVICE = Pattern.compile("^/(?:(\\d+)/(?:([^/]+)/)?)?cn-srv/(.+)$");

    private final CloudData data;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signKey = new byte[32];
    /** Support-site csrf tokens handed out, and support sessions (cookie value to e-mail). */
    private final Set<String> csrfTokens = new HashSet<>();
    private final Map<String, String> supportSessions = new HashMap<>();
    /** Service sessions by sid cookie. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** Install-summary uploads handed out, by token. */
    private final Map<String, JsonObject> uploads = new HashMap<>();

    static class Session {
        final String email;
        /** Organizations opened in this session; index 0 of the service path is the current one. */
        final List<String> orgs = new ArrayList<>();
        String current;

        Session(String email) {
            this.email = email;
        }
    }

    CloudService(CloudData data) {
        this.data = data;
        random.nextBytes(signKey);
    }

    Response handle(Request r) throws IOException {
        synchronized (data) {
            return route(r);
        }
    }

    private Response route(Request r) throws IOException {
        String p = r.path;
        boolean get = r.method.equals("GET");
        if (p.equals("/login") && get && r.query.containsKey("sso")) {
            Map<String, String> payload = verify(r);
            if (payload == null) return Response.error(403, "403", "Invalid sso signature");
            return payload.containsKey("email") ? openUserSession(r, payload) : supportSso(r, payload);
        }
        if (p.equals("/login")) return get ? loginPage() : supportLogin(r);
        if (p.equals("/cn-rtr/sso")) return initSso(r);
        if (p.startsWith("/cn-rtr/")) return router(r);
        if (p.equals("/cn-srv/login")) return get ? openAccountSession(r) : onPremisesLogin(r);
        if (p.endsWith(".manifest")) return Response.json(200, manifest(r));
        if (p.startsWith("/images/")) return image(p.substring("/images/".length()));
        if (p.equals("/maps/api/geocode/json")) return geocode(r.query.get("address"));
        if (p.startsWith("/uploads/") && r.method.equals("PUT")) return upload(r);
        Matcher m = SERVICE.matcher(p);
        if (m.matches()) return service(r, m.group(1), m.group(2), m.group(3));
        return Response.error(404, "404", "Not found: " + p);
    }

    // ---- sign-in -------------------------------------------------------------------------------

    private Response loginPage() {
        String token = token();
        csrfTokens.add(token);
        Response resp = new Response(200).header("Content-Type", "text/html; charset=utf-8");
        resp.body = ("<html><body><form method=\"post\" action=\"login\">"
                + "<input type=\"hidden\" name=\"csrf_token\" value=\"" + token + "\">"
                + "<input name=\"email\"><input name=\"password\" type=\"password\"></form></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        return resp;
    }

    /** Good credentials with a known csrf token redirect back (302); anything else shows the form again (200). */
    private Response supportLogin(Request r) {
        Map<String, String> form = r.form();
        JsonObject user = user(form.get("email"), form.get("password"));
        if (user == null || !csrfTokens.remove(form.get("csrf_token"))) return loginPage();
        String sid = token();
        supportSessions.put(sid, user.get("email").getAsString());
        String back = form.get("camefrom");
        return Response.redirect(back != null ? back : "/").header("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
    }

    /** The cloud asks the support site who is signed in. */
    private Response initSso(Request r) {
        String support = data.object("supportHosts").has(r.hostName())
                ? data.object("supportHosts").get(r.hostName()).getAsString() + r.host().substring(r.hostName().length()) : r.host();
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("nonce", token());
        payload.put("return_sso_url", "https://" + r.host() + "/login");
        return Response.redirect("https://" + support + "/login?" + signed(payload));
    }

    /** The support site answers with the signed-in user, or asks for a sign-in. */
    private Response supportSso(Request r, Map<String, String> payload) {
        String email = null;
        for (String[] c : r.cookies()) {
            if (supportSessions.containsKey(c[1])) email = supportSessions.get(c[1]);
        }
        if (email == null) return Response.redirect("https://" + r.host() + "/login");
        payload.put("email", email);
        return Response.redirect(payload.remove("return_sso_url") + "?" + signed(payload));
    }

    /** The cloud opens a user session from the support site's answer. */
    private Response openUserSession(Request r, Map<String, String> payload) {
        String sid = token();
        sessions.put(sid, new Session(payload.get("email")));
        return sessionCookies(Response.redirect("https://" + r.host() + "/"), sid);
    }

    private Response router(Request r) {
        Session s = session(r);
        if (s == null) return Response.error(401, "401", "Session expired. Please log in again");
        JsonObject user = data.find("users", "email", s.email);
        String[] seg = r.path.substring("/cn-rtr/".length()).split("/");
        if (r.path.equals("/cn-rtr/user/me")) {
            JsonObject me = new JsonObject();
            me.add("user", publicUser(user));
            return Response.json(200, me);
        }
        if (r.path.equals("/cn-rtr/users/me/memberships")) {
            return Response.json(200, wrap(obj("memberships", memberships(user))));
        }
        if (seg.length == 3 && seg[0].equals("organizations") && seg[2].equals("sso-url")) {
            if (!member(user, seg[1])) return Response.error(403, "403", "Not a member of " + seg[1]);
            Map<String, String> payload = new LinkedHashMap<>();
            payload.put("nonce", token());
            payload.put("org", seg[1]);
            JsonObject d = new JsonObject();
            d.addProperty("redirectUrl", "https://" + r.host() + "/cn-srv/login?" + signed(payload));
            return Response.json(200, wrap(d));
        }
        return Response.error(404, "404", "Not found: " + r.path);
    }

    /** Opens an organization in the session; the answer's fragment names its index in service paths. */
    private Response openAccountSession(Request r) {
        Map<String, String> payload = verify(r);
        Session s = session(r);
        if (payload == null || s == null || !payload.containsKey("org")) return Response.error(401, "401", "Invalid session");
        String org = payload.get("org");
        if (!s.orgs.contains(org)) s.orgs.add(org);
        s.current = org;
        return Response.redirect("https://" + r.host() + "/#/" + (s.orgs.indexOf(org) + 1) + "/dashboard");
    }

    private Response onPremisesLogin(Request r) {
        JsonObject body = JsonParser.parseString(r.bodyText()).getAsJsonObject();
        String email = null;
        for (String f : new String[]{"email", "username", "userName", "user"}) {
            if (email == null && body.has(f)) email = body.get(f).getAsString();
        }
        JsonObject user = user(email, body.has("password") ? body.get("password").getAsString() : null);
        if (user == null) return Response.error(401, "401", "Invalid username or password");
        String sid = token();
        Session s = new Session(user.get("email").getAsString());
        s.current = user.getAsJsonArray("memberships").get(0).getAsString();
        s.orgs.add(s.current);
        sessions.put(sid, s);
        return sessionCookies(Response.json(200, publicUser(user)), sid);
    }

    private Response sessionCookies(Response resp, String sid) {
        return resp.header("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly")
                .header("Set-Cookie", "XSRF-TOKEN=" + token() + "; Path=/");
    }

    private JsonObject user(String email, String password) {
        JsonObject user = data.find("users", "email", email);
        return user != null && password != null && password.equals(user.get("password").getAsString()) ? user : null;
    }

    /** The user as the app reads it (User): no password, memberships with their organization. */
    private JsonObject publicUser(JsonObject user) {
        JsonObject u = user.deepCopy();
        u.remove("password");
        u.add("username", user.get("email"));
        u.add("memberships", memberships(user));
        return u;
    }

    private JsonArray memberships(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("memberships")) {
            JsonObject org = data.find("organizations", "id", id.getAsString());
            if (org == null) continue;
            JsonObject o = new JsonObject();
            for (String f : new String[]{"id", "cambiumId", "name", "active"}) o.add(f, org.get(f));
            list.add(obj("organization", o));
        }
        return list;
    }

    private boolean member(JsonObject user, String orgId) {
        for (JsonElement id : user.getAsJsonArray("memberships")) if (id.getAsString().equals(orgId)) return true;
        return false;
    }

    private Session session(Request r) {
        Session found = null;
        for (String[] c : r.cookies()) {
            if (c[0].equals("sid") && sessions.containsKey(c[1])) found = sessions.get(c[1]);
        }
        return found;
    }

    private String signed(Map<String, String> payload) {
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : payload.entrySet()) {
            if (q.length() > 0) q.append('&');
            q.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        String sso = Base64.getUrlEncoder().withoutPadding().encodeToString(q.toString().getBytes(StandardCharsets.UTF_8));
        return "sso=" + sso + "&sig=" + sign(sso);
    }

    private Map<String, String> verify(Request r) {
        String sso = r.query.get("sso");
        if (sso == null || !sign(sso).equals(r.query.get("sig"))) return null;
        Request decoded = new Request();
        decoded.body = Base64.getUrlDecoder().decode(sso);
        return decoded.form();
    }

    private String sign(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- service API ---------------------------------------------------------------------------

    private Response service(Request r, String index, String mcid, String api) throws IOException {
        Session s = session(r);
        if (s == null) return Response.error(401, "401", "Session expired. Please log in again");
        int idx = index == null ? 0 : Integer.parseInt(index);
        String org = idx == 0 ? s.current : idx <= s.orgs.size() ? s.orgs.get(idx - 1) : null;
        JsonObject account = data.find("organizations", "id", org);
        if (account == null) return Response.error(403, "403", "No account at index " + idx);
        if (mcid != null && !mcid.equals(org)) {
            if (!contains(account.getAsJsonArray("managedAccounts"), mcid)) return Response.error(403, "403", "Account " + mcid + " is not managed by " + org);
            account = data.find("organizations", "id", mcid);
            org = mcid;
        }
        List<String> scope = new ArrayList<>();
        scope.add(org);
        if (account.has("managedAccounts")) for (JsonElement e : account.getAsJsonArray("managedAccounts")) scope.add(e.getAsString());
        String[] seg = api.split("/");
        String sub = seg.length > 1 ? seg[1] : "";
        String m = r.method;
        String head = seg[0] + (seg.length > 1 ? "/" + sub : "");

        switch (head) {
            case "version":
                return Response.json(200, wrap(obj("server", obj("version", data.object("server").get("version")))));
            case "system/upgrade":
                JsonObject v = new JsonObject();
                v.addProperty("active", "os1");
                v.add("os1", data.object("server").get("version"));
                v.addProperty("os1_patch", "");
                v.addProperty("os2", "");
                v.addProperty("os2_patch", "");
                return Response.json(200, wrap(v));
            case "features":
                return Response.json(200, wrap(obj("mon8zn", obj("features", account.has("features") ? account.get("features") : new JsonArray()))));
            case "logout":
                sessions.values().remove(s);
                return Response.json(200, wrap(obj("success", new JsonPrimitive(true))));
            case "user/me": {
                JsonObject me = publicUser(data.find("users", "email", s.email));
                me.add("isMSP", account.get("isMSP"));
                return Response.json(200, me);
            }
        }
        if (seg[0].equals("account") && seg.length == 3 && sub.equals("tokens")) {
            boolean exists = seg[2].equals(CloudData.text(account, "onboardingKey"));
            JsonObject d = new JsonObject();
            d.addProperty("exists", exists);
            d.addProperty("status", exists);
            return Response.json(200, wrap(d));
        }
        if (api.equals("msp/managed-accounts")) {
            JsonArray rows = new JsonArray();
            List<JsonObject> accounts = new ArrayList<>();
            if ("true".equals(CloudData.text(account, "isMSP")) && account.has("managedAccounts")) {
                for (JsonElement id : account.getAsJsonArray("managedAccounts")) {
                    JsonObject a = data.find("organizations", "id", id.getAsString());
                    if (a != null) accounts.add(a);
                }
            }
            CloudData.sort(accounts, r.query.get("sortedBy"));
            for (JsonObject a : accounts) {
                JsonObject row = new JsonObject();
                row.add("mcid", a.get("id"));
                row.add("name", a.get("name"));
                rows.add(row);
            }
            JsonObject d = obj("_metadata", obj("totalCount", new JsonPrimitive(rows.size())));
            d.add("rows", rows);
            return Response.json(200, wrap(d));
        }
        if (api.equals("stats/system/sitelist")) {
            return Response.json(200, wrap(obj("sites", array(data.where("towers", "mcid", org)))));
        }
        if (api.equals("stats/towers")) {
            return page(r, "towers", data.where("towers", "mcid", org));
        }
        if (seg[0].equals("stats") && sub.equals("devices")) {
            if (seg.length == 2) {
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject d : data.where("devices", "mcid", org)) {
                    if ("true".equals(CloudData.text(d, "isMgd")) && CloudData.matches(d, search(r))) found.add(view(d));
                }
                return page(r, "devices", found);
            }
            JsonObject d = data.device(seg[2], scope);
            return devices(d == null ? new ArrayList<>() : List.of(view(d)));
        }
        if (seg[0].equals("onboarding") && sub.equals("devices")) return onboarding(r, seg, scope, org);
        if (seg[0].equals("upgrade") && seg.length == 3) return packages(seg[2]);
        if (api.equals("config/templates")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : data.list("templates")) {
                if (CloudData.matches(e.getAsJsonObject(), search(r))) found.add(e.getAsJsonObject());
            }
            CloudData.sort(found, r.query.get("sortedBy"));
            return Response.json(200, wrap(obj("templates", array(found))));
        }
        if (seg[0].equals("config") && sub.equals("devices") && seg.length == 4 && m.equals("PUT")) {
            JsonObject d = data.device(seg[2], scope);
            if (d == null) return Response.error(404, "404", "Device " + seg[2] + " not found");
            for (Map.Entry<String, JsonElement> e : json(r).entrySet()) CloudData.child(d, "vars").add(e.getKey(), e.getValue());
            data.save();
            return Response.json(200, wrap(obj("success", new JsonPrimitive(true))));
        }
        if (api.equals("config/jobs") && m.equals("POST")) return createJob(r, scope);
        if (seg[0].equals("config") && sub.equals("jobs") && seg.length == 4) {
            JsonObject job = data.find("jobs", "id", seg[2]);
            if (job == null) return Response.error(404, "404", "Job " + seg[2] + " not found");
            data.advanceJob(job);
            JsonObject dev = new JsonObject();
            for (String f : new String[]{"mac", "state", "devSts", "devMsg", "eType"}) dev.add(f, job.get(f));
            JsonArray list = new JsonArray();
            list.add(dev);
            return Response.json(200, wrap(obj("devices", list)));
        }
        if (seg[0].equals("lte") && sub.equals("sim")) return sim(r, seg, org);
        if (seg[0].equals("actions") && seg.length == 5 && seg[3].equals("installation")) return summary(r, seg[2], seg[4], scope);
        return Response.error(404, "404", "Not found: " + api);
    }

    private Response onboarding(Request r, String[] seg, List<String> scope, String org) {
        String m = r.method;
        if (seg.length == 2 && m.equals("GET")) {
            List<JsonObject> queue = new ArrayList<>();
            for (JsonObject d : data.where("devices", "mcid", org)) {
                if (d.has("info") && CloudData.at(d, "info.onboarding") != null) {
                    data.advanceOnboarding(d);
                    queue.add(view(d));
                }
            }
            CloudData.sort(queue, r.query.get("sortedBy"));
            return page(r, "devices", queue);
        }
        if (seg.length == 2 && m.equals("POST")) return claim(r, org, scope);
        if (seg.length == 3 && m.equals("GET")) {
            JsonObject d = data.device(seg[2], scope);
            if (d == null) return Response.error(404, "404", "Device " + seg[2] + " not found");
            data.advanceOnboarding(d);
            return devices(List.of(view(d)));
        }
        if (seg.length >= 4 && seg[2].equals("mac") && m.equals("PUT")) {
            JsonObject d = data.device(seg[3], scope);
            if (d == null || CloudData.at(d, "info.onboarding") == null) return Response.error(404, "404", "Device " + seg[3] + " is not in the onboarding queue");
            JsonObject ob = CloudData.child(CloudData.child(d, "info"), "onboarding");
            JsonObject body = json(r);
            if (seg.length == 5 && seg[4].equals("config")) {
                String error = configure(d, ob, body, scope);
                if (error != null) return Response.error(400, "400", error);
                data.save();
                return Response.json(200, wrap(obj("message", CloudData.str("Configuration saved for " + d.get("mac").getAsString()))));
            }
            if (body.has("isApproved")) ob.addProperty("approved", body.get("isApproved").getAsBoolean());
            data.save();
            return Response.json(200, wrap(obj("success", new JsonPrimitive(true))));
        }
        return Response.error(404, "404", "Not found");
    }

    /** Saves the onboarding configuration: name, description, site, location, software and template. */
    private String configure(JsonObject d, JsonObject ob, JsonObject body, List<String> scope) {
        JsonElement tName = body.has("config") && body.get("config").isJsonObject() ? body.getAsJsonObject("config").get("tName") : null;
        if (tName != null && !tName.isJsonNull() && data.find("templates", "name", tName.getAsString()) == null) {
            return "Template " + tName.getAsString() + " not found";
        }
        String target = CloudData.text(body, "targetMcid");
        if (target != null && !target.isEmpty() && !scope.contains(target)) return "Unknown account " + target;
        if (target != null && !target.isEmpty()) d.addProperty("mcid", target);
        JsonObject cfg = CloudData.child(d, "cfg");
        if (body.has("name")) cfg.add("name", body.get("name"));
        if (body.has("desc")) cfg.add("desc", body.get("desc"));
        for (String f : new String[]{"nid", "tid"}) if (body.has(f)) d.add(f, body.get(f));
        JsonArray coordinates = null;
        if (body.has("latitude") && body.has("longitude")) {
            coordinates = new JsonArray();
            coordinates.add(body.get("longitude"));
            coordinates.add(body.get("latitude"));
        } else if (body.has("loc") && body.get("loc").isJsonArray() && body.getAsJsonArray("loc").size() == 2) {
            coordinates = body.getAsJsonArray("loc");
        }
        if (coordinates != null) CloudData.child(d, "loc").add("coordinates", coordinates);
        if (body.has("newSv") && !body.get("newSv").isJsonNull()) {
            String sv = body.get("newSv").getAsString();
            if (!sv.isEmpty() && !sv.equals("No change")) ob.addProperty("newSv", sv);
        }
        if (tName != null && !tName.isJsonNull()) {
            ob.add("template", tName);
            JsonElement vars = body.getAsJsonObject("config").get("vars");
            if (vars != null && vars.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : vars.getAsJsonObject().entrySet()) CloudData.child(d, "vars").add(e.getKey(), e.getValue());
            }
        }
        if (body.has("isApproved")) ob.addProperty("approved", body.get("isApproved").getAsBoolean());
        return null;
    }

    /** Claims devices by serial number into the organization's onboarding queue. */
    private Response claim(Request r, String org, List<String> scope) {
        JsonObject body = json(r);
        JsonArray newly = new JsonArray(), already = new JsonArray(), failed = new JsonArray();
        String serials = body.has("serialnumbers") ? body.get("serialnumbers").getAsString() : "";
        for (String serial : serials.split("[,\\s]+")) {
            if (serial.isEmpty()) continue;
            JsonObject d = data.find("devices", "serialNo", serial);
            JsonObject entry = new JsonObject();
            entry.addProperty("serialNo", serial);
            String owner = d == null ? null : CloudData.text(d, "mcid");
            if (d == null || (owner != null && !scope.contains(owner))) {
                entry.addProperty("reason", d == null ? "Unknown serial number" : "Claimed by another account");
                failed.add(entry);
                continue;
            }
            entry.add("type", d.get("eType"));
            entry.add("mac", d.get("mac"));
            if (owner != null) {
                already.add(entry);
            } else {
                d.addProperty("mcid", org);
                d.addProperty("isMgd", false);
                JsonObject ob = CloudData.child(CloudData.child(d, "info"), "onboarding");
                ob.addProperty("state", 3);
                ob.addProperty("lastTS", System.currentTimeMillis());
                newly.add(entry);
            }
        }
        data.save();
        JsonObject success = new JsonObject();
        success.add("NEWLY_CLAIMED", newly);
        success.add("ALREADY_CLAIMED", already);
        JsonObject d = obj("successDevices", success);
        d.add("failedDevices", failed);
        return Response.json(200, wrap(d));
    }

    private Response createJob(Request r, List<String> scope) {
        JsonObject body = json(r);
        JsonArray devices = body.getAsJsonArray("devices");
        JsonArray targets = body.getAsJsonArray("targets");
        if (devices == null || devices.size() == 0 || targets == null || targets.size() == 0) {
            return Response.error(400, "400", "A job needs devices and targets");
        }
        JsonObject d = data.device(devices.get(0).getAsString(), scope);
        if (d == null) return Response.error(404, "404", "Device " + devices.get(0).getAsString() + " not found");
        long id = data.list("jobs").size() + 1;
        JsonObject job = new JsonObject();
        job.addProperty("id", String.valueOf(id));
        job.add("mac", d.get("mac"));
        job.add("mcid", d.get("mcid"));
        job.add("eType", d.get("eType"));
        job.add("template", targets.get(0));
        job.add("desc", body.get("desc"));
        job.addProperty("state", -1);
        job.addProperty("devSts", "Not started");
        job.addProperty("devMsg", "Waiting to start");
        data.list("jobs").add(job);
        data.save();
        JsonObject resp = new JsonObject();
        resp.addProperty("success", true);
        resp.addProperty("jobID", id);
        resp.addProperty("displayID", id);
        return Response.json(200, wrap(resp));
    }

    private Response sim(Request r, String[] seg, String org) {
        String serial = seg.length == 3 ? seg[2] : CloudData.text(json(r), "serialNo");
        JsonObject sim = data.find("sims", "serialNo", serial);
        if (r.method.equals("GET")) {
            if (sim == null) return Response.error(404, "404", "SIM " + serial + " not found");
            JsonObject d = new JsonObject();
            d.add("serialNo", sim.get("serialNo"));
            d.addProperty("availableSimCount", String.valueOf(sim.get("availableSimCount").getAsInt()));
            return Response.json(200, wrap(d));
        }
        if (sim == null) return Response.error(500, "500", "Unknown serial number " + serial);
        if (sim.get("availableSimCount").getAsInt() == 0) return Response.error(403, "403", "SIM " + serial + " is already claimed");
        sim.addProperty("availableSimCount", 0);
        sim.addProperty("mcid", org);
        data.save();
        return Response.json(200, wrap(obj("success", new JsonPrimitive(true))));
    }

    /** Hands out upload URLs for a summary and its images; confirms once every file arrived. */
    private Response summary(Request r, String mac, String action, List<String> scope) {
        JsonObject d = data.device(mac, scope);
        if (d == null) return Response.error(404, "404", "Device " + mac + " not found");
        JsonObject body = json(r);
        if (action.equals("summary")) {
            String eTime = String.valueOf(System.currentTimeMillis());
            JsonObject resp = new JsonObject();
            for (String f : new String[]{"json", "image1", "image2", "image3", "image4"}) {
                if (!body.has(f) || body.get(f).isJsonNull()) continue;
                JsonObject file = body.getAsJsonObject(f).deepCopy();
                String token = token();
                file.addProperty("url", "https://" + r.host() + "/uploads/" + token + "/" + file.get("filename").getAsString());
                JsonObject upload = new JsonObject();
                upload.add("mac", d.get("mac"));
                upload.addProperty("eTime", eTime);
                upload.add("filename", file.get("filename"));
                uploads.put(token, upload);
                resp.add(f, file);
            }
            resp.addProperty("eTime", eTime);
            return Response.json(200, wrap(resp));
        }
        String eTime = CloudData.text(body, "eTime");
        for (JsonElement f : body.has("files") ? body.getAsJsonArray("files") : new JsonArray()) {
            if (!new File(uploadDir(d.get("mac").getAsString(), eTime), f.getAsString()).exists()) {
                return Response.error(400, "400", "File " + f.getAsString() + " was not uploaded");
            }
        }
        JsonObject s = new JsonObject();
        s.add("mac", d.get("mac"));
        s.addProperty("eTime", eTime);
        s.add("files", body.get("files"));
        data.list("summaries").add(s);
        data.save();
        return Response.json(200, wrap(obj("success", new JsonPrimitive(true))));
    }

    private Response upload(Request r) throws IOException {
        String[] seg = r.path.split("/");
        JsonObject upload = seg.length == 4 ? uploads.get(seg[2]) : null;
        if (upload == null) return Response.error(404, "404", "Unknown upload URL");
        File dir = uploadDir(upload.get("mac").getAsString(), upload.get("eTime").getAsString());
        dir.mkdirs();
        Files.write(new File(dir, upload.get("filename").getAsString()).toPath(), r.body);
        return new Response(200);
    }

    private File uploadDir(String mac, String eTime) {
        return new File(data.file.getParentFile(), "uploads/" + mac.replace(':', '-') + "/" + eTime);
    }

    private Response packages(String type) {
        JsonObject software = data.object("software");
        for (String name : software.keySet()) {
            if (!name.equalsIgnoreCase(type)) continue;
            JsonObject versions = new JsonObject();
            for (String ver : software.getAsJsonObject(name).keySet()) versions.add(ver, obj("version", CloudData.str(ver)));
            return Response.json(200, wrap(obj("packages", obj(name, obj("versions", versions)))));
        }
        return Response.error(404, "404", "No packages for " + type);
    }

    // ---- software images and address lookup ----------------------------------------------------

    /** The manifest lists each version with its image path(s), relative to CLOUD_DEVICE_IMAGE_URL. */
    private JsonObject manifest(Request r) {
        JsonObject types = new JsonObject();
        JsonObject software = data.object("software");
        for (String type : software.keySet()) {
            JsonObject versions = new JsonObject();
            for (Map.Entry<String, JsonElement> e : software.getAsJsonObject(type).entrySet()) {
                JsonObject spec = e.getValue().getAsJsonObject();
                JsonObject v = new JsonObject();
                if (spec.has("variants")) {
                    JsonObject paths = new JsonObject();
                    for (JsonElement variant : spec.getAsJsonArray("variants")) {
                        paths.addProperty(variant.getAsString(), type + "-" + e.getKey() + "-" + variant.getAsString() + ".img");
                    }
                    v.add("imagePath", paths);
                } else {
                    v.addProperty("imagePath", type + "-" + e.getKey() + ".tar.gz");
                }
                if (spec.has("PageSystemSettings")) v.add("config", obj("PageSystemSettings", spec.get("PageSystemSettings")));
                versions.add(e.getKey(), v);
            }
            types.add(type, obj("versions", versions));
        }
        JsonObject m = new JsonObject();
        m.addProperty("CLOUD_DEVICE_IMAGE_URL", "https://" + r.host() + "/images/");
        m.add("type", types);
        return m;
    }

    /**
     * An image file made from the software list: a PMP version is a tar.gz holding manifest.json
     * (release, official build, one file per platform code) and those files; an ePMP variant is a
     * plain file.
     */
    private Response image(String name) throws IOException {
        JsonObject software = data.object("software");
        for (String type : software.keySet()) {
            for (Map.Entry<String, JsonElement> e : software.getAsJsonObject(type).entrySet()) {
                JsonObject spec = e.getValue().getAsJsonObject();
                String version = e.getKey();
                if (name.equals(type + "-" + version + ".tar.gz") && spec.has("platforms")) {
                    return file(tarGz(type, version, spec.getAsJsonArray("platforms")));
                }
                for (JsonElement variant : spec.has("variants") ? spec.getAsJsonArray("variants") : new JsonArray()) {
                    if (name.equals(type + "-" + version + "-" + variant.getAsString() + ".img")) {
                        // The served image is one line of text naming the type, version and
                        // variant, and each SM file that tarGz packs is likewise one line naming
                        // its platform, unlike the real service, which serves actual device
                        // software images.
                        return file(("stand-in " + type + " image " + version + " " + variant.getAsString() + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return Response.error(404, "404", "No image " + name);
    }

    private byte[] tarGz(String type, String version, JsonArray platforms) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        JsonObject images = new JsonObject();
        for (JsonElement p : platforms) {
            String file = "images/SM-" + p.getAsString() + "-" + version + ".img";
            images.add(p.getAsString(), obj("file", CloudData.str(file)));
            files.put(file, ("stand-in " + type + " SM image " + version + " for platform " + p.getAsString() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        JsonObject ver = new JsonObject();
        ver.addProperty("Release", version);
        ver.addProperty("BuildOfficial", true);
        JsonObject manifest = obj("version", ver);
        manifest.add("images", images);
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        all.putAll(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            for (Map.Entry<String, byte[]> f : all.entrySet()) {
                TarArchiveEntry entry = new TarArchiveEntry(f.getKey());
                entry.setSize(f.getValue().length);
                tar.putArchiveEntry(entry);
                tar.write(f.getValue());
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private Response file(byte[] body) {
        Response resp = new Response(200).header("Content-Type", "application/octet-stream");
        resp.body = body;
        return resp;
    }

    /** Answers from the address book in the data file; an unknown address gets no results. */
    private Response geocode(String address) {
        // Only entries in the data file's address list can match, and only after trimming,
        // collapsing whitespace and lower-casing both sides, whereas the public geocoding API
        // whose path and status values this copies also resolves partial or unlisted addresses;
        // this stub also checks no API key, and a missing address gives ZERO_RESULTS here, where
        // that API answers INVALID_REQUEST.
        JsonArray results = new JsonArray();
        for (JsonElement e : data.list("addresses")) {
            JsonObject a = e.getAsJsonObject();
            if (address != null && normal(address).equals(normal(a.get("address").getAsString()))) {
                JsonObject location = new JsonObject();
                location.add("lat", a.get("lat"));
                location.add("lng", a.get("lng"));
                JsonObject result = obj("geometry", obj("location", location));
                result.add("formatted_address", a.get("formatted_address"));
                results.add(result);
            }
        }
        JsonObject resp = obj("results", results);
        resp.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return Response.json(200, resp);
    }

    private static String normal(String s) {
        return s.trim().replaceAll("\\s+", " ").toLowerCase();
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A device as the service shows it: its sys block both at the top and under info. */
    private JsonObject view(JsonObject d) {
        JsonObject v = d.deepCopy();
        if (d.has("sys")) CloudData.child(v, "info").add("sys", d.get("sys").deepCopy());
        return v;
    }

    private Response devices(List<JsonObject> list) {
        return Response.json(200, wrap(obj("devices", array(list))));
    }

    /** One page by offset and limit, with _metadata {totalCount, limit, offset}. */
    private Response page(Request r, String name, List<JsonObject> all) {
        int offset = intParam(r, "offset", 0);
        int limit = intParam(r, "limit", 100);
        List<JsonObject> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        JsonObject meta = new JsonObject();
        meta.addProperty("totalCount", all.size());
        meta.addProperty("limit", limit);
        meta.addProperty("offset", offset);
        JsonObject d = obj(name, array(page));
        d.add("_metadata", meta);
        return Response.json(200, wrap(d));
    }

    private static int intParam(Request r, String name, int def) {
        try {
            return Integer.parseInt(r.query.get(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonElement search(Request r) {
        String s = r.query.get("search");
        return s == null || s.isEmpty() ? null : JsonParser.parseString(s);
    }

    private static JsonObject json(Request r) {
        String text = r.bodyText().trim();
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    private static boolean contains(JsonArray a, String s) {
        if (a != null) for (JsonElement e : a) if (e.getAsString().equals(s)) return true;
        return false;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    private static JsonObject obj(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static JsonObject wrap(JsonObject d) {
        JsonObject o = obj("data", d);
        o.addProperty("sTime", System.currentTimeMillis());
        return o;
    }
}
