/*
 * Starts the app the way a home-screen launcher would, so tests exercise the real entry screen
 * rather than a class they name themselves. launch resolves that screen from the manifest and runs
 * it through Robolectric's lifecycle. webView then digs the page view out of the resulting layout,
 * and MainActivityTest reuses both.
 */
package xyz.ht993838;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (mvn -q test -Dtest=Launch): opens the app from its launcher entry under Robolectric,
 * which stands in for the phone, and prints the app's label and the URL that its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Returns null when no activity is declared as a launcher entry, and the next line then
        // fails with a NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, resume and visible, so the first page load has already
        // been issued when get() returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static WebView webView(Activity activity) {
        // Relies on the WebView being the first direct child of the content frame; any wrapper
        // layout makes this cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity activity = launch();
        System.out.println(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()));
        System.out.println(shadowOf(webView(activity)).getLastLoadedUrl());
    }
}
