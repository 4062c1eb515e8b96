/*
 * Keeps one text record of the latest failure in private SharedPreferences and later posts it to
 * the site's /v1/me/error endpoint. install adds a default uncaught-exception handler that writes
 * a crash record, and note writes a non-crash record for caught failures. Both go through summary
 * and save, so a newer record replaces the older one. The first character of the stored string is
 * the flag "1" or "0", which lastWasCrash and report read. report deletes the record only after a
 * 200 response, and only if the stored value has not changed since it was read.
 */
package app.quasaza.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 未処理の例外（CRASH）と、捕まえた失敗（ERROR）を一行にまとめて記録する。
 * 箱は「最後の一件」だけを持ち、新しい記録は古いものを上書きする。
 * 記録はサインイン中の Cookie があるときだけ /v1/me/error に送られる。
 */
final class CrashLog {
  private static final String PREFS = "quasaza-crash";
  private static final String KEY = "last";
  private static volatile boolean installed;

  private CrashLog() {}

  /** 未処理の例外を記録してから、元のハンドラへ渡すハンドラを一度だけ入れる。 */
  static void install(Context context) {
    if (installed) return;
    installed = true;
    final Context app = context.getApplicationContext();
    // The prior handler is read before it is replaced, so the new handler can pass the exception
    // on and the usual crash behavior still happens.
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      // Any failure while saving is swallowed, so the prior handler is still reached.
      try { save(app, true, "CRASH", e); } catch (Throwable ignored) {}
      // 元のハンドラに処理を戻す。
      if (previous != null) previous.uncaughtException(thread, e);
    });
  }

  /** 捕まえた失敗（ERROR）を、出どころの名前と一緒に残す。 */
  static void note(Context context, String source, Throwable cause) {
    try { save(context.getApplicationContext(), false, source, cause); } catch (Throwable ignored) {}
  }

  /**
   * 根本原因の例外について、バージョン・OS・出どころ・型・メッセージと、
   * アプリ内で最初に見つかったフレームを一行にまとめ、160 字で切る。
   */
  static String summary(String source, Throwable cause) {
    Throwable t = cause;
    while (t.getCause() != null && t.getCause() != t) t = t.getCause();
    String place = "";
    for (StackTraceElement e : t.getStackTrace()) {
      if (e.getClassName().startsWith("app.quasaza.")) {
        place = " @ " + e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1)
            + "." + e.getMethodName() + ":" + e.getLineNumber();
        break;
      }
    }
    // If no app frame is found, the top frame is used with its full class name and no line number.
    if (place.isEmpty() && t.getStackTrace().length > 0) {
      StackTraceElement e = t.getStackTrace()[0];
      place = " @ " + e.getClassName() + "." + e.getMethodName();
    }
    String message = t.getMessage() != null ? ": " + t.getMessage() : "";
    String s = BuildConfig.VERSION_NAME + " · Android " + Build.VERSION.SDK_INT
        + " · " + source + " · " + t.getClass().getSimpleName() + message + place;
    // Control characters such as newlines become spaces, so the record stays on one line.
    s = s.replaceAll("[\\p{Cntrl}]", " ");
    return s.length() > 160 ? s.substring(0, 160) : s;
  }

  /** 先頭の 1/0 でクラッシュかどうかを示し、同期で書き込む（commit）。 */
  private static void save(Context app, boolean crash, String source, Throwable cause) {
    SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String s = summary(source, cause);
    // commit writes synchronously, which matters because the process may end right after the crash
    // handler runs. Example stored value: "1" + "1.0.5 · Android 34 · CRASH ·
    // IllegalStateException: boom @ MainActivity.onCreate:42".
    prefs.edit().putString(KEY, (crash ? "1" : "0") + s).commit();
  }

  static boolean lastWasCrash(Context context) {
    String s = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    return s != null && s.startsWith("1");
  }

  /**
   * 最後の記録をサインイン中の Cookie で /v1/me/error にひとつ送り、
   * 200 が返り、その間に記録が変わっていなければ消す。
   */
  static void report(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String s = prefs.getString(KEY, null);
    // A usable record needs the flag plus at least one character of text.
    if (s == null || s.length() < 2) return;
    HttpURLConnection conn = null;
    try {
      String cookie = CookieManager.getInstance().getCookie(BuildConfig.QUASAZA_SITE_URL);
      // Nothing is sent unless the site cookie contains quasaza_user=, and the record stays for a
      // later call.
      if (cookie == null || !cookie.contains("quasaza_user=")) return;
      String kind = s.startsWith("1") ? "app_crash" : "app_error";
      byte[] body = new JSONObject()
          .put("kind", kind).put("text", s.substring(1)).toString().getBytes(StandardCharsets.UTF_8);
      conn = (HttpURLConnection) new URL(
          BuildConfig.QUASAZA_SITE_URL + "/v1/me/error").openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      conn.setInstanceFollowRedirects(false);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Cookie", cookie);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("User-Agent", "Quasaza/" + BuildConfig.VERSION_NAME + " (crash)");
      try (OutputStream out = conn.getOutputStream()) { out.write(body); }
      int code = conn.getResponseCode();
      // A record saved while this request ran differs from s, so it is kept for the next report.
      if (code == 200 && s.equals(prefs.getString(KEY, null))) {
        prefs.edit().remove(KEY).apply();
      }
    } catch (Throwable ignored) {
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
