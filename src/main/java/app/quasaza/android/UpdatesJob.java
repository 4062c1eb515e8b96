/*
 * Hourly background job that asks the site which tracked titles gained episodes or chapters and
 * posts a notification for each new one. schedule builds the periodic JobInfo through job; the
 * system then calls onStartJob, which runs check on a worker thread. check needs notification
 * permission and a signed-in cookie taken from the WebView. It fetches the JSON and passes it to
 * freshUpdates, which compares counts against per-key marks in SharedPreferences. show posts the
 * notifications, and only then does check store the new counts as marks.
 */
package app.quasaza.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background check for new episodes and chapters of titles in «Смотрю» and «Буду».
 * /v1/me/updates returns the counts; the app only diffs them against what it
 * already notified about.
 */
public class UpdatesJob extends JobService {

    /**
     * Also used as the notification id of the group summary in show, so each run's summary
     * replaces the previous one.
     */
    static final int JOB_ID = 7301;
    static final String CHANNEL = "updates";
    /**
     * Preferences file holding one int per update key: the count last notified, or last seen after
     * a drop.
     */
    private static final String PREFS = "quasaza-updates";
    private static final String GROUP = "quasaza-updates";

    /**
     * Volatile because onStopJob, called on the main thread, reads the thread that onStartJob
     * started.
     */
    private volatile Thread worker;

    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, where network I/O is not allowed, so the check runs
        // on its own thread.
        worker = new Thread(() -> {
            try {
                // Ordinary exceptions end the run with no record; any other Throwable, such as an
                // Error, is logged through CrashLog.
                check(getApplicationContext());
            } catch (Exception e) {
            } catch (Throwable t) {
                CrashLog.note(getApplicationContext(), "UPDATES_JOB", t);
            }
            try {
                // false asks for no retry of this run; the periodic schedule continues unchanged.
                jobFinished(params, false);
            } catch (Throwable t) {
            }
        }, "quasaza-updates");
        worker.start();
        // true tells the scheduler the work goes on asynchronously until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Thread w = worker;
        if (w != null) w.interrupt();
        // true asks JobScheduler to run the job again later, after the worker is interrupted.
        return true; // reschedule
    }

    static boolean schedule(Context ctx, boolean on) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js == null) return false;
            if (!on) {
                js.cancel(JOB_ID);
                return true;
            }
            // Scheduling the same id again would replace the pending job, so an existing one is
            // left as it is.
            if (js.getPendingJob(JOB_ID) != null) return true; // once is enough
            try {
                return js.schedule(job(ctx, true)) == JobScheduler.RESULT_SUCCESS;
            } catch (RuntimeException persistDenied) {
                return js.schedule(job(ctx, false)) == JobScheduler.RESULT_SUCCESS;
            }
        } catch (Throwable t) {
            CrashLog.note(ctx, "UPDATES_SCHEDULE", t);
            return false;
        }
    }

    static JobInfo job(Context ctx, boolean persisted) {
        return new JobInfo.Builder(JOB_ID, new ComponentName(ctx, UpdatesJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(60 * 60 * 1000L, 15 * 60 * 1000L)
                .setPersisted(persisted)
                .build();
    }

    // ===== worker =====

    static boolean permitted(Context ctx) {
        // On Android 13 and later, posting needs the runtime permission; on every version the user
        // can also turn off all of the app's notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.areNotificationsEnabled();
    }

    static void check(Context ctx) throws Exception {
        if (!permitted(ctx)) return;

        String cookies = CookieManager.getInstance().getCookie(BuildConfig.QUASAZA_SITE_URL);
        // The session cookie is shared with the WebView's CookieManager, so the job sees the same
        // login as the in-app site.
        if (cookies == null || !cookies.contains("quasaza_user=")) return; // signed out

        HttpURLConnection conn = (HttpURLConnection) new URL(
                BuildConfig.QUASAZA_SITE_URL + "/v1/me/updates").openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(20_000);
        // A redirect, for example to a login page, then shows up as a non-200 code and ends the
        // run.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Cookie", cookies);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "Quasaza/" + BuildConfig.VERSION_NAME + " (updates)");
        try {
            if (conn.getResponseCode() != 200) return;
            // Caps the body at 512 KiB; a larger response throws and the run ends without
            // notifying.
            String json = read(conn.getInputStream(), 512 * 1024);
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            List<Update> fresh = freshUpdates(json, prefs);
            if (fresh.isEmpty()) return;
            show(ctx, fresh);

            SharedPreferences.Editor ed = prefs.edit(); // after notifying ⇒ crash = re-notify, not lose
            // Only keys that were notified get their marks updated; a skipped item keeps its old
            // mark.
            for (Update u : fresh) ed.putInt(u.key, u.count);
            ed.apply();
        } finally {
            conn.disconnect();
        }
    }

    /** Reads the whole stream as UTF-8, failing once it grows past {@code max} bytes. */
    private static String read(InputStream in, int max) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // read returns -1 at end of stream; it returns 0 only for an empty buffer, which chunk
            // never is.
            while ((n = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
                // The size is checked after each write, so the buffer can briefly hold up to max
                // plus one chunk before it throws.
                if (buffer.size() > max) {
                    throw new IllegalStateException("UPDATES_TOO_LARGE");
                }
            }
            return buffer.toString("UTF-8");
        }
    }

    /** Diff the server's counts against the per-key last-notified marks. */
    static List<Update> freshUpdates(String json, SharedPreferences prefs) throws Exception {
        List<Update> out = new ArrayList<>();
        JSONArray items = new JSONObject(json).optJSONArray("items");
        if (items == null) return out;
        // At most 20 updates are collected per run; items after that keep their marks and are
        // checked again on the next run.
        for (int i = 0; i < items.length() && out.size() < 20; i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String key = it.optString("key", "");
            int count = it.optInt("count", 0);
            int fresh = it.optInt("fresh", 0);
            // Skips items with no key or a key over 200 characters, because the key is used as a
            // preference name and a hash id.
            if (key.isEmpty() || key.length() > 200) continue;
            // A key never seen before counts as 0, so a first response with count 3 and fresh 1
            // produces a notification.
            int last = prefs.getInt(key, 0);
            if (count < last) { // count went down: re-baseline
                // Written at once, so the lower baseline is kept even if nothing is notified in
                // this run.
                prefs.edit().putInt(key, count).apply();
                last = count;
            }
            // Both must hold: with last 5, count 5 is skipped, while count 6 with fresh 1
            // notifies.
            if (fresh <= 0 || count <= last) continue;
            out.add(new Update(
                    key,
                    clip(it.optString("title", "Ёруми"), 120),
                    clip(it.optString("label", ""), 120),
                    linkFor(it.optString("source", ""), it.optString("id", ""), key, count),
                    count,
                    fresh));
        }
        return out;
    }

    /** Tapping opens the title, on the new episode's player for shiki anime. */
    static String linkFor(String source, String id, String key, int count) {
        try {
            // For example, source shiki, id 123 and count 7 give /app/anime/123?ep=7#player. A
            // non-numeric id, or one over nine digits, falls back to the encoded key.
            if ("shiki".equals(source) && id.matches("\\d{1,9}")) {
                return "/app/anime/" + id + "?ep=" + count + "#player";
            }
            return "/app/title/" + URLEncoder.encode(key, "UTF-8");
        } catch (Exception e) {
            // If encoding fails, the tap opens the library instead of dropping the notification.
            return "/app/library";
        }
    }

    /** Notification text is data, not HTML — strip control chars and bound the length. */
    private static String clip(String s, int max) {
        if (s == null) s = "";
        s = s.replaceAll("\\p{Cntrl}", " ").trim();
        // With max 120, a 130-character title keeps 119 characters plus the ellipsis, 120 in
        // total.
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    // ===== notifications =====

    static void ensureChannel(Context ctx) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Returns early when the channel already exists, so the settings the user changed on
            // it are left alone.
            if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Новые серии и главы",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Тайтлы из «Смотрю» и «Буду»: вышла серия или глава");
            nm.createNotificationChannel(ch);
        } catch (Throwable t) {
            CrashLog.note(ctx, "UPDATES_CHANNEL", t);
        }
    }

    private static void show(Context ctx, List<Update> updates) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        ensureChannel(ctx);
        for (Update u : updates) {
            Intent open = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(BuildConfig.QUASAZA_SITE_URL + u.link),
                    ctx, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The key's hash is the request code, so each title gets its own PendingIntent instead
            // of reusing one with an older link.
            PendingIntent pi = PendingIntent.getActivity(ctx, u.key.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // For example, label "Серия 7" with fresh 2 gives "Серия 7 · новых: 2"; with fresh 1
            // the label is shown alone.
            String text = u.fresh > 1 ? u.label + " · новых: " + u.fresh : u.label;
            Notification n = new Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_quasaza)
                    .setColor(0xFFA855F7)
                    .setContentTitle(u.title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setGroup(GROUP)
                    .build();
            // Same id per key, so a later update for the same title replaces its earlier
            // notification.
            nm.notify(u.key.hashCode(), n);
        }
        // A summary is posted only with two or more updates; it lists each title and opens the
        // library sorted by freshness.
        if (updates.size() > 1) { // group summary
            Intent open = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(BuildConfig.QUASAZA_SITE_URL + "/app/library?sort=fresh"),
                    ctx, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Notification.InboxStyle style = new Notification.InboxStyle();
            for (Update u : updates) style.addLine(u.title + " — " + u.label);
            Notification s = new Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_quasaza)
                    .setColor(0xFFA855F7)
                    .setContentTitle("Новое в Ёруми: " + updates.size())
                    .setStyle(style)
                    .setGroup(GROUP)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(ctx, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            nm.notify(JOB_ID, s);
        }
    }

    /**
     * One entry to notify: key names the title and its preference mark, count is the total stored
     * as the new mark after notifying, and fresh is how many are new.
     */
    static final class Update {
        final String key, title, label, link;
        final int count, fresh;

        Update(String key, String title, String label, String link, int count, int fresh) {
            this.key = key;
            this.title = title;
            this.label = label;
            this.link = link;
            this.count = count;
            this.fresh = fresh;
        }
    }
}
