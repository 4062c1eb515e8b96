/*
 * Stand-in for the two endpoints of the site that the app calls, GET /v1/me/updates and
 * POST /v1/me/error, on a free loopback port; the real site can't be had here. It also stands in
 * for the device's DNS and TLS: once a stub has started, each https URL in this JVM opens
 * http://127.0.0.1:<the stub's port> with the same path and query.
 */
package app.quasaza.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteStub {
  private static final String PORT = "quasaza.site.port";
  private static final String COOKIE = "quasaza_user=";

  /** The error records received, each with its "user". */
  public final List<JSONObject> errors = new CopyOnWriteArrayList<>();
  private final String library;
  private final HttpServer server;

  /**
   * Serves the users' titles from {@code library}, a JSON object from user name to an array of
   * titles (key, title, kind anime or manga, source, id, count, seen), read again on each request.
   */
  public SiteStub(String library) throws IOException {
    this.library = library;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/v1/me/updates", this::updates);
    server.createContext("/v1/me/error", this::error);
    server.start();
    System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    try {
      URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
          return new URL("http", "127.0.0.1", Integer.getInteger(PORT), u.getFile()).openConnection();
        }
      } : null);
    } catch (Error alreadySet) {
      // Set once per JVM; it reads the port of the stub started last.
    }
  }

  public void stop() {
    server.stop(0);
  }

  private void updates(HttpExchange ex) throws IOException {
    String user = user(ex);
    if (user == null) {
      reply(ex, 401, "");
      return;
    }
    try {
      String text = new String(Files.readAllBytes(Paths.get(library)), StandardCharsets.UTF_8);
      JSONArray titles = new JSONObject(text).optJSONArray(user);
      JSONArray items = new JSONArray();
      for (int i = 0; titles != null && i < titles.length(); i++) {
        JSONObject t = titles.getJSONObject(i);
        int count = t.getInt("count");
        items.put(new JSONObject()
            .put("key", t.getString("key"))
            .put("title", t.getString("title"))
            .put("source", t.getString("source"))
            .put("id", t.getString("id"))
            .put("count", count)
            .put("fresh", count - t.getInt("seen"))
            .put("label", ("manga".equals(t.getString("kind")) ? "Глава " : "Серия ") + count));
      }
      reply(ex, 200, new JSONObject().put("items", items).toString());
    } catch (JSONException e) {
      reply(ex, 500, "");
    }
  }

  private void error(HttpExchange ex) throws IOException {
    String user = user(ex);
    if (user == null) {
      reply(ex, 401, "");
      return;
    }
    try {
      JSONObject record =
          new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String kind = record.optString("kind");
      if (!kind.equals("app_crash") && !kind.equals("app_error") || record.optString("text").isEmpty()) {
        throw new JSONException("needs kind app_crash or app_error and a text");
      }
      errors.add(record.put("user", user));
      System.out.println("site: " + user + " sent " + kind + ": " + record.getString("text"));
      reply(ex, 200, "{}");
    } catch (JSONException e) {
      reply(ex, 400, "");
    }
  }

  private static String user(HttpExchange ex) {
    String cookies = ex.getRequestHeaders().getFirst("Cookie");
    for (String c : cookies == null ? new String[0] : cookies.split(";")) {
      c = c.trim();
      if (c.startsWith(COOKIE) && c.length() > COOKIE.length()) return c.substring(COOKIE.length());
    }
    return null;
  }

  private static void reply(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
