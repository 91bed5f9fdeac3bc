package com.cyreno.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the CyreNo server, which can't be had here: sign-in (register, login, /auth/me) and
 * production Wake-up Keys (resolve, pack download, verify) on 127.0.0.1, everything in memory.
 * It knows no production key until a test's own Java call to addProductionKey adds one.
 * Start it with: mvn -q compile exec:java -Dexec.mainClass=com.cyreno.stub.ServerStub -Dexec.classpathScope=compile [-Dexec.args=PORT]
 */
public final class ServerStub {
  private static final class Key { JSONObject pack; String method, token; int limit, used; }
  private final HttpServer http;
  private final Map<String, String> passwords = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
  private final Map<String, Key> keys = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  private ServerStub(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", x -> { try { handle(x); } catch (Exception e) { try { send(x, 400, error("Bad request.")); } catch (Exception ignored) {} } finally { x.close(); } });
    http.start();
  }
  public static ServerStub start(int port) throws IOException { return new ServerStub(port); }
  public void stop() { http.stop(0); }
  public static void main(String[] args) throws IOException { int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787; start(port); System.out.println("CyreNo server stand-in on 127.0.0.1:" + port); }

  /** The only way a production key comes to exist here: the pack is what the resolve hands out. */
  public void addProductionKey(String reference, JSONObject pack, String allowedMethod, int deviceLimit) {
    Key k = new Key(); k.pack = pack; k.method = allowedMethod; k.limit = deviceLimit; k.token = secret(); keys.put(reference, k);
  }

  private void handle(HttpExchange x) throws Exception {
    String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
    JSONObject in = "POST".equals(method) ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
    String auth = x.getRequestHeaders().getFirst("Authorization"), email = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
    if (path.equals("/auth/register") || path.equals("/auth/login")) {
      String e = in.optString("email").trim().toLowerCase(), p = in.optString("password");
      if (e.isEmpty() || p.isEmpty()) { send(x, 422, error("Enter your email and password.")); return; }
      if (path.equals("/auth/register") && passwords.putIfAbsent(e, p) != null) { send(x, 409, error("This email already has an account.")); return; }
      if (!p.equals(passwords.get(e))) { send(x, 401, error("Wrong email or password.")); return; }
      String token = secret(); sessions.put(token, e); send(x, 200, new JSONObject().put("token", token)); return;
    }
    if (email == null) { send(x, 401, error("Please login again.")); return; }
    if (path.equals("/auth/me")) { send(x, 200, new JSONObject().put("email", email)); return; }
    if (path.startsWith("/wake-up-keys/production/packs/")) {
      String id = path.substring(path.lastIndexOf('/') + 1);
      for (Key k : keys.values()) if (k.pack.optString("public_id").equals(id)) { send(x, 200, k.pack); return; }
      send(x, 404, error("Camera Key pack not found.")); return;
    }
    Key k = keys.get(in.optString("tag_reference"));
    if (path.equals("/wake-up-keys/production/resolve")) {
      if (k == null) { send(x, 404, error("This key reference is not known.")); return; }
      synchronized (k) { if (k.used >= k.limit) { send(x, 409, error("This key is already on its device limit.")); return; } k.used++; }
      JSONObject pack = new JSONObject().put("public_id", k.pack.optString("public_id")).put("version", k.pack.optString("version")).put("checksum_sha256", k.pack.optString("checksum_sha256")).put("signature", k.pack.optString("signature"));
      send(x, 200, entitlement(k).put("dictionary_pack", pack).put("entitlement_token", k.token)); return;
    }
    if (path.equals("/wake-up-keys/production/verify")) {
      if (k == null || !k.token.equals(in.optString("entitlement_token"))) { send(x, 403, new JSONObject().put("valid", false)); return; }
      send(x, 200, entitlement(k).put("valid", true)); return;
    }
    send(x, 404, error("Not found."));
  }
  private static JSONObject error(String message) throws Exception { return new JSONObject().put("error", message); }
  private JSONObject entitlement(Key k) throws Exception { return new JSONObject().put("allowed_method", k.method).put("device_limit", k.limit).put("devices_used", k.used); }
  /** 64 hex characters from SecureRandom. */
  private String secret() { byte[] b = new byte[32]; random.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte v : b) s.append(String.format("%02x", v & 0xff)); return s.toString(); }
  private static void send(HttpExchange x, int code, JSONObject body) throws IOException {
    byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json"); x.sendResponseHeaders(code, out.length);
    try (OutputStream o = x.getResponseBody()) { o.write(out); }
  }
}
