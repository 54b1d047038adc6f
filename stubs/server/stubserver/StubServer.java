/*
 * Stand-in for the app's two servers, the sync server (http://sync-server.example/mobile.php) and
 * the question service (https://qa-service.example/mobile.php), which can't be had here. One
 * instance answers both, on ports 80 and 443 of this machine (the hosts file beside it points the
 * two names here), from the data file beside it. A request body is the JSON object
 * {module, method, ...}; a list is paged by index (from 1) and count, pages are asked for by page
 * number, an added question is stored, and a request that can't be served gets err 1.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
    private static StubServer running;

    private final JSONObject data;
    private final List<JSONObject> questions = new ArrayList<JSONObject>();

    private StubServer(JSONObject data) {
        this.data = data;
    }

    /**
     * Starts the server once per JVM and returns it. The certificate for qa-service.example is
     * the key store named by the property stub.keystore, made by the build.
     */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            StubServer server = new StubServer(new JSONObject(new String(
                    Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)));
            HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
            http.createContext("/mobile.php", server);
            http.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/mobile.php", server);
            https.start();
            running = server;
        }
        return running;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("stub.keystore"));
        keys.load(in, password);
        in.close();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** The questions added so far, each {name, email, question}. */
    public synchronized List<JSONObject> questions() {
        return new ArrayList<JSONObject>(questions);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = answer(new JSONObject(body)).toString();
        } catch (JSONException e) {
            answer = "{\"err\":1}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized JSONObject answer(JSONObject request) throws JSONException {
        String call = request.optString("module") + "." + request.optString("method");
        JSONObject answer = new JSONObject().put("err", 0);
        switch (call) {
            case "FAQ.get_faq":
                return answer.put("FAQ", page(data.getJSONArray("FAQ"), request));
            case "LatestNews.get_news":
                return answer.put("News", page(data.getJSONArray("News"), request));
            case "BhagavathamBook.get_index":
                return answer.put("Index", data.getJSONArray("Index"));
            case "BhagavathamBook.get_pages":
                JSONArray pages = new JSONArray();
                int first = request.getInt("index");
                int last = first + request.getInt("count");
                JSONArray all = data.getJSONArray("Pages");
                for (int n = 0; n < all.length(); n++) {
                    int number = all.getJSONObject(n).getInt("_id");
                    if (number >= first && number < last)
                        pages.put(all.getJSONObject(n));
                }
                if (pages.length() == 0)
                    throw new JSONException("no such page: " + first);
                return answer.put("Pages", pages);
            case "FAQ.add_question":
                JSONObject question = new JSONObject();
                for (String key : new String[] { "name", "email", "question" }) {
                    if (request.optString(key).trim().isEmpty())
                        throw new JSONException("missing " + key);
                    question.put(key, request.getString(key));
                }
                questions.add(question);
                return answer.put("err", "0");
        }
        throw new JSONException("unknown call " + call);
    }

    /** Page index (from 1) of count items. */
    private static JSONArray page(JSONArray all, JSONObject request) throws JSONException {
        int count = request.getInt("count");
        int from = (request.getInt("index") - 1) * count;
        if (from < 0 || count < 0)
            throw new JSONException("bad index or count");
        JSONArray page = new JSONArray();
        for (int n = from; n < Math.min(from + count, all.length()); n++)
            page.put(all.getJSONObject(n));
        return page;
    }
}
