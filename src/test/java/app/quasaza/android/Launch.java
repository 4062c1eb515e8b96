/*
 * Drives the app end to end in Robolectric against the site stub: launch, sign in as the library's
 * first user, run the updates job once, print each posted notification, then tap the first and
 * print the page the reopened activity loads. Nothing is asserted; the printed lines are the
 * result.
 */
package app.quasaza.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import app.quasaza.site.SiteStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: runs the app in its host, Robolectric, against the site's stand-in, doing
 * the host's and the user's part and printing what the app shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void run() throws Exception {
    // Another library file can be given with -Dlibrary; the stub rereads it on each request.
    String library = System.getProperty("library", "stubs/library.json");
    SiteStub site = new SiteStub(library);
    try {
      Application app = RuntimeEnvironment.getApplication();
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      MainActivity start = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
      System.out.println("start page: " + MainActivityTest.shownUrl(start));

      // The user is the first key the library object yields, so the cookie names someone the stub
      // has titles for.
      String user = new JSONObject(new String(Files.readAllBytes(Paths.get(library)),
          StandardCharsets.UTF_8)).keys().next();
      CookieManager.getInstance().setCookie(BuildConfig.QUASAZA_SITE_URL, "quasaza_user=" + user);
      // Without this grant the job posts nothing, as UpdatesJobTest checks.
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      System.out.println("signed in as " + user + ", notifications allowed; running the updates job");
      UpdatesJobTest.runJob(app);

      List<Notification> posted =
          shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
      for (Notification n : posted) {
        String text = UpdatesJobTest.text(n, Notification.EXTRA_TEXT);
        System.out.println("notification: " + UpdatesJobTest.text(n, Notification.EXTRA_TITLE)
            + (text == null ? "" : " | " + text) + " -> " + UpdatesJobTest.link(n));
      }
      // With no notifications there is nothing to tap; finally still stops the stub.
      if (posted.isEmpty()) return;
      // Robolectric records the activity start from the PendingIntent instead of running it, so
      // the activity is rebuilt below from that recorded intent, whose data is the title's URL.
      posted.get(0).contentIntent.send();
      Intent tapped = shadowOf(app).getNextStartedActivity();
      Class<? extends Activity> target =
          Class.forName(tapped.getComponent().getClassName()).asSubclass(Activity.class);
      // The cast holds only while a notification opens MainActivity.
      MainActivity opened = (MainActivity) Robolectric.buildActivity(target, tapped).setup().get();
      System.out.println("tapped the first, it shows: " + MainActivityTest.shownUrl(opened));
    } finally {
      site.stop();
    }
  }
}
