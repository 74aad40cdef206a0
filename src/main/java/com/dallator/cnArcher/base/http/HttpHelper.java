/*
 * Makes HTTP calls to a host and port read from Utility, to a geocoding service, and to HTTPS file
 * URLs. Device requests flow query → postAsync → post on a new thread: the strings are sent as a
 * form body, the XML reply is turned by parseXML into an id-to-text map, and the callback's
 * onSuccess or onError runs on that background thread. getAsync follows the same pattern with a
 * GET and hands back the raw body. geocode and download block the calling thread and report
 * failure by throwing.
 */
package com.dallator.cnArcher.base.http;

import com.dallator.cnArcher.features.description.HttpResponseCallback;
import com.dallator.cnArcher.model.GeocodeResult;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Http helper class for device queries, address geocoding and file downloads
 */
public class HttpHelper {

    public static final String TAG = HttpHelper.class.getSimpleName();
    /**
     * Name of the elements whose id attribute and text become the entries of the map built by
     * parseXML.
     */
    private static final String VAR_TAG = "var";

    private HttpHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * A status other than 200 becomes onError carrying the code; any exception, including a
     * timeout after HttpConstants.TIMEOUT, becomes onError carrying the exception message.
     */
    private static void get(int id, HttpResponseCallback callback, String ip, String port, String query) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("http://" + ip + ":" + port + "/" + query);
            urlConnection = (HttpURLConnection) url.openConnection();


            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(HttpConstants.TIMEOUT);
            urlConnection.setReadTimeout(HttpConstants.TIMEOUT);

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                StringBuilder sb = new StringBuilder();

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line terminators, so each line gets its newline back and
                        // the body stored under the key "response" keeps its line breaks.
                        sb.append(line).append("\n");
                    }
                }
                HashMap<String, String> result = new HashMap<>();
                result.put("response", sb.toString());
                callback.onSuccess(id, result);
            } else {
                callback.onError(id, "Response Error : " + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(id, e.getMessage());
        } finally {
            // Running disconnect in finally releases the connection after a success, an error
            // status or an exception alike.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public static GeocodeResult geocode(String address) throws IOException, JSONException {
        InstallerLog.d(TAG, "geocode address: " + address);
        // The address is URL-encoded before it is appended, so "1 Main St" is sent as "1+Main+St".
        URL url = new URL(HttpConstants.GOOGLE_MAP_API + HttpConstants.GEOCODE_URL + "&address=" + URLEncoder.encode(address, "utf-8"));
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(HttpConstants.TIMEOUT);
        urlConnection.setReadTimeout(HttpConstants.TIMEOUT);

        urlConnection.connect();
        // A non-200 status is raised as an IOException carrying the server's reason phrase.
        if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            throw new IOException(urlConnection.getResponseMessage());
        }

        // The whole body is buffered as bytes and decoded once with ENCODING, so a multi-byte
        // UTF-8 character split across two 1024-byte reads is still decoded correctly.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        try (InputStream in = urlConnection.getInputStream()) {
            while ((bytesRead = in.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
        } finally {
            urlConnection.disconnect();
        }

        final String json = baos.toString(HttpConstants.ENCODING);
        JSONObject topLevel = new JSONObject(json);
        JSONArray results = topLevel.getJSONArray("results");
        // Only the first result is used; an empty results array makes getJSONObject(0) throw
        // JSONException, as does any missing key read below.
        JSONObject place = results.getJSONObject(0);
        String formattedAddress = place.getString("formatted_address");
        JSONObject geometry = place.getJSONObject("geometry");
        JSONObject latLng = geometry.getJSONObject("location");
        double lat = latLng.getDouble("lat");
        double lng = latLng.getDouble("lng");
        InstallerLog.d(TAG, "lat: " + lat);
        InstallerLog.d(TAG, "lng: " + lng);

        GeocodeResult geocodeResult = new GeocodeResult(address);
        geocodeResult.setLatitude(lat);
        geocodeResult.setLongitude(lng);
        geocodeResult.setFormattedAddress(formattedAddress);
        return geocodeResult;
    }

    public static void getAsync(int id, HttpResponseCallback callback, String ip, String port, String query) {
        // Each call starts its own new thread and returns at once; the callback runs on that
        // thread, so a caller needing another thread must switch to it itself.
        new Thread(() -> get(id, callback, ip, port, query)).start();
    }

    private static void post(int id, HttpResponseCallback callback, String ip, String port, String query, String... data) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("http://" + ip + ":" + port + "/" + query);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(HttpConstants.TIMEOUT);
            urlConnection.setReadTimeout(HttpConstants.TIMEOUT);
            urlConnection.setDoInput(true);
            // setDoOutput must be true before getOutputStream will accept a request body.
            urlConnection.setDoOutput(true);

            try (OutputStream os = urlConnection.getOutputStream();
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, HttpConstants.ENCODING))) {
                // The body is written and flushed before getResponseCode, which sends the request
                // and waits for the reply.
                String params = getPostDataString(data);
                writer.write(params);
                writer.flush();
                writer.close();
                os.close();
            }

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                StringBuilder sb = new StringBuilder();

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator, which the XML parse below tolerates
                        // but which drops line breaks inside element text.
                        sb.append(line);
                    }
                }

                // A reply that is not well-formed XML throws here and ends in onError.
                HashMap<String, String> result = parseXML(sb.toString());
                callback.onSuccess(id, result);
            } else {
                callback.onError(id, "Response Error : " + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(id, e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static void postAsync(int id, HttpResponseCallback callback, String ip, String port, String query, String... data) {
        new Thread(() -> post(id, callback, ip, port, query, data)).start();
    }

    /**
     * The host and port are read at each call, and the request goes to query.cgi on them; this
     * returns at once and the reply arrives through the callback.
     */
    public static void query(int id, HttpResponseCallback callback, String... data) {
        String ip = Utility.readSMIP();
        String port = Utility.getPortNumber();
        postAsync(id, callback, ip, port, HttpConstants.QUERY_URL, data);
    }

    /**
     * Each string becomes a field name with an empty value, joined by "&": for "a b" and "c" the
     * body is "a+b=&c=". No strings give an empty body.
     */
    private static String getPostDataString(String... data) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String entry : data) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry, HttpConstants.ENCODING));
            result.append("=");
            result.append(URLEncoder.encode("", HttpConstants.ENCODING));
        }
        return result.toString();
    }

    private static HashMap<String, String> parseXML(String xml) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations where the parser supports it, to block external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xml));

        Document doc = db.parse(is);
        NodeList vars = doc.getElementsByTagName(VAR_TAG);

        HashMap<String, String> data = new HashMap<>();
        Element element;
        // When several var elements share an id, the last one wins because put overwrites the
        // earlier entry.
        for (int index = 0; index < vars.getLength(); index++) {
            element = (Element) vars.item(index);
            // getTextContent joins the text of every descendant node of the element.
            data.put(element.getAttribute("id"), element.getTextContent());
        }

        return data;
    }

    /**
     * This is used to download file from url and store value
     * @param code url of the file to download
     * @param applicationDir path of the file to write
     * @return true once the file has been written
     * @throws IOException
     */
    public static boolean download(String code, String applicationDir) throws IOException {
        // The file is opened with append set to false before any network work, so it is truncated
        // even when the download then fails.
        try (OutputStream outStream = new FileOutputStream(new File(applicationDir), false)) {
            URL url = new URL(code);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(HttpConstants.TIMEOUT);
            urlConnection.setReadTimeout(HttpConstants.TIMEOUT);
            urlConnection.connect();
            try (InputStream in = url.openStream()) {
                // Copies the full response stream into the file; the connection is disconnected in
                // finally, and the file is closed by the outer try.
                IOUtils.copy(in, outStream);
            } finally {
                urlConnection.disconnect();
            }
        }
        return true;
    }
}
