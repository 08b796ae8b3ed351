/*
 * Records each call before answering it. Config, placements and bid need the request's app_id to
 * match app.json, or the answer is 403. A bid with neither a bidder placement nor a line item
 * answers 204 with no body. A body that is not JSON, or that lacks a field the call needs, answers
 * 400 on any path. The config key is the first 32 characters of the app signature, with a fresh
 * random IV on each call. The rewarded callback details go only with bids for ad_type 1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN: the SDK's server, which can't be had here. A small HTTP server on a free loopback port
 * that holds one app (app.json: its id and signature, its config, the partner map, each placement's
 * line items and each partner's price) and answers the SDK's calls from the request: config (the
 * partner map encrypted with the app's signature), placements and bid. It records every call that
 * reaches it, the rewarded callback included; a path it does not know answers 404.
 */
public class SdkServer {

    /**
     * One call that reached the server.
     */
    public static class Call {
        public final String path;
        public final String query;
        public final String body;

        Call(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final JSONObject app;
    private final HttpServer server;

    public SdkServer() throws Exception {
        try (InputStream in = SdkServer.class.getResourceAsStream("/app.json")) {
            app = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public String appId() {
        return app.optString("app_id");
    }

    public String appSignature() {
        return app.optString("app_signature");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(new Call(path, exchange.getRequestURI().getRawQuery(), body));
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            boolean knownApp = appId().equals(request.optString("app_id"));
            switch (path) {
                case "config":
                case "placements":
                case "bid":
                    if (!knownApp) {
                        status = 403;
                    } else if (path.equals("config")) {
                        answer = config();
                    } else if (path.equals("placements")) {
                        answer.put("placements", app.getJSONArray("placements"));
                    } else {
                        answer = bid(request);
                        status = answer == null ? 204 : 200;
                    }
                    break;
                case "event":
                case "click":
                case "impression":
                case "reward":
                case "ranked_list":
                case "error":
                    break;
                default:
                    status = path.equals(callbackPath()) ? 200 : 404;
            }
        } catch (Exception e) {
            status = 400;
            answer = null;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject config() throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appSignature().substring(0, 32)
                .getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] partners = cipher.doFinal(app.getJSONObject("partners").toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(app.getJSONObject("config").toString())
                .put("partners_hash", Base64.getEncoder().encodeToString(partners))
                .put("iv", Base64.getEncoder().encodeToString(iv));
    }

    /**
     * A bid for each bidder with a partner placement for the placement, and its line items as
     * mediated bids, ranked by price; null when there is none.
     */
    private JSONObject bid(JSONObject request) throws Exception {
        String placement = request.getString("placement_name");
        int adType = request.getInt("ad_type");
        List<JSONObject> bids = new ArrayList<>();
        JSONArray bidders = request.getJSONArray("bidders");
        for (int i = 0; i < bidders.length(); i++) {
            String partner = bidders.getJSONObject(i).getString("partner");
            JSONObject partnerPlacements = app.getJSONObject("partners").optJSONObject(partner);
            if (partnerPlacements != null && !partnerPlacements.optString(placement).isEmpty()) {
                bids.add(bid(partner, app.getJSONObject("prices").getDouble(partner), false));
            }
        }
        JSONArray placements = app.getJSONArray("placements");
        for (int i = 0; i < placements.length(); i++) {
            JSONObject config = placements.getJSONObject(i);
            if (config.getString("placement").equals(placement) && config.getInt("ad_type") == adType) {
                JSONArray lineItems = config.getJSONArray("line_items");
                for (int k = 0; k < lineItems.length(); k++) {
                    bids.add(bid(lineItems.getJSONObject(k).getString("partner"), lineItems.getJSONObject(k).getDouble("price"), true));
                }
            }
        }
        if (bids.isEmpty()) {
            return null;
        }
        bids.sort((first, second) -> Double.compare(second.optDouble("price"), first.optDouble("price")));
        JSONObject answer = new JSONObject().put("auction_id", UUID.randomUUID().toString()).put("bids", new JSONArray(bids));
        JSONObject callback = app.optJSONObject("rewarded_callback");
        if (adType == 1 && callback != null) {
            answer.put("rewarded_callback", new JSONObject().put("url", url() + callback.getString("path"))
                    .put("method", callback.getString("method")).put("body", callback.getString("body"))
                    .put("max_retries", callback.getInt("max_retries")));
        }
        return answer;
    }

    private static JSONObject bid(String partner, double price, boolean mediation) throws Exception {
        return new JSONObject().put("partner", partner).put("price", price).put("ad_revenue", price / 1000)
                .put("mediation", mediation);
    }

    private String callbackPath() {
        JSONObject callback = app.optJSONObject("rewarded_callback");
        return callback == null ? "" : callback.optString("path").split("\\?")[0];
    }
}
