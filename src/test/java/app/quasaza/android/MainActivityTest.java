/*
 * Launches MainActivity in Robolectric and checks what onCreate sets up: the URL loaded for
 * launcher and view intents, the pending updates job, its notification channel, the notification
 * permission request and the CrashLog handler.
 */
package app.quasaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  static String shownUrl(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // onCreate makes the WebView the content view, so it is the content frame's first child; its
    // shadow keeps the last URL given to loadUrl.
    return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
  }

  @Test
  public void launchShowsSiteAndStartsJobs() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

    assertEquals(BuildConfig.QUASAZA_SITE_URL, shownUrl(activity));
    // schedule(this, true) in onCreate leaves this job pending.
    JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(UpdatesJob.JOB_ID);
    assertTrue(job.isPeriodic() && job.isPersisted());
    assertNotNull(activity.getSystemService(NotificationManager.class)
        .getNotificationChannel(UpdatesJob.CHANNEL));
    // The request is made only on TIRAMISU and up, so this relies on the SDK level of the run.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // A name prefix lets the handler be CrashLog itself or a class nested in it.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
        .startsWith(CrashLog.class.getName()));
  }

  @Test
  public void viewIntentShowsItsUrl() {
    String url = BuildConfig.QUASAZA_SITE_URL + "/app/anime/5114?ep=12#player";
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // Query and fragment survive, since the intent's data string is loaded unchanged.
    assertEquals(url, shownUrl(Robolectric.buildActivity(MainActivity.class, view).setup().get()));
  }
}
