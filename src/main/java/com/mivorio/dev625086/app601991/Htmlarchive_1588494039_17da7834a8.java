/*
 * Hosts a WebView that shows bundled HTML pages from the app's assets, a start page from a string
 * resource, or a restored saved state, and sends links with special schemes to other apps through
 * intents. onCreate configures the WebView and picks the first page, and the nested WebViewClient
 * decides for each navigation whether the WebView loads it or an external intent handles it.
 * currentUrl, set in onPageStarted, is shared by the refresh action and the load-error handling.
 * The loading flag and refreshMenuItem keep the refresh indicator in step whether the page or the
 * menu comes first. geoCallback and geoOrigin hold a pending geolocation prompt from the Chrome
 * client until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev625086.app601991;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.lang.reflect.Method;

public class Htmlarchive_1588494039_17da7834a8 extends MivorioActivity
{
   /**
    * Both location permissions are requested together under request code 1, and
    * onRequestPermissionsResult grants the prompt only if every returned result is granted.
    */
   private static String[] locationPermissions =
   {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
   };

   /**
    * Static, so one checker serves every instance; isParentReachable queries it with the key
    * "material".
    */
   private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
   WebView webView;
   int selectedIndex = -1;
   /**
    * Last page URL reported to onPageStarted other than about:blank; refresh reloads it, and
    * handleLoadError compares failing URLs against it.
    */
   private String currentUrl;
   private int pendingIndex = -1;
   /**
    * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
    */
   private boolean resumed;
   /**
    * When true, sms links skip their dedicated branch and every non-web scheme goes through the
    * generic external-open path in handleUrlOverride.
    */
   private boolean customSchemeHandling = false;
   /**
    * Set in onPageStarted and cleared in onPageFinished so that onCreateOptionsMenu can show the
    * indicator for a page that started before the menu existed.
    */
   private boolean loading = false;
   /**
    * Read in onCreate to enable WebView geolocation, and in the Chrome client to decide between
    * handling a prompt and denying it at once.
    */
   private boolean geolocationEnabled = false;
   /**
    * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
    * onCreate.
    */
   private boolean zoomEnabled = true;
   MenuItem refreshMenuItem;
   /**
    * Pending geolocation prompt, kept until a permission result or a dialog choice answers it.
    */
   private GeolocationPermissions.Callback geoCallback = null;
   private String geoOrigin = null;

   /**
    * Looks up a public no-argument WebView method by name and invokes it reflectively; a null
    * webView (after a renderer crash) or any lookup or invocation failure makes the call a no-op.
    */
   private void invokeWebViewMethod(String methodName)
   {
      if (webView != null)
      {
         try
         {
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
         }
         catch (NoSuchMethodException e)
         {
         }
         catch (IllegalAccessException e)
         {
         }
         catch (InvocationTargetException e)
         {
         }
      }
   }

   /**
    * Expanding the refresh item's action view serves as the loading indicator, and onPageFinished
    * collapses it; before the menu exists, this does nothing.
    */
   protected final void updateRefreshItem()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      }
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return helper.isReachable(this, "material");
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The superclass runs first; everything below assumes the webView1 and contentAdLayout views
      // can be found.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Htmlarchive_1588494039_17da7834a8_activity_title);
      // Creates the CookieSyncManager instance that the getInstance calls in onResume, onPause and
      // onPageFinished depend on.
      CookieSyncManager.createInstance(this);
      webView = (WebView) findViewById(R.id.webView1);
      webView.setWebChromeClient(new ArchiveChromeClient());
      if (this.geolocationEnabled)
      {
         webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new ArchiveWebViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // The database path is built from the package name, e.g. package a.b gives
      // /data/data/a.b/databases/.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      // Allow mixed content in compatibility mode and accept third-party cookies
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
      {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      // Plugin state is set only above API level 7.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }
      // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden in every
      // case.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);
      // The WebView does not save downloads itself; each one becomes an ACTION_VIEW intent with
      // the server-reported MIME type, and if no activity handles that pair, the URL goes to
      // IntentLauncher.openUrl instead.
      webView.setDownloadListener(new DownloadListener()
      {
         @Override
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
         {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try
            {
               startActivity(intent);
            }
            catch (android.content.ActivityNotFoundException ex)
            {
               // fall back to opening the URL externally
               IntentLauncher.openUrl(webView.getContext(), url);
            }
         }
      });

      String targetUrl = "";
      Intent intent = getIntent();
      if (intent != null)
      {
         targetUrl = intent.getStringExtra("com.mivorio.dev625086.app601991.NAVIGATION_PAGE");
      }
      if (targetUrl == null || targetUrl.equals(""))
      {
         if (savedInstanceState != null)
         {
            // Uses the state written by onSaveInstanceState.
            webView.restoreState(savedInstanceState);
         }
         else
         {
            targetUrl = getString(R.string.Htmlarchive_1588494039_17da7834a8_webview_content);
            webView.loadUrl(targetUrl);
         }
      }
      else
      {
         String url = "file:///android_asset/Htmlarchive_1588494039_17da7834a8" + targetUrl;
         webView.loadUrl(url);
      }

      // Loads a banner into the content ad layout; onDelayedAdLoad repeats this for delayed loads.
      LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, ll, AdConfig.AdType.BANNER);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      // Kept so the page callbacks can expand and collapse it later.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (loading)
      {
         updateRefreshItem(); // the page may have started loading before the menu was created
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, ll, AdConfig.AdType.BANNER);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Back first steps through WebView history; the activity handles it only when there is no
      // history or the WebView was destroyed.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
      {
         webView.goBack();
         return true;
      }
      return (super.onKeyDown(keyCode, event));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
      case R.id.refresh:
         // Reloading currentUrl rather than calling reload() matters after an error: the failed
         // page was replaced by about:blank, which currentUrl never records, so refresh requests
         // the failed page again instead of the blank one.
         if (webView != null)
         {
            if (currentUrl != null)
            {
               webView.loadUrl(currentUrl);
            }
            else
            {
               webView.reload();
            }
         }
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // The WebView is paused reflectively and cookie syncing stops; clearing resumed keeps error
      // dialogs from opening while the activity is in the background.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Only request code 1 with a pending prompt is handled here; every other result goes to the
      // superclass.
      if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null)
      {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }
      // The prompt is granted only if all results are granted, and an empty array, as from an
      // interrupted request, counts as a denial; for example, [GRANTED, DENIED] gives false.
      boolean granted = true;
      if (grantResults.length > 0)
      {
         for (int grantResult : grantResults)
         {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
            {
               granted = false;
               break;
            }
         }
      }
      else
      {
         granted = false;
      }
      // Answers the WebView without retaining the decision, then clears the pair so a later code-1
      // result goes to the superclass.
      this.geoCallback.invoke(this.geoOrigin, granted, false);
      this.geoCallback = null;
      this.geoOrigin = null;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
      // again.
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (webView != null)
      {
         // WebView state is saved alongside the superclass state, and onCreate restores it when
         // no navigation extra is given.
         webView.saveState(outState);
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }

   @Override
   public void onStop()
   {
      super.onStop();
   }

   protected void setContentView()
   {
      // Supplies the WebView layout that onCreate looks views up in.
      setContentView(R.layout.webview_main);
   }

   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Htmlarchive_1588494039_17da7834a8_activity_title);
   }

   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "HTML Archive";
   }

   /**
    * Routes each navigation either to the WebView or to an external app. lastLoadedUrl records the
    * last URL handled, including ones sent elsewhere, so that a later about:blank can retry or
    * restore it.
    */
   final class ArchiveWebViewClient extends WebViewClient
   {
      /**
       * Starts empty, so about:blank arriving before anything is recorded parses "" and loads "".
       */
      String lastLoadedUrl = "";

      /**
       * Records the URI first so the about:blank branch can retry it, then starts the intent built
       * by IntentLauncher; any exception shows a toast and returns false, a result the callers
       * ignore.
       */
      private boolean launchIntentForUri(Uri uri, String protocol)
      {
         lastLoadedUrl = uri.toString();
         try
         {
            Intent i = IntentLauncher.createIntent(uri, protocol);
            startActivity(i);
            return true;
         }
         catch (Exception ex)
         {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Like launchIntentForUri but with an explicit action; an error string of 0 suppresses the
       * toast on failure.
       */
      private boolean launchActivity(String action, Uri uri, int error_string_on_fail)
      {
         lastLoadedUrl = uri.toString();
         try
         {
            Intent i = new Intent(action, uri);
            startActivity(i);
            return true;
         }
         catch (Exception ex)
         {
            if (error_string_on_fail != 0)
            {
               Toast.makeText(getApplicationContext(), error_string_on_fail, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      /**
       * Returns true when this class has taken the navigation and the WebView must not load it,
       * and false to let the WebView load it. The checks run in a fixed order: app URIs, tel, sms
       * (only while customSchemeHandling is off), mailto, geo, market and vnd.youtube. After those
       * comes either the generic external path or the asset, about:blank and plain-web cases.
       */
      private boolean handleUrlOverride(final WebView view, Uri uri)
      {
         // Catch other URI handlers;
         String protocol = uri.getScheme();
         String url = uri.toString();
         boolean shouldOverride = false;

         // App URIs go to IntentLauncher.openAppUri; a failure shows a toast, but the navigation
         // is still taken from the WebView.
         if (UrlUtils.isAppUri(uri))
         {
            if (!IntentLauncher.openAppUri(Htmlarchive_1588494039_17da7834a8.this, uri))
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }
            lastLoadedUrl = uri.toString();
            return true;
         }
         // Open tel: links in the dialer
         if ("tel".equals(protocol))
         {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            launchActivity(Intent.ACTION_DIAL, UrlUtils.convert(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            return true;
         }
         // Hand sms links to an external app unless all links are handled below
         if (!customSchemeHandling)
         {
            // With customSchemeHandling on, sms and smsto fall through to the generic branch
            // below.
            if ("sms".equals(protocol) || "smsto".equals(protocol))
            {
               launchIntentForUri(UrlUtils.convert(uri, 5432), protocol);
               return true;
            }
         }
         // Open mailto: links in an e-mail client
         if ("mailto".equals(protocol))
         {
            launchActivity(Intent.ACTION_VIEW, UrlUtils.convert(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }
         // same for geo: links
         if ("geo".equals(protocol))
         {
            launchActivity(Intent.ACTION_VIEW, UrlUtils.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }
         // plus market: links as well
         if ("market".equals(protocol))
         {
            launchActivity(Intent.ACTION_VIEW, UrlUtils.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }
         // same for YouTube
         if ("vnd.youtube".equals(protocol))
         {
            launchActivity(Intent.ACTION_VIEW, UrlUtils.convert(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }
         // Error message shown when an external viewer could not be launched
         String badUriMessage = null;
         // If "Open links in application" is checked
         // override all remaining protocol handlers
         if (customSchemeHandling)
         {
            // Launch an external viewer for custom URI schemes
            // Handle failure to launch
            Uri convertedUri = null;
            // Web URLs stay in the WebView; any other scheme is converted by toExternal and
            // opened, and a missing handler only shows a toast. Any other exception still takes
            // the navigation, and the message shows the most readable form: a shortened display
            // URL for web URLs, the converted URI if conversion succeeded, otherwise the original.
            try
            {
               if (UrlUtils.isWebUrl(uri))
               {
                  lastLoadedUrl = url;
                  return false;
               }
               convertedUri = UrlUtils.toExternal(uri);
               url = convertedUri.toString();
               try
               {
                  IntentLauncher.openUrl(view.getContext(), url);
               }
               catch (ActivityNotFoundException e)
               {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastLoadedUrl = url;
               shouldOverride = true;
            }
            catch (Exception ex)
            {
               shouldOverride = true;
               if (UrlUtils.isWebUrl(uri))
               {
                  badUriMessage = getString(R.string.failed_to_open_url, UrlUtils.shortenForDisplay(UrlUtils.getDisplayUrl(uri)));
               }
               else if (convertedUri != null)
               {
                  badUriMessage = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(convertedUri));
               }
               else
               {
                  badUriMessage = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
               }
            }
         }
         else if ("file:///android_asset/webkit/".equals(url))
         {
            // This asset URL loads in the WebView without being recorded in lastLoadedUrl.
            return false;
         }
         else if ("about:blank".equalsIgnoreCase(url))
         {
            Uri lastUri = Uri.parse(lastLoadedUrl);
            String lastProtocol = (lastUri != null) ? lastUri.getScheme() : "";
            shouldOverride = "mivorio".equals(lastProtocol)
                  || "tel".equals(lastProtocol)
                  || "mailto".equals(lastProtocol)
                  || "geo".equals(lastProtocol)
                  || "market".equals(lastProtocol)
                  || "vnd.youtube".equals(lastProtocol)
                  || "sms".equals(lastProtocol)
                  || "smsto".equals(lastProtocol);
            if (shouldOverride)
            {
               // when we hit about:blank, navigate to previously failed uri to try to handle again
               handleUrlOverride(view, lastUri);
            }
            else
            {
               // or fall back to the previously navigated-to page
               view.loadUrl(lastLoadedUrl);
            }
            return true;
         }
         else
         {
            // Ordinary URLs load in the WebView and are recorded.
            lastLoadedUrl = url;
            return false;
         }
         // Reached only from the customSchemeHandling branch, after an external open or a failure.
         if (badUriMessage != null)
         {
            Toast.makeText(getApplicationContext(), badUriMessage, Toast.LENGTH_SHORT).show();
         }
         lastLoadedUrl = url;
         return shouldOverride;
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
         // On API 24 and above, the request's URI goes straight into the shared routing.
         return handleUrlOverride(view, request.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // A null or empty URL is taken from the WebView so nothing loads.
         if (url == null || url.equals(""))
         {
            lastLoadedUrl = url;
            return true;
         }
         Uri uri = Uri.parse(url);
         return handleUrlOverride(view, uri);
      }

      @Override
      public void onLoadResource(WebView view, String url)
      {
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
         return super.shouldInterceptRequest(view, url);
      }

      /**
       * Subresource failures are ignored by comparing the failing URL with currentUrl. A main-page
       * failure swaps in about:blank, which onPageStarted does not record, so Retry and refresh
       * still target the failed page.
       */
      private void handleLoadError(final WebView view, String failingUrl)
      {
         if (currentUrl == null || !currentUrl.equals(failingUrl))
         {
            // only show the message if the current page fails (not referenced images)
            return;
         }
         view.loadUrl("about:blank");
         // The dialog is shown only while the activity is resumed and not finishing.
         if (!resumed || isFinishing())
         {
            // only show the dialog while the activity is in the foreground
            return;
         }
         android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1588494039_17da7834a8.this);
         builder.setTitle("No Internet connection");
         builder.setMessage("Please check your connection and try again.");
         builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               // currentUrl still holds the failed page at this point, so Retry requests it again.
               if (currentUrl != null)
               {
                  view.loadUrl(currentUrl);
               }
            };
         });
         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
            }
         });
         builder.create().show();
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
         error.getErrorCode();
         // On API 23 and above the failing URL comes from the request; both overloads end in
         // handleLoadError.
         handleLoadError(view, request.getUrl().toString());
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
         handleLoadError(view, failingUrl);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         // Skipping about:blank keeps currentUrl on the last real page.
         if (!url.equals("about:blank"))
         {
            currentUrl = url;
         }
         // Expands the loading indicator; if the menu is not built yet, onCreateOptionsMenu does
         // it instead.
         loading = true;
         updateRefreshItem();
      };

      @Override
      public void onPageFinished(WebView view, String url)
      {
         loading = false;
         if (refreshMenuItem != null)
         {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
         }
         // Cookies are flushed to storage after each finished page.
         CookieSyncManager.getInstance().sync();
         // Clearing history here leaves canGoBack false, so the back key closes the activity
         // instead of stepping back from the blank page.
         if (url.equals("about:blank"))
         {
            view.clearHistory();
         }
      };

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
      {
         // The crashed WebView is destroyed and nulled, and returning true tells the system the
         // crash was handled; the later webView null checks in this class rely on this.
         if (webView != null)
         {
            webView.destroy();
            webView = null;
         }
         return true;
      }
   }

   /**
    * Answers storage quota requests and geolocation prompts from page content.
    */
   final class ArchiveChromeClient extends WebChromeClient
   {
      /**
       * The current and total usage are ignored; for example, an estimate of 1,048,576 bytes gives
       * a quota of 2,097,152.
       */
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
      {
         // request twice the estimated size
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      /**
       * With geolocation off, every prompt is denied at once. With both permissions already
       * granted, the origin is allowed without retaining the decision. Otherwise the prompt is
       * stored, and permission is requested either directly or after a rationale dialog; the
       * answer then arrives in onRequestPermissionsResult under code 1.
       */
      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
      {
         if (geolocationEnabled)
         {
            if (ContextCompat.checkSelfPermission(Htmlarchive_1588494039_17da7834a8.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                  && ContextCompat.checkSelfPermission(Htmlarchive_1588494039_17da7834a8.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            { // both location permissions granted, allow immediately
               callback.invoke(origin, true, false);
            }
            else
            { // remember the request until the permission result arrives
               // Stored before either path so the dialog listeners and onRequestPermissionsResult
               // can answer the same prompt.
               geoCallback = callback;
               geoOrigin = origin;
               if (!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1588494039_17da7834a8.this, Manifest.permission.ACCESS_FINE_LOCATION)
                     && !ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1588494039_17da7834a8.this, Manifest.permission.ACCESS_COARSE_LOCATION))
               {
                  // request permission directly when no rationale is needed
                  ActivityCompat.requestPermissions(Htmlarchive_1588494039_17da7834a8.this,
                        locationPermissions,
                        1);
               }
               else
               {
                  String dialogMessage = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Negative denies the stored prompt without clearing the pair; positive
                        // requests permission, and onRequestPermissionsResult later answers and
                        // clears it.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                           geoCallback.invoke(geoOrigin, false, false);
                           break;
                        case DialogInterface.BUTTON_POSITIVE:
                           // request for permission
                           ActivityCompat.requestPermissions(Htmlarchive_1588494039_17da7834a8.this,
                                 locationPermissions,
                                 1);
                           break;
                        }
                     }
                  };
                  // Dismissing the dialog with back or an outside tap counts as a denial.
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        geoCallback.invoke(geoOrigin, false, false);
                     }
                  };
                  new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1588494039_17da7834a8.this)
                     .setMessage(dialogMessage)
                     .setPositiveButton(android.R.string.ok, buttonListener)
                     .setNegativeButton(android.R.string.cancel, buttonListener)
                     .setOnCancelListener(cancelListener)
                     .create().show();
               }
            }
         }
         else
         {
            callback.invoke(origin, false, false);
         }
      }
   }
}
