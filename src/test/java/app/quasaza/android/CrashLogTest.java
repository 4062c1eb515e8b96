/*
 * Checks CrashLog against the site stub through the "quasaza-crash" preferences, whose "last"
 * entry holds the pending record. The record is written by install's crash handler or by note, and
 * report sends it only when a site cookie is set and the site answers, clearing "last" once it is
 * sent. summary is tested on its own for its one-line format.
 */
package app.quasaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import app.quasaza.site.SiteStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Read directly so the tests can see when a record is stored and when report clears it.
   */
  private final SharedPreferences records = app.getSharedPreferences("quasaza-crash", 0);
  private SiteStub site;

  @Before
  public void startSite() throws Exception {
    site = new SiteStub("stubs/library.json");
  }

  @After
  public void stopSite() {
    site.stop();
  }

  private static void signIn() {
    CookieManager.getInstance().setCookie(BuildConfig.QUASAZA_SITE_URL, "quasaza_user=mika");
  }

  @Test
  public void uncaughtCrashIsKeptPassedOnAndSent() throws Exception {
    // install guards itself with this static flag, so it is reset to let the test install over its
    // own handler, and restored in finally so later tests keep their state.
    Field installed = CrashLog.class.getDeclaredField("installed");
    installed.setAccessible(true);
    boolean wasInstalled = installed.getBoolean(null);
    installed.set(null, false);
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> previous = new ArrayList<>();
    // Plays the handler that was set before; the crash must reach it as well as be recorded.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
    try {
      CrashLog.install(app);
      RuntimeException boom = new RuntimeException("boom");
      // Calls the installed CrashLog handler directly instead of crashing the runner's thread.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
      assertEquals(List.of(boom), previous);
      assertTrue(CrashLog.lastWasCrash(app));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
      installed.set(null, wasInstalled);
    }
    signIn();
    CrashLog.report(app);
    assertEquals("app_crash", site.errors.get(0).getString("kind"));
    assertTrue(site.errors.get(0).getString("text").contains("RuntimeException: boom"));
    // A sent record is removed, so the next start does not send it again.
    assertNull(records.getString("last", null));
  }

  @Test
  public void startSendsNotedErrorOnceSignedIn() throws Exception {
    CrashLog.note(app, "TEST", new IllegalStateException("caught"));
    // Drops the first character, a marker (0 for a noted error, as the next test shows); the site
    // receives only the text after it.
    String text = records.getString("last", null).substring(1);
    signIn();
    Robolectric.buildActivity(MainActivity.class).setup();
    // MainActivity sends from a background thread, so the test polls until "last" is gone.
    UpdatesJobTest.await(() -> records.getString("last", null) == null);
    assertEquals("app_error", site.errors.get(0).getString("kind"));
    assertEquals(text, site.errors.get(0).getString("text"));
    assertEquals("mika", site.errors.get(0).getString("user"));
  }

  @Test
  public void recordStaysSignedOutOrUnreachable() {
    CrashLog.note(app, "TEST", new IllegalStateException("caught"));
    String kept = records.getString("last", null);
    assertTrue(kept.startsWith("0"));
    // No cookie is set yet, so nothing is sent and the record stays.
    CrashLog.report(app);
    site.stop();
    signIn();
    CrashLog.report(app);
    assertEquals(kept, records.getString("last", null));
    assertTrue(site.errors.isEmpty());
  }

  @Test
  public void summaryIsOneLineWithRootCauseAndPlace() {
    IllegalStateException root = new IllegalStateException("bad\nline");
    root.setStackTrace(new StackTraceElement[] {
        new StackTraceElement("java.util.Foo", "run", "Foo.java", 1),
        new StackTraceElement("app.quasaza.android.UpdatesJob", "check", "UpdatesJob.java", 42)});
    // The wrapper is skipped for its root cause, the newline becomes a space, and the UpdatesJob
    // frame is picked over the java.util one, giving simple class name, method and line.
    assertEquals("1.0.5 · Android 35 · SRC · IllegalStateException: bad line @ UpdatesJob.check:42",
        CrashLog.summary("SRC", new RuntimeException("wrap", root)));
    root.setStackTrace(new StackTraceElement[] {root.getStackTrace()[0]});
    // With only the java.util frame left, the place is its full class and method, with no line.
    assertTrue(CrashLog.summary("SRC", root).endsWith("line @ java.util.Foo.run"));
    // A long message is cut so the whole summary is exactly 160 characters.
    assertEquals(160, CrashLog.summary("SRC", new Error("z".repeat(300))).length());
  }
}
