package app.quasaza.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's start: a WebView around the site, plus the crash log and the hourly updates job.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLog.install(this);
        UpdatesJob.ensureChannel(this);
        UpdatesJob.schedule(this, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Network I/O stays off the main thread; the record is sent once the user is signed in.
        new Thread(() -> CrashLog.report(getApplicationContext()), "quasaza-crash-report").start();

        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Keeps the site's pages and its sign-in inside the app.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        // A tapped notification arrives as ACTION_VIEW with the title's URL as its data.
        String url = getIntent().getDataString();
        web.loadUrl(url != null ? url : BuildConfig.QUASAZA_SITE_URL);
    }
}
