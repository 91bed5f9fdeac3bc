/*
 * Sends one HTTP request per call on a new thread and hands back a status code and a parsed JSON
 * body. get and post differ only in method and in whether a JSON body is written. request joins
 * the base URL and path and reads the token on the calling thread before the thread starts. A
 * reply that is not JSON becomes an empty object, so callers read fields with opt defaults.
 */
package com.cyreno.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON requests to the CyreNo server at R.string.api_base_url, run off the main thread; the callback
 * runs on it. A server that cannot be reached gives code 0, which no server sends.
 */
final class AuthApi {
  static final class Response {
    final int code; final JSONObject body;
    Response(int code, JSONObject body) { this.code = code; this.body = body; }
    /**
     * Only 2xx counts as success; code 0 from a failed connection is never ok.
     */
    boolean ok() { return code >= 200 && code < 300; }
  }
  interface Callback { void done(Response response); }
  static void get(Context c, String path, boolean auth, Callback callback) { request(c, "GET", path, null, auth, callback); }
  static void post(Context c, String path, JSONObject body, boolean auth, Callback callback) { request(c, "POST", path, body, auth, callback); }
  /** With auth, the stored token goes as a bearer header. */
  private static void request(Context c, String method, String path, JSONObject body, boolean auth, Callback callback) {
    // Without auth the token is "", which the header check below treats as sending no
    // Authorization header.
    String url = c.getString(R.string.api_base_url) + path, token = auth ? SecureAuthStore.token(c) : "";
    Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      Response r;
      try {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection(); h.setConnectTimeout(10_000); h.setReadTimeout(15_000); h.setRequestMethod(method);
        if (!token.isEmpty()) h.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) { h.setDoOutput(true); h.setRequestProperty("Content-Type", "application/json"); try (OutputStream o = h.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        // Codes of 400 and up carry their text on the error stream, which may be null; a 404 with
        // {"error":"..."} still passes its error text to the callback.
        int code = h.getResponseCode(); InputStream in = code < 400 ? h.getInputStream() : h.getErrorStream(); ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) try (InputStream s = in) { byte[] buf = new byte[8192]; for (int n; (n = s.read(buf)) > 0;) text.write(buf, 0, n); }
        JSONObject json; try { json = new JSONObject(text.toString("UTF-8")); } catch (Exception notJson) { json = new JSONObject(); }
        r = new Response(code, json);
      } catch (Exception e) { r = new Response(0, new JSONObject()); }
      // Copied into a final local so the posted lambda can capture it.
      Response done = r; main.post(() -> callback.done(done));
    }).start();
  }
}
