/*
 * Shows one full-screen WebView that opens the login page over HTTPS. Navigation to file URLs and
 * a fixed set of HTTPS hosts stays inside the view; every other link is handed to an external app
 * through an ACTION_VIEW intent. Page scripts can switch to two bundled asset sites through a
 * JavaScript bridge, and every finished page receives the device's ANDROID_ID as a global.
 * Fullscreen video shares the customView and customViewCallback fields between the chrome client,
 * both back handlers and onHideCustomView, which must undo exactly what onShowCustomView did.
 */
package xyz.ht993838;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Fullscreen view supplied by the page; it is non-null exactly while fullscreen is showing,
     * and both back handlers test it to decide whether back leaves fullscreen.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Exposed to page scripts as window.HuangTaoApp. Bridge methods are called off the UI
        // thread, so each load is posted with runOnUiThread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void openVipMovies() {
                runOnUiThread(() -> webView.loadUrl("file:///android_asset/site/index.html"));
            }

            @JavascriptInterface
            public void openFreeTrial() {
                runOnUiThread(() -> webView.loadUrl("file:///android_asset/free/index.html"));
            }
        }, "HuangTaoApp");

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view at a time: a second request is declined at once by
                // telling its own callback that the view is hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // The WebView is hidden rather than removed, so the page keeps its state and
                // reappears on exit.
                webView.setVisibility(View.GONE);
                ((ViewGroup) getWindow().getDecorView()).addView(customView);
            }

            @Override
            public void onHideCustomView() {
                // This guard makes repeated hide calls harmless.
                if (customView == null) return;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ((ViewGroup) getWindow().getDecorView()).removeView(customView);
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                webView.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Known hosts stay in the WebView; anything else goes to an external app
                if (isInAppUrl(url)) {
                    // Returning false lets the WebView load the URL itself; returning true means
                    // the URL was handled here.
                    return false;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // A failure, such as no app handling the scheme, is swallowed and true is
                    // still returned, so the link simply does nothing.
                    view.getContext().startActivity(intent);
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every page load, so each page shown in the view gets both globals;
                // the id is placed between single quotes in the script.
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                view.evaluateJavascript(
                        "window.ANDROID_DEVICE_ID = '" + deviceId + "';" +
                                "window.IS_HUANGTAO_APP = true;",
                        null);
            }
        });

        webView.loadUrl("https://app-host.example/login");

        // Back steps out of fullscreen first, then through WebView history, and finishes the
        // activity only when neither applies.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (customView != null) {
                    onHideCustomView();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Same fullscreen check as the dispatcher callback; otherwise super passes the press on to
        // the dispatcher.
        if (customView != null) {
            onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    private static boolean isInAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return true;
        }
        if (!"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        return "app-host.example".equalsIgnoreCase(host)
                || "plisio.net".equalsIgnoreCase(host)
                || "app.plisio.net".equalsIgnoreCase(host);
    }

    /**
     * Reverses onShowCustomView in the same order as the chrome client's copy: switch to portrait,
     * detach the view, notify the callback once, then show the WebView again.
     */
    private void onHideCustomView() {
        if (customView == null) return;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((ViewGroup) getWindow().getDecorView()).removeView(customView);
        customView = null;

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        webView.setVisibility(View.VISIBLE);
    }
}
