/*
 * Hosts a WebView that shows pages from a bundled asset archive. It opens either the page named by
 * an intent extra or a default URL from resources, and restores saved WebView state when recreated
 * without an extra. WebClient decides for each navigation whether the WebView loads the URL or
 * hands it to another app: app URIs, tel, sms, mailto, geo, market and vnd.youtube links all go
 * out as intents. It remembers the last handled URL so a blank page can replay it, and the current
 * URL so refresh and the error dialog's Retry can reload it. ChromeClient keeps a geolocation
 * prompt's callback and origin in fields until onRequestPermissionsResult answers it. The
 * lifecycle methods pause and resume the WebView and start and stop cookie syncing.
 */
package com.mivorio.dev625086.app601991;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Htmlarchive_1588494039_c7596ab3aa extends MivorioActivity {
    /**
     * Starts false. While it is false, onCreate leaves WebView geolocation off and ChromeClient
     * denies every location prompt.
     */
    private boolean geolocationEnabled = false;
    int lastRequestCode = -1;
    /**
     * Fine and coarse location are always requested together with request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Last URL whose load started, skipping about:blank. Refresh and Retry reload it, and
     * showNoConnectionDialog compares failing URLs against it.
     */
    private String currentUrl;
    private boolean externalLinksEnabled = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can show the
     * refresh item as busy.
     */
    private boolean isLoading = false;
    /**
     * Set in onResume and cleared in onPause; error dialogs are only shown while it is true.
     */
    private boolean isResumed;
    /**
     * The WebView's geolocation callback and origin are kept here while the asynchronous
     * permission request runs, and both are cleared once it is answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private int pendingStatus = -1;
    /**
     * Null until onCreateOptionsMenu runs, so every use of it is null-checked.
     */
    MenuItem refreshItem;
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    WebView webView;
    /**
     * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * Hands a download to another app as a VIEW intent with the URL and MIME type. If no activity
     * accepts that pair, it falls back to IntentLauncher.openUrl with the URL alone.
     */
    class DownloadHandler implements DownloadListener {
        DownloadHandler() {
        }

        @Override
        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            final Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
                Htmlarchive_1588494039_c7596ab3aa.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                IntentLauncher.openUrl(Htmlarchive_1588494039_c7596ab3aa.this.webView.getContext(), url);
            }
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator, and onPageFinished collapses
     * it. Before the menu exists this does nothing, which is why onCreateOptionsMenu calls it
     * again when a load is already running.
     */
    protected final void invalidateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Accepts a URL only if its path starts with the archive's asset prefix and no slash- or
     * backslash-separated segment is "..", after trimming. For example
     * "/android_asset/Htmlarchive_1588494039_c7596ab3aa/index.html" passes, while
     * ".../Htmlarchive_1588494039_c7596ab3aa/a/../../x.html" fails on its ".." segments. A null
     * path also fails.
     */
    private static boolean isArchivePath(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith("/android_asset/Htmlarchive_1588494039_c7596ab3aa")) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing method, an access failure or an exception thrown inside the call is swallowed, so
     * the lifecycle callback carries on. It does nothing once webView has been nulled, for example
     * after onRenderProcessGone.
     */
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Htmlarchive_1588494039_c7596ab3aa_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Htmlarchive_1588494039_c7596ab3aa_activity_title);

        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, requires
        // this createInstance call to have happened first.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the very first navigation already
        // passes through WebClient and ChromeClient.
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Builds the database directory under the app's own data folder from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, hence
        // the version gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadHandler());

        String action = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, and the next check treats null
            // the same as an empty string.
            action = intent.getStringExtra("com.mivorio.dev625086.app601991.NAVIGATION_PAGE");
        }
        // Without a page extra, saved WebView state wins over the default URL, so recreation keeps
        // the page the user was on. A fresh start loads the default.
        if (action == null || action.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Htmlarchive_1588494039_c7596ab3aa_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Htmlarchive_1588494039_c7596ab3aa" + action;
            if (isArchivePath(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Htmlarchive_1588494039_c7596ab3aa_webview_content));
            }
        }

        // The banner is loaded into contentAdLayout, which the webview_main layout has to provide.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is captured here because WebClient toggles its action view on later
        // page loads.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.isLoading) {
            invalidateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After a delayed ad load, the same banner setup as in onCreate is repeated.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history first and only falls through to the
        // activity when there is nothing to go back to.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh prefers currentUrl over reload(). After an error the WebView sits on
        // about:blank, which reload would only show again, and onPageStarted never records
        // about:blank into currentUrl.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused first, then cookie syncing stops. Clearing isResumed keeps error
        // dialogs from opening while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the code ChromeClient uses, is handled here, and only while a
        // callback and origin are pending. Everything else goes to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allowGeo = false;
        // Location is allowed only if the result array is non-empty and every entry is 0,
        // PERMISSION_GRANTED. For example {0, -1} denies, and an empty array from an interrupted
        // request also denies.
        if (grantResults.length > 0) {
            allowGeo = true;
            for (int i : grantResults) {
                if (i != 0) {
                    allowGeo = false;
                    break;
                }
            }
        }
        // Passing false as the last argument means WebView does not retain the decision, so later
        // prompts ask again.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowGeo, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView is resumed, cookie syncing restarts, and isResumed allows
        // dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Writes the WebView history into the bundle that onCreate hands to restoreState when
            // no page extra is given.
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout supplies webView1 and contentAdLayout, and onCreate looks up both by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared static ParentChecker.
        return helper.isReachable(this, "material");
    }

    /**
     * Retry reads currentUrl when clicked, not when the dialog was built, and does nothing if it
     * is null.
     */
    class RetryClickListener implements DialogInterface.OnClickListener {
        final WebView view;

        RetryClickListener(WebView webView) {
            this.view = webView;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (Htmlarchive_1588494039_c7596ab3aa.this.currentUrl != null) {
                this.view.loadUrl(Htmlarchive_1588494039_c7596ab3aa.this.currentUrl);
            }
        }
    }

    /**
     * Cancel only closes the dialog, so the WebView stays on the blank page the error handler
     * loaded.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        CancelClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    final class WebClient extends WebViewClient {
        /**
         * Starts empty and is updated on most handled navigations. When the WebView is sent to
         * about:blank, this URL is replayed.
         */
        String lastLoadedUrl;

        /**
         * Reacts only when the failing URL is the page currently being shown, so errors from other
         * URLs leave the page alone. It swaps in about:blank to hide the error page while
         * currentUrl keeps the failed URL for Retry. The dialog appears only while the activity is
         * resumed and not finishing.
         */
        private void showNoConnectionDialog(WebView view, String url) {
            if (Htmlarchive_1588494039_c7596ab3aa.this.currentUrl != null && Htmlarchive_1588494039_c7596ab3aa.this.currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (Htmlarchive_1588494039_c7596ab3aa.this.isResumed && !Htmlarchive_1588494039_c7596ab3aa.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1588494039_c7596ab3aa.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new RetryClickListener(view));
                    builder.setNegativeButton("Cancel", new CancelClickListener());
                    builder.create().show();
                }
            }
        }

        private WebClient() {
            this.lastLoadedUrl = "";
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state started in onPageStarted and stops the refresh indicator.
            Htmlarchive_1588494039_c7596ab3aa.this.isLoading = false;
            if (Htmlarchive_1588494039_c7596ab3aa.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Htmlarchive_1588494039_c7596ab3aa.this.refreshItem);
            }
            // Cookies are flushed after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history once the blank error page finishes leaves canGoBack false, so
                // the back key in onKeyDown falls through to the activity instead of stepping
                // through the failed page.
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl still holds the failed page after
            // showNoConnectionDialog swaps in the blank page.
            if (!url.equals("about:blank")) {
                Htmlarchive_1588494039_c7596ab3aa.this.currentUrl = url;
            }
            Htmlarchive_1588494039_c7596ab3aa.this.isLoading = true;
            Htmlarchive_1588494039_c7596ab3aa.this.invalidateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel into showNoConnectionDialog with the failing URL.
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request-based callback can also report resource URLs; the currentUrl comparison
            // inside the dialog helper filters those out.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the WebView and nulls the field. Methods that check webView for null then
            // do nothing, and returning true tells the system the app has handled the loss of the
            // renderer.
            if (Htmlarchive_1588494039_c7596ab3aa.this.webView != null) {
                Htmlarchive_1588494039_c7596ab3aa.this.webView.destroy();
                Htmlarchive_1588494039_c7596ab3aa.this.webView = null;
            }
            return true;
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads end in handleUrl, so scheme routing lives in one place.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // A null or empty URL is consumed without loading anything, and is still recorded as
            // the last URL.
            if (urlStr == null || urlStr.equals("")) {
                this.lastLoadedUrl = urlStr;
                return true;
            }
            return handleUrl(view, Uri.parse(urlStr));
        }

        /**
         * Returns true when the WebView must not load the URI itself. Order matters: app URIs come
         * first, then tel, sms or smsto (only when external links are off), mailto, geo, market
         * and vnd.youtube. After those come the external-link policy, the webkit asset page, and
         * finally the about:blank replay.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();
            if (UrlUtils.isAppUri(uri)) {
                if (!IntentLauncher.openAppUri(Htmlarchive_1588494039_c7596ab3aa.this, uri)) {
                    Toast.makeText(Htmlarchive_1588494039_c7596ab3aa.this.getApplicationContext(), Htmlarchive_1588494039_c7596ab3aa.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                }
                // The URI is recorded even when no app could open it, so a later blank page can
                // replay it.
                this.lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is rewritten through UrlUtils and sent with the DIAL action, which
                // opens the dialer with the number but does not place the call.
                startIntentForUri("android.intent.action.DIAL", UrlUtils.convert(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // When external links are enabled, sms and smsto skip this branch and reach the
                // external-link handling below.
                if (!Htmlarchive_1588494039_c7596ab3aa.this.externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    openUriWithIntent(UrlUtils.convert(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    startIntentForUri("android.intent.action.VIEW", UrlUtils.convert(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    startIntentForUri("android.intent.action.VIEW", UrlUtils.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    startIntentForUri("android.intent.action.VIEW", UrlUtils.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    startIntentForUri("android.intent.action.VIEW", UrlUtils.convert(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // With external links enabled, web URLs stay in the WebView. Any other URI is
                // converted by UrlUtils.toExternal and opened in another app, and the navigation
                // is consumed even if no app is found.
                if (Htmlarchive_1588494039_c7596ab3aa.this.externalLinksEnabled) {
                    String str = null;
                    Uri redirectedUri = null;
                    try {
                        if (UrlUtils.isWebUrl(uri)) {
                            this.lastLoadedUrl = urlStr;
                            return false;
                        }
                        redirectedUri = UrlUtils.toExternal(uri);
                        str = redirectedUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), str);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Htmlarchive_1588494039_c7596ab3aa.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastLoadedUrl = str;
                        return true;
                    } catch (Exception e2) {
                        if (UrlUtils.isWebUrl(uri)) {
                            Toast.makeText(Htmlarchive_1588494039_c7596ab3aa.this.getApplicationContext(), Htmlarchive_1588494039_c7596ab3aa.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.shortenForDisplay(UrlUtils.getDisplayUrl(uri))}), Toast.LENGTH_SHORT).show();
                            this.lastLoadedUrl = urlStr;
                            return true;
                        } else if (redirectedUri != null) {
                            Toast.makeText(Htmlarchive_1588494039_c7596ab3aa.this.getApplicationContext(), Htmlarchive_1588494039_c7596ab3aa.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(redirectedUri)}), Toast.LENGTH_SHORT).show();
                            this.lastLoadedUrl = str;
                            return true;
                        } else {
                            Toast.makeText(Htmlarchive_1588494039_c7596ab3aa.this.getApplicationContext(), Htmlarchive_1588494039_c7596ab3aa.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                            this.lastLoadedUrl = urlStr;
                            return true;
                        }
                    }
                } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                    return false;
                } else {
                    // A blank page replays the last handled URL
                    if ("about:blank".equalsIgnoreCase(urlStr)) {
                        // If the last URL used one of the schemes listed below, it goes back
                        // through handleUrl to fire its intent again. Any other URL is loaded
                        // straight into the WebView.
                        uri = Uri.parse(this.lastLoadedUrl);
                        boolean knownScheme = false;
                        if (uri != null) {
                            knownScheme = true;
                            String scheme2 = uri.getScheme();
                            if (!("mivorio".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2))) {
                                knownScheme = false;
                            }
                        }
                        if (knownScheme) {
                            handleUrl(view, uri);
                        } else {
                            view.loadUrl(this.lastLoadedUrl);
                        }
                        // The blank page itself is never loaded by this path.
                        return true;
                    }
                    // Ordinary URLs are recorded and left to the WebView.
                    this.lastLoadedUrl = urlStr;
                    return false;
                }
            }
        }

        /**
         * Records the URI before trying, so a failed launch still counts as the last URL. An
         * errorString of 0 suppresses the toast, and the returned success flag is ignored by every
         * caller shown.
         */
        private boolean startIntentForUri(String action, Uri uri, int errorString) {
            this.lastLoadedUrl = uri.toString();
            try {
                Htmlarchive_1588494039_c7596ab3aa.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorString != 0) {
                    Toast.makeText(Htmlarchive_1588494039_c7596ab3aa.this.getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * The intent is built by IntentLauncher.createIntent from the URI and its scheme. A failed
         * launch shows a generic toast.
         */
        private boolean openUriWithIntent(Uri uri, String scheme) {
            this.lastLoadedUrl = uri.toString();
            try {
                Htmlarchive_1588494039_c7596ab3aa.this.startActivity(IntentLauncher.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Htmlarchive_1588494039_c7596ab3aa.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, which lets the WebView fetch every request normally.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Htmlarchive_1588494039_c7596ab3aa.this.geolocationEnabled) {
                // If both location permissions are already granted (0 means granted), the origin
                // is allowed at once without retaining the decision.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1588494039_c7596ab3aa.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1588494039_c7596ab3aa.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before asking, because the answer arrives later in
                // onRequestPermissionsResult or in the dialog listeners below.
                Htmlarchive_1588494039_c7596ab3aa.this.pendingGeoCallback = callback;
                Htmlarchive_1588494039_c7596ab3aa.this.pendingGeoOrigin = origin;
                // When the system says a rationale is due, a dialog explains the request first. OK
                // starts the permission request, while Cancel or dismissing the dialog denies the
                // origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1588494039_c7596ab3aa.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1588494039_c7596ab3aa.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String title = Htmlarchive_1588494039_c7596ab3aa.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dlgResultListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // -2 is the negative button and -1 the positive button of the dialog.
                            switch (which) {
                                case -2:
                                    Htmlarchive_1588494039_c7596ab3aa.this.pendingGeoCallback.invoke(Htmlarchive_1588494039_c7596ab3aa.this.pendingGeoOrigin, false, false);
                                    return;
                                case -1:
                                    ActivityCompat.requestPermissions(Htmlarchive_1588494039_c7596ab3aa.this, Htmlarchive_1588494039_c7596ab3aa.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1588494039_c7596ab3aa.this).setMessage(title).setPositiveButton(android.R.string.ok, dlgResultListener).setNegativeButton(android.R.string.cancel, dlgResultListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Backing out of the dialog is treated the same as Cancel: the origin
                            // is denied.
                            Htmlarchive_1588494039_c7596ab3aa.this.pendingGeoCallback.invoke(Htmlarchive_1588494039_c7596ab3aa.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // With no rationale to show, the permission request starts directly with the
                // shared code 1.
                ActivityCompat.requestPermissions(Htmlarchive_1588494039_c7596ab3aa.this, locationPermissions, 1);
                return;
            }
            // With geolocation disabled, every origin is denied without asking.
            callback.invoke(origin, false, false);
        }
    }
}
