/*
 * Shows one WebView screen that loads bundled HTML pages or a configured URL, sends non-web links
 * to other apps, and handles load errors, geolocation prompts and downloads. onCreate sets up the
 * WebView, installs PageViewClient and ChromeViewClient, and then picks the start page from an
 * intent extra, the saved state or a string resource. For each navigation, PageViewClient decides
 * whether to hand the URI to an outside intent or let the WebView load it. It records the result
 * in lastUrl so that a later about:blank can dispatch it again. The shared fields pageUrl, loading
 * and resumed link the client callbacks to the refresh menu item, the retry dialog and the
 * activity lifecycle. A geolocation request keeps its callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Htmlarchive_1588494038_8fb445bcd3 extends MivorioActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so both
     * places must use this same value.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Both location permissions are requested together, and the result check treats any denied
     * entry as a denial of the whole request.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION" };
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Ad status is read once per instance: -1 means not yet read, so onCreate queries
     * AdStatusProvider only in that case.
     */
    int adStatus = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    private int pendingIndex = -1;
    /**
     * When true, handleUrlLoad skips the separate sms branch and hands every non-web scheme that
     * it does not match earlier to an outside app.
     */
    private boolean useExternalHandling = false;
    /**
     * Set in onResume and cleared in onPause; showRetryDialog checks it so that no dialog opens
     * while the activity is not in the foreground.
     */
    private boolean resumed;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to restart the
     * refresh animation when the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and the prompt handler; while it is false,
     * every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Kept while a rationale dialog or a system permission request is open, and cleared only after
     * onRequestPermissionsResult has answered it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Last URL other than about:blank that started loading; refresh and Retry reload it, and
     * showRetryDialog ignores errors for any other URL.
     */
    private String pageUrl;

    final class PageViewClient extends WebViewClient {
        /**
         * Updated on every dispatch path, including failed launches; the about:blank branch
         * replays it.
         */
        String lastUrl = "";

        /**
         * Starts a plain intent with the given action and returns true. Any exception returns
         * false and shows the message, unless the resource id is 0. lastUrl is set before the
         * attempt, so it records failed launches too.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int missingAppMessageResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (missingAppMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), missingAppMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private void showRetryDialog(final WebView view, String url) {
            // Only errors for the main page URL lead to a retry; for example, a failed image whose
            // URL differs from pageUrl is ignored here.
            if (pageUrl == null || !pageUrl.equals(url)) {
                return;
            }
            // The failed page is replaced with about:blank. onPageStarted does not copy
            // about:blank into pageUrl, so Retry still knows the URL that failed.
            view.loadUrl("about:blank");
            // The blank page still loads, but the dialog is skipped when the activity is paused or
            // finishing.
            if (!resumed || isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(Htmlarchive_1588494038_8fb445bcd3.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    if (pageUrl != null) {
                        view.loadUrl(pageUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Returning true tells the WebView that the app handled the crash. The view is destroyed
         * and the field set to null, so the null checks in the lifecycle and menu code skip it
         * from then on.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        /**
         * Works like launchIntentOrToast, except that IntentLauncher.createIntent builds the
         * intent from the scheme, and any failure shows the generic no-app message.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            boolean success = false;
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), com.mivorio.dev625086.app601991.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return success;
            }
        }

        /**
         * Returns true when the app has consumed the navigation and false when the WebView should
         * load it. The checks run in this order: app URIs, tel, sms/smsto (only while external
         * handling is off), mailto, geo, market, vnd.youtube, the external-handling branch, the
         * asset webkit folder, about:blank, and then ordinary URLs.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlUtils.isAppUri(uri)) {
                // An app URI counts as consumed even when opening it fails; the toast shows its
                // display form.
                if (!IntentLauncher.openAppUri(Htmlarchive_1588494038_8fb445bcd3.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev625086.app601991.R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // A tel link becomes a DIAL intent, which opens the dialer with the number filled
                // in rather than placing the call.
                launchIntentOrToast("android.intent.action.DIAL", UrlUtils.convert(UrlUtils.toDialUri(uri), 5432), com.mivorio.dev625086.app601991.R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalIntent(UrlUtils.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentOrToast("android.intent.action.VIEW", UrlUtils.convert(uri, 5418), com.mivorio.dev625086.app601991.R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentOrToast("android.intent.action.VIEW", UrlUtils.convert(uri, 5418), com.mivorio.dev625086.app601991.R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentOrToast("android.intent.action.VIEW", UrlUtils.convert(uri, 5432), com.mivorio.dev625086.app601991.R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentOrToast("android.intent.action.VIEW", UrlUtils.convert(uri, 5383), com.mivorio.dev625086.app601991.R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandling) {
                String str = null;
                Uri uri2 = null;
                try {
                    // Even in external mode, web URLs still load inside the WebView; only other
                    // schemes are converted and handed off.
                    if (UrlUtils.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    uri2 = UrlUtils.toExternal(uri);
                    str = uri2.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), str);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), com.mivorio.dev625086.app601991.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = str;
                    return true;
                } catch (Exception e2) {
                    if (UrlUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.dev625086.app601991.R.string.failed_to_open_url, new Object[]{UrlUtils.shortenForDisplay(UrlUtils.getDisplayUrl(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (uri2 != null) {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.dev625086.app601991.R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(uri2)}), Toast.LENGTH_SHORT).show();
                        lastUrl = str;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.dev625086.app601991.R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(url)) {
                    // A blank page after an external link: re-dispatch that link, otherwise reload the last page
                    boolean isSpecialUrl = false;
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String scheme2 = lastUri.getScheme();
                        // These schemes go back through handleUrlLoad, so they are dispatched like
                        // a fresh link and not passed to loadUrl. For example, after a tel link
                        // the blank page opens the dialer again, and after an https page it
                        // reloads that page.
                        if ("mivorio".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2)) {
                            isSpecialUrl = true;
                        }
                    }
                    if (isSpecialUrl) {
                        handleUrlLoad(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Ordinary URLs are recorded and left to the WebView to load.
                lastUrl = url;
                return false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based overload; it hands the request URI to the same routing as the String
            // version.
            return handleUrlLoad(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL blocks the navigation, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoad(view, Uri.parse(url));
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error page does not overwrite the URL that refresh and
            // Retry load.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Syncs cookies after each page. CookieSyncManager.createInstance in onCreate must run
            // before this.
            CookieSyncManager.getInstance().sync();
            // Clears the back history when the blank error page finishes, so Back does not step
            // back onto the failed or blank pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Older overload; it handles errors the same way as the request-based one.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }
    }

    final class ChromeViewClient extends WebChromeClient {
        private ChromeViewClient() {
        }

        /**
         * Each time the database quota is exceeded, the new quota is twice the estimated size; for
         * example, an estimate of 5 MB sets a 10 MB quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Htmlarchive_1588494038_8fb445bcd3.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Htmlarchive_1588494038_8fb445bcd3.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    // The last argument false means the WebView does not keep the grant, so the
                    // prompt comes back for later requests.
                    callback.invoke(origin, true, false);
                    return;
                }
                // The callback and origin are stored because the answer arrives later, from the
                // dialog or from onRequestPermissionsResult.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1588494038_8fb445bcd3.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1588494038_8fb445bcd3.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = getString(com.mivorio.dev625086.app601991.R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // -2 and -1 are the negative and positive button ids: Cancel
                                // denies, and OK starts the system permission request.
                                case -2:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case -1:
                                    ActivityCompat.requestPermissions(Htmlarchive_1588494038_8fb445bcd3.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog with Back or a tap outside counts as a denial, so the
                    // page is not left waiting for an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Htmlarchive_1588494038_8fb445bcd3.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                // No rationale is needed, so the system request goes out at once; the answer is
                // handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Htmlarchive_1588494038_8fb445bcd3.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A failed lookup or
     * call is caught and ignored, so a missing method does nothing.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name, new Class[0]).invoke(webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads, and onPageFinished collapses it.
     * It does nothing until the menu exists.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev625086.app601991.R.string.Htmlarchive_1588494038_8fb445bcd3_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev625086.app601991.R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adStatus == -1) {
            adStatus = AdStatusProvider.getAdStatus(this);
        }
        setToolbarTitle(com.mivorio.dev625086.app601991.R.string.Htmlarchive_1588494038_8fb445bcd3_activity_title);
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(com.mivorio.dev625086.app601991.R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are offered to an app matching the MIME type. If none matches, the URL
                // is opened by IntentLauncher instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });
        String host = "";
        Intent intent = getIntent();
        if (intent != null) {
            host = intent.getStringExtra("com.mivorio.dev625086.app601991.NAVIGATION_PAGE");
        }
        // Without a navigation extra, the saved WebView state is restored after the activity is
        // recreated; otherwise the configured content URL is loaded.
        if (host == null || host.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(com.mivorio.dev625086.app601991.R.string.Htmlarchive_1588494038_8fb445bcd3_webview_content));
            }
        } else {
            // The extra is added straight after the asset folder name, so it must start with a
            // separator; for example, "/index.html" loads the index.html file in that folder.
            webView.loadUrl("file:///android_asset/Htmlarchive_1588494038_8fb445bcd3" + host);
        }
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev625086.app601991.R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.mivorio.dev625086.app601991.R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can animate it; it stays null until the menu is built.
        refreshMenuItem = menu.findItem(com.mivorio.dev625086.app601991.R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev625086.app601991.R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the WebView history first, and the activity handles it only when there
        // is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != com.mivorio.dev625086.app601991.R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            // Loading pageUrl instead of calling reload() means refresh after an error loads the
            // failed page again, not the about:blank page now showing.
            if (this.pageUrl != null) {
                webView.loadUrl(this.pageUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // With resumed false, showRetryDialog only loads the blank page and shows no dialog until
        // the next onResume.
        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only when a geolocation callback is waiting; any other request goes to the base
        // class.
        if (requestCode == PERMISSIONS_REQUEST_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            // An empty result array counts as a denial. Otherwise every entry must be 0 (granted):
            // for example, {-1, 0} means fine location was refused and coarse granted, so the
            // result is a denial.
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int i = 0;
                while (i < length) {
                    if (grantResults[i] != 0) {
                        granted = false;
                        break;
                    }
                    i++;
                }
            } else {
                granted = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Both fields are cleared so each stored callback is answered only once.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView back stack in the bundle; onCreate restores it when no navigation
            // extra is given.
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, because onCreate looks both up by
        // id.
        setContentView(com.mivorio.dev625086.app601991.R.layout.webview_main);
    }
}
