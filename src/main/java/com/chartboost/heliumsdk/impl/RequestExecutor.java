/*
 * Holds a fixed pool of four threads, while RequestTask does the HTTP work for one NetworkRequest:
 * it opens a connection, writes the JSON body if there is one, checks the status, reads and parses
 * the answer, then calls one of the listener's methods. Failures are sorted into RequestError
 * types 1 to 3 by where they happen. The connection is disconnected before the answer is parsed,
 * so onSuccess never runs with it open.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.utils.LogController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the SDK's requests on its own threads.
 */
public class RequestExecutor {

    @NonNull
    public final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Sends one request over HTTP and answers its listener on the executor's thread.
     */
    public static class RequestTask implements Runnable {

        @NonNull
        public final NetworkRequest request;

        public RequestTask(@NonNull NetworkRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            String answer;
            try {
                connection = (HttpURLConnection) new URL(request.url).openConnection();
                // Ten seconds each for connecting and for reading; exceeding either throws an
                // IOException, which ends up as a type 1 error.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod(request.method);
                // A request with a null body sends no payload and no content type.
                if (request.body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // 204 is checked before the status range because it counts as success in HTTP yet
                // carries no JSON to parse.
                if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                    request.listener.onError(request, new RequestError(3, "No content from " + request.url));
                    return;
                }
                // Any status of 300 or more that reaches here fails with type 2 and the status in
                // the message.
                if (status >= 300) {
                    request.listener.onError(request, new RequestError(2, "HTTP " + status + " from " + request.url));
                    return;
                }
                // Statuses below 300 other than 204 fall through to reading the body.
                answer = read(connection.getInputStream());
            } catch (IOException e) {
                // Failures in opening, writing, getting the status or reading, timeouts included,
                // all become type 1; the return skips parsing while finally still disconnects.
                LogController.w("Request to " + request.url + " failed: " + e);
                request.listener.onError(request, new RequestError(1, "No connection: " + e.getMessage()));
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            JSONObject response;
            try {
                // The answer is already in memory, so parsing needs no connection; an empty answer
                // or one that is not a JSON object fails here as type 2.
                response = new JSONObject(answer);
            } catch (JSONException e) {
                request.listener.onError(request, new RequestError(2, "Answer of " + request.url + " is not JSON"));
                return;
            }
            request.listener.onSuccess(request, response);
        }

        @NonNull
        private static String read(@NonNull InputStream in) throws IOException {
            // try-with-resources closes the stream even when a read throws.
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies at most 4096 bytes per read, until read returns -1 at the end of the
                // stream.
                for (int count; (count = stream.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // Decodes all bytes at once as UTF-8, so a multi-byte character split across two
                // reads still comes out whole.
                return bytes.toString("UTF-8");
            }
        }
    }
}
