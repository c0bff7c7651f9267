/*
 * Checks MainActivity's page behaviour through the objects it installs on its WebView: the page
 * client, the chrome client, the back dispatcher and the script bridge. Each test calls those
 * objects directly and reads results from Robolectric shadows, which record loaded URLs, evaluated
 * script, started intents and goBack calls. No real browser engine runs.
 */
package xyz.ht993838;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    /**
     * Runs before every test, so fullscreen state, started intents and loads never carry over
     * between tests.
     */
    @Before
    public void launch() throws ClassNotFoundException {
        activity = (MainActivity) Launch.launch();
        webView = Launch.webView(activity);
    }

    @Test
    public void launchLoadsTheLoginPageWithScriptsStorageAndFilesOnButLocalPagesConfined() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getAllowContentAccess());
        // Local files may load, but a file page may not read other files or other origins.
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals("https://app-host.example/login", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void knownLinksStayAndOthersGoToAnOutsideApp() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Mixed-case host and scheme variants show that the match ignores case; a result of false
        // means the WebView loads the link itself.
        for (String url : new String[] {"file:///android_asset/site/index.html",
                "https://App-Host.example/movies", "https://plisio.net/invoice", "HTTPS://APP.PLISIO.NET/pay"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }
        // Kept links must not also open an outside app.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The plain-http app host, an unlisted subdomain of an allowed host, a foreign host and a
        // custom scheme are all handed off.
        for (String url : new String[] {"http://app-host.example/login", "https://pay.plisio.net/",
                "https://example.com/", "tg://resolve?domain=x"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // hand-off.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }

        // With this check on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. The asserts show the link is still claimed, nothing is
        // started and the activity stays open.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishedPagesAreTaggedWithTheDeviceId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app-host.example/home");
        // The id is inserted in single quotes, followed by the app flag, in a single script
        // evaluated after each finished page.
        assertEquals("window.ANDROID_DEVICE_ID = '5e1f00d';window.IS_HUANGTAO_APP = true;",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void fullscreenVideoCoversTheWindowInLandscapeOneAtATime() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        // Counts calls to each video's hide callback.
        int[] hidden = new int[2];
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, webView.getVisibility());

        View second = new View(activity);
        // A second video shown while one is active is refused: it is never attached, and its
        // callback fires at once.
        chrome.onShowCustomView(second, () -> hidden[1]++);
        assertNull(second.getParent());
        assertEquals(1, hidden[1]);

        // Hiding detaches the first video, calls its callback exactly once, restores portrait and
        // shows the WebView again.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backLeavesFullscreenThenStepsBackThenCloses() {
        View video = new View(activity);
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> { });
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onBackPressedLeavesFullscreenBeforeClosing() {
        View video = new View(activity);
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> { });
        // The direct onBackPressed path follows the same order, and with no history it closes on
        // the second press.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeCalledFromAPageThreadOpensTheBundledPages() throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("HuangTaoApp");
        String[][] jobs = {{"openVipMovies", "site/index.html"}, {"openFreeTrial", "free/index.html"}};
        for (String[] job : jobs) {
            // getMethod finds only public methods that take no arguments.
            Method method = bridge.getClass().getMethod(job[0]);
            // Each bridge method is called from a fresh thread, as page script would call it. The
            // load is posted to the main looper, so idle() must run it before the URL is checked.
            FutureTask<Object> call = new FutureTask<>(() -> method.invoke(bridge));
            new Thread(call).start();
            // get waits for the call and rethrows any failure inside it as an ExecutionException.
            call.get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("file:///android_asset/" + job[1], shadowOf(webView).getLastLoadedUrl());
            // Opening the asset fails with an IOException unless the page is packaged with the
            // app.
            activity.getAssets().open(job[1]).close();
        }
    }
}
