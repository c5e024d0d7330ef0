/*
 * Hosts one WebView screen and routes its links, downloads and location prompts. onCreate
 * configures the view's JavaScript, storage, zoom and cookie settings, installs a navigation
 * client, a chrome client and a download listener, then loads an asset page named by the launching
 * intent, the saved history, or a URL string resource. The navigation client sends tel, mailto,
 * geo, market and vnd.youtube links to other apps through intents and loads other links in the
 * same view, remembering the last URL. Page start and finish flip the loading flag and the refresh
 * spinner that onCreateOptionsMenu wires up. A geolocation prompt is parked in pendingCallback and
 * pendingOrigin until the permission result with request code 1 arrives in
 * onRequestPermissionsResult.
 */
package com.ElraVia.RobertBarron;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook63299 extends AndromoActivity {
    /**
     * -1 means the colour has not been set yet, so onCreate fetches it from NavigationHelper only
     * on the first pass.
     */
    int windowColor = -1;

    private int pendingState = -1;
    /**
     * When true, shouldOverrideUrlLoading sends non-asset links to the external browser instead of
     * loading them in this view.
     */
    private boolean openExternally = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu created during a load still shows
     * the spinner.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and whether location prompts can be granted;
     * when false, every origin is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held while a rationale dialog or a permission request is outstanding;
     * onRequestPermissionsResult answers only when both this and pendingOrigin are non-null, then
     * clears both.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use first checks for null.
     */
    MenuItem refreshItem;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.windowColor == -1) {
            this.windowColor = NavigationHelper.getWindowColor(this);
        }
        setToolbarTitle(R.string.Facebook63299_activity_title);
        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new NavigationClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package a.b it becomes
        // /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, compatibility mode lets a secure page load some insecure
            // subresources instead of blocking them all.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The download URL and its MIME type go to any app that can view them; if no app
                // matches, the URL opens through UrlHelper.openInBrowser instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Facebook63299.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    UrlHelper.openInBrowser(Facebook63299.this.webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.ElraVia.RobertBarron.NAVIGATION_PAGE");
        }
        if (page == null || page.equals("") || !isAssetPagePath(page)) {
            if (savedInstanceState != null) {
                // Saved history is restored only when no valid asset page was requested; an
                // explicit page always wins.
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Facebook63299_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Facebook63299" + page);
        }
        // Fills the content ad layout of the inflated webview_main layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    // A page path must not step out of the activity's asset folder.
    private static boolean isAssetPagePath(String page) {
        // Percent-escapes are decoded and backslashes turned into slashes before splitting, so
        // "%2E%2E/x" and "..\x" both become "../x" and are rejected, and trim catches a segment
        // such as " .. ".
        String decoded = Uri.decode(page).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook63299_activity_title);
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" style key.
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return "material".equals("material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return "compact".equals("material");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's own history first; the base class handles the key only when
        // there is no page to go back to, or for any other key.
        if ((keyCode != KeyEvent.KEYCODE_BACK) || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected final void showRefreshIndicator() {
        // Swaps the refresh button for an indeterminate progress view while a page loads;
        // onPageFinished removes it by setting the action view to null.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after a load has already started, so the spinner is restored
        // from the loading flag here.
        if (this.loading) {
            showRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Reload is skipped, but the click still counts as handled, if the view does
                    // not exist yet.
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onResume() {
        super.onResume();
        // Resumes the WebView and restarts the periodic cookie sync; onPause mirrors both steps in
        // reverse.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    // Calls a no-argument WebView method by name through reflection, ignoring failures.
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds public methods only, inherited ones included, and the call
                // passes no arguments.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the request that ChromeClient makes for fine location.
            case 1:
                // With nothing pending, the result is not ours to answer, so the base class gets
                // it.
                if (this.pendingCallback == null || this.pendingOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }
                // Location is granted only when the first result is PERMISSION_GRANTED; an empty
                // results array, as from a cancelled request, counts as denied. The final false
                // means the decision is not remembered for later prompts.
                this.pendingCallback.invoke(this.pendingOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
                this.pendingCallback = null;
                this.pendingOrigin = null;
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The back and forward list goes into the same bundle that onCreate passes to
        // restoreState.
        this.webView.saveState(outState);
    }

    private final class NavigationClient extends WebViewClient {
        /**
         * Starts as "" and is updated after each navigation this client handles, except
         * about:blank.
         */
        String lastUrl;

        private NavigationClient() {
            this.lastUrl = "";
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onPageStarted(WebView view, String url, Bitmap icon) {
            Facebook63299.this.loading = true;
            Facebook63299.this.showRefreshIndicator();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            Facebook63299.this.loading = false;
            if (Facebook63299.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Facebook63299.this.refreshItem, null);
            }
            // Cookies are flushed after every finished page, so they are stored before a pause or
            // a crash.
            CookieSyncManager.getInstance().sync();
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri;
            String scheme = null;
            // A null or empty URL skips the scheme checks and goes straight to the branches below.
            if (!(url == null || url.equals(""))) {
                uri = Uri.parse(url);
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                // UrlHelper gets the first chance, but the navigation is consumed only when it
                // both recognises and handles the URL; otherwise scheme handling continues.
                if (UrlHelper.isHandledUrl(url) && UrlHelper.handleUrl(Facebook63299.this, url)) {
                    return true;
                }
                if (scheme != null) {
                    // tel opens the dialer without placing a call; if no dialer exists, a toast is
                    // shown and the link is still consumed, so the WebView never loads it.
                    if (scheme.equals("tel")) {
                        try {
                            startActivity(new Intent("android.intent.action.DIAL", Uri.parse(url)));
                            this.lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(Facebook63299.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                            this.lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            this.lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                            this.lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            this.lastUrl = url;
                            return true;
                        }
                    }
                }
            }
            if (Facebook63299.this.openExternally) {
                try {
                    // Asset URLs always stay in this view. Others go to the browser, and fall back
                    // to this view if no browser activity exists; the outer catch does the same
                    // for any other exception.
                    if (URLUtil.isAssetUrl(url)) {
                        view.loadUrl(url);
                        this.lastUrl = url;
                    } else {
                        try {
                            UrlHelper.openInBrowser(view.getContext(), url);
                            this.lastUrl = url;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
                            this.lastUrl = url;
                        }
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    this.lastUrl = url;
                    return true;
                }
            } else if (url.equals("file:///android_asset/webkit/")) {
                // Returning false lets the WebView load this one asset URL itself rather than
                // through loadUrl.
                return false;
            } else if (url.equals("about:blank")) {
                // Reload the last visited page instead of showing a blank page.
                view.loadUrl(this.lastUrl);
            } else {
                // Every remaining URL loads in this same view and becomes the page that
                // about:blank falls back to.
                view.loadUrl(url);
                this.lastUrl = url;
            }
            // True tells the WebView that this method has dealt with the navigation.
            return true;
        }
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes: geolocation off refuses the origin; permission already
            // held grants it; otherwise the callback is parked and either a rationale dialog or a
            // direct permission request follows.
            if (Facebook63299.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook63299.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Facebook63299.this.pendingCallback = callback;
                    Facebook63299.this.pendingOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook63299.this, "android.permission.ACCESS_FINE_LOCATION")) {
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The positive button asks the system for the permission. The
                                    // negative button refuses the origin.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook63299.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Facebook63299.this.pendingCallback.invoke(Facebook63299.this.pendingOrigin, false, false);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Facebook63299.this)
                                .setMessage(Facebook63299.this.getString(R.string.location_permission_request))
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        // Dismissing the dialog by back or an outside tap refuses
                                        // the origin, just as the cancel button does.
                                        Facebook63299.this.pendingCallback.invoke(Facebook63299.this.pendingOrigin, false, false);
                                    }
                                }).create().show();
                        return;
                    }
                    // Request code 1 sends the answer to onRequestPermissionsResult, which calls
                    // the parked callback.
                    ActivityCompat.requestPermissions(Facebook63299.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                    return;
                }
                callback.invoke(origin, true, false);
                return;
            }
            callback.invoke(origin, false, false);
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the page's estimate; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
    }
}
