package app.quasaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import app.quasaza.site.SiteStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatesJobTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences marks = app.getSharedPreferences("quasaza-updates", 0);
  private Path library;
  private SiteStub site;

  @Before
  public void startSite() throws Exception {
    library = tmp.newFile("library.json").toPath();
    Files.write(library, Files.readAllBytes(Paths.get("stubs/library.json")));
    site = new SiteStub(library.toString());
  }

  @After
  public void stopSite() {
    site.stop();
  }

  /** Runs the pending job's service as JobScheduler would, until it calls jobFinished. */
  static void runJob(Context ctx) throws Exception {
    JobInfo job = ctx.getSystemService(JobScheduler.class).getPendingJob(UpdatesJob.JOB_ID);
    Class<?> service = Class.forName(job.getService().getClassName());
    UpdatesJob updates =
        (UpdatesJob) Robolectric.buildService(service.asSubclass(Service.class)).create().get();
    assertTrue(updates.onStartJob(null));
    await(() -> shadowOf(updates).getIsJobFinished());
  }

  static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      LockSupport.parkNanos(20_000_000L);
    }
  }

  static String text(Notification n, String extra) {
    CharSequence s = n.extras.getCharSequence(extra);
    return s == null ? null : s.toString();
  }

  static String link(Notification n) {
    return shadowOf(n.contentIntent).getSavedIntent().getDataString();
  }

  private List<Notification> runAndCollect() throws Exception {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    nm.cancelAll();
    runJob(app);
    return shadowOf(nm).getAllNotifications();
  }

  private Notification titled(List<Notification> posted, String title) {
    for (Notification n : posted) if (title.equals(text(n, Notification.EXTRA_TITLE))) return n;
    throw new AssertionError("no notification " + title);
  }

  private void setUpApp(boolean signedIn, boolean permitted) {
    Robolectric.buildActivity(MainActivity.class).setup();
    if (signedIn) {
      CookieManager.getInstance().setCookie(BuildConfig.QUASAZA_SITE_URL, "quasaza_user=mika");
    }
    if (permitted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test
  public void jobNotifiesEachNewTitleOnce() throws Exception {
    setUpApp(true, true);
    List<Notification> posted = runAndCollect();
    assertEquals(3, posted.size());
    Notification anime = titled(posted, "Звёздный маяк");
    assertEquals("Серия 12 · новых: 3", text(anime, Notification.EXTRA_TEXT));
    assertEquals(BuildConfig.QUASAZA_SITE_URL + "/app/anime/5114?ep=12#player", link(anime));
    Notification manga = titled(posted, "Ночной рейс");
    assertEquals("Глава 41", text(manga, Notification.EXTRA_TEXT));
    assertEquals(BuildConfig.QUASAZA_SITE_URL + "/app/title/manga%3Anight+flight", link(manga));
    assertTrue((titled(posted, "Новое в Ёруми: 2").flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    assertEquals(12, marks.getInt("shiki:5114", 0));

    assertTrue(runAndCollect().isEmpty());

    String raised = new String(Files.readAllBytes(library), StandardCharsets.UTF_8)
        .replace("\"count\": 41", "\"count\": 42");
    Files.write(library, raised.getBytes(StandardCharsets.UTF_8));
    posted = runAndCollect();
    assertEquals(1, posted.size());
    assertEquals("Глава 42 · новых: 2", text(titled(posted, "Ночной рейс"), Notification.EXTRA_TEXT));
  }

  @Test
  public void nothingFetchedSignedOutOrWithoutPermission() throws Exception {
    setUpApp(false, true);
    assertTrue(runAndCollect().isEmpty());
    setUpApp(true, false);
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(runAndCollect().isEmpty());
    assertTrue(marks.getAll().isEmpty());
  }

  @Test
  public void replyOverLimitEndsRunUnmarked() throws Exception {
    setUpApp(true, true);
    JSONObject data = new JSONObject(new String(Files.readAllBytes(library), StandardCharsets.UTF_8));
    data.getJSONArray("mika").getJSONObject(2).put("title", "x".repeat(600 * 1024));
    Files.write(library, data.toString().getBytes(StandardCharsets.UTF_8));
    assertTrue(runAndCollect().isEmpty());
    assertTrue(marks.getAll().isEmpty());
  }

  private static JSONObject item(String key, int count, int fresh) throws Exception {
    return new JSONObject().put("key", key).put("count", count).put("fresh", fresh);
  }

  @Test
  public void freshUpdatesRules() throws Exception {
    marks.edit().putInt("down", 10).apply();
    JSONArray items = new JSONArray()
        .put(item("down", 7, 2))
        .put(item("stale", 5, 0))
        .put(item("", 5, 1))
        .put(item("k".repeat(201), 5, 1))
        .put(item("clip", 1, 1).put("title", "a\u0007b" + "y".repeat(150)));
    for (int i = 0; i < 25; i++) items.put(item("n" + i, 1, 1));
    List<UpdatesJob.Update> out =
        UpdatesJob.freshUpdates(new JSONObject().put("items", items).toString(), marks);

    assertEquals(20, out.size());
    assertEquals(7, marks.getInt("down", 0));
    assertEquals("clip", out.get(0).key);
    assertEquals("a b" + "y".repeat(116) + "…", out.get(0).title);
    assertEquals("n18", out.get(19).key);
    assertEquals(1, UpdatesJob.freshUpdates(
        new JSONObject().put("items", new JSONArray().put(item("down", 8, 1))).toString(), marks).size());
    assertTrue(UpdatesJob.freshUpdates("{\"items\": 3}", marks).isEmpty());
    assertEquals("/app/title/shiki%3Ax", UpdatesJob.linkFor("shiki", "x1", "shiki:x", 3));
  }

  @Test
  public void scheduleOffCancelsOnKeepsPending() {
    JobScheduler js = app.getSystemService(JobScheduler.class);
    assertTrue(UpdatesJob.schedule(app, true));
    JobInfo pending = js.getPendingJob(UpdatesJob.JOB_ID);
    assertTrue(UpdatesJob.schedule(app, true));
    assertSame(pending, js.getPendingJob(UpdatesJob.JOB_ID));
    assertTrue(UpdatesJob.schedule(app, false));
    assertNull(js.getPendingJob(UpdatesJob.JOB_ID));
  }
}
