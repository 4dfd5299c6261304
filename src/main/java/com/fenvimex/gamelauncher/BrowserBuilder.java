/*
 * Shows a web page inside a near-full-screen dialog with an optional back, forward and close
 * button bar, and keeps at most one such dialog registered at a time. Callers use a static OpenUrl
 * overload, which packs its arguments into a BrowserConfig and posts a BrowserBuilderTask to the
 * activity's UI thread. The task dismisses the registered dialog and shows a new BrowserDialog.
 * The dialog builds its views in onCreate, registers itself with the singleton, and loads the URL
 * once shown. CustomWebViewClient drives a loading spinner, error toasts and link routing, and
 * page events reach the caller through BrowserListener.
 */
package com.fenvimex.gamelauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class BrowserBuilder {

	/**
	 * Callbacks for the caller: onShowBrowser passes the web view right after its first load
	 * starts, onPageFinished fires after each page load ends, and onDismissBrowser fires however
	 * the dialog closes.
	 */
	public interface BrowserListener {

		void onShowBrowser(final WebView webView);		
		void onPageFinished(final WebView webView);
		void onDismissBrowser();

	}	

	/**
	 * Immutable bundle of OpenUrl arguments, shared by the task, the dialog and its web view
	 * client. A text id equal to NO_TEXT_BUTTON leaves that button blank, and a null
	 * javascriptInterface or listener is skipped wherever it is used.
	 */
	static final class BrowserConfig {

		final Activity activity;
		final String url;
		final int backButtonTextResId;
		final int forwardButtonTextResId;
		final int closeButtonTextResId;
		final boolean enableButtonBar;
		final Object javascriptInterface;
		final BrowserListener browserListener;

		public BrowserConfig(final Activity activity, final String url, final int backButtonTextResId, final int forwardButtonTextResId, final int closeButtonTextResId, final boolean enableButtonBar, final Object javascriptInterface, final BrowserListener browserListener) {
			this.activity = activity;
			this.url = url;
			this.backButtonTextResId = backButtonTextResId;
			this.forwardButtonTextResId = forwardButtonTextResId;
			this.closeButtonTextResId = closeButtonTextResId;
			this.enableButtonBar = enableButtonBar;
			this.javascriptInterface = javascriptInterface;
			this.browserListener = browserListener;
		}

	}

	/**
	 * Dialog that hosts the web view and is also the button bar's click listener and its own
	 * dismiss listener. Its views do not exist until onCreate runs, which happens during the first
	 * show().
	 */
	@SuppressLint("SetJavaScriptEnabled")
	static final class BrowserDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

		final BrowserConfig browserConfig;

		LinearLayout content;
		LinearLayout buttonBar;
		WebView webView;
		ProgressDialog progressSpinner;

		public BrowserDialog(final BrowserConfig browserConfig) {
			super(browserConfig.activity);			
			this.browserConfig = browserConfig;
		}

		/**
		 * Builds the layout in order: spinner, vertical container, web view, then the optional
		 * bar, so the bar sits below the page. Registering with the singleton last makes this the
		 * dialog that a later OpenUrl or dismissCurrentBrowserDialog will close.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The title feature has to be dropped before any content is added, and addContentView
			// runs only at the end.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setTitle( "" );
			setCancelable( true );

			progressSpinner = new ProgressDialog(getContext());
			progressSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressSpinner.setMessage("Loading...");

			content = new LinearLayout( getContext() );
			content.setOrientation( LinearLayout.VERTICAL );

			setUpWebView();
			setUpButtonBar();

			setOnDismissListener(this);
			addContentView( content, createContentLayoutParams() );
			BrowserBuilder.getInstance().setCurrentBrowserDialog(this);
		}

		private void setUpWebView() {
			// JavaScript, DOM storage and file access are turned on, and the app cache lives under
			// the app's data directory with a cap of 5,242,880 bytes.
			webView = new WebView(browserConfig.activity);
			webView.setId(ID_WEB_VIEW);
			webView.clearFormData();
			webView.clearHistory();
			webView.setBackgroundColor(Color.WHITE);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setAppCacheMaxSize( APP_CACHE_MAX_SIZE );
			// Example: for package name p the cache path becomes /data/data/p/cache.
			webView.getSettings().setAppCachePath( APP_CACHE_PATH_PREFIX + browserConfig.activity.getPackageName() + APP_CACHE_PATH_SUFFIX );
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );
			webView.setWebChromeClient(new CustomWebChromeClient());
			webView.setWebViewClient(new CustomWebViewClient(this));	
			// Registers the object under JAVASCRIPT_INTERFACE_NAME so page scripts can call its
			// methods; while it is set, CustomWebViewClient sends links to other hosts out of this
			// view.
			if (browserConfig.javascriptInterface != null) {
				webView.addJavascriptInterface( browserConfig.javascriptInterface, JAVASCRIPT_INTERFACE_NAME );
			}

			final LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
			// Weight 1 with MATCH_PARENT lets the web view take whatever height the button bar,
			// added after it, leaves free.
			webViewLayoutParams.weight = 1f;
			content.addView(webView, webViewLayoutParams);
		}

		private void setUpButtonBar() {
			// With the bar off, buttonBar stays null and no buttons exist, so onClick is never
			// called.
			if (browserConfig.enableButtonBar) {			
				buttonBar = new LinearLayout( getContext() );
				buttonBar.setId(ID_BUTTON_BAR);
				buttonBar.setOrientation( LinearLayout.HORIZONTAL );

				addButton(ID_BACK_BUTTON, browserConfig.backButtonTextResId, buttonBar);
				addButton(ID_FORWARD_BUTTON, browserConfig.forwardButtonTextResId, buttonBar);
				addButton(ID_CLOSE_BUTTON, browserConfig.closeButtonTextResId, buttonBar);

				final LinearLayout.LayoutParams buttonBarLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
				content.addView(buttonBar, buttonBarLayoutParams);
			}
		}

		private void addButton(final int id, final int textResId, final LinearLayout buttonBar) {
			final Button button = new Button(browserConfig.activity);
			button.setId(id);			
			final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			// Equal weights split the bar width evenly among the three buttons.
			buttonLayoutParams.weight = 1f;			
			if ( textResId != BrowserBuilder.NO_TEXT_BUTTON ) {
				button.setText(textResId);
			}
			buttonBar.addView(button, buttonLayoutParams);
			button.setOnClickListener(this);			
		}

		/**
		 * Shrinks the dialog by 20 dp on each axis, converted to pixels with the screen density
		 * and rounded by adding 0.5 before truncation. Example: density 2.0 gives 40 px, so a 1080
		 * x 1920 display yields 1040 x 1880; density 1.5 gives 30.5, which truncates to 30.
		 */
		private LinearLayout.LayoutParams createContentLayoutParams() {      
			final Display display = getWindow().getWindowManager().getDefaultDisplay();
			final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
			final float scale = displayMetrics.density;
			final int width = display.getWidth() - ( (int) ( DIMENSIONS_DIFF * scale + 0.5f) );
			final int height = display.getHeight() - ( (int) ( DIMENSIONS_DIFF * scale + 0.5f) );
			return new LinearLayout.LayoutParams(width, height);
		}

		/**
		 * show() must come first because it triggers onCreate, which creates webView; loading
		 * before that would use a null field.
		 */
		public void show(final String url) {
			show();
			webView.loadUrl(url);
			if ( browserConfig.browserListener != null ) {
				browserConfig.browserListener.onShowBrowser(webView);
			}
		}

		@Override
		public boolean onKeyDown(final int keyCode, final KeyEvent event) {
			boolean result = true;

			// Back walks the page history while there is an earlier page; otherwise the key goes
			// to the default Dialog handling.
			if ( keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack() ) {
				webView.goBack();
			} else {
				result = super.onKeyDown(keyCode, event);
			}

			return result;
		}

		@Override
		public void onClick(final View v) {
			// The ids come from the constants set in addButton. Back and forward do nothing at
			// either end of the history.
			switch (v.getId()) {
			case ID_BACK_BUTTON:
				if (webView.canGoBack()) {
					webView.goBack();
				}				
				break;	

			case ID_FORWARD_BUTTON:
				if (webView.canGoForward()) {
					webView.goForward();
				}
				break;

			case ID_CLOSE_BUTTON:
				// Dismissing triggers onDismiss below, so the listener and the singleton are
				// updated the same way as for any other close.
				dismiss();
				break;

			default:
				break;
			}			
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if ( browserConfig.browserListener != null ) {
				browserConfig.browserListener.onDismissBrowser();
			}
			// The identity check stops a late dismiss of an older dialog from clearing a newer
			// registered one.
			BrowserBuilder.getInstance().removeIfCurrentBrowserDialog(this);
		}

	}	

	/**
	 * Runs on the UI thread through runOnUiThread; a null config or URL does nothing.
	 */
	static final class BrowserBuilderTask implements Runnable {

		final BrowserConfig browserConfig;

		public BrowserBuilderTask(final BrowserConfig browserConfig) {		
			this.browserConfig = browserConfig;
		}

		@Override
		public void run() {
			if ( browserConfig != null && browserConfig.url != null ) {				
				// Closing the previous dialog first keeps only one browser dialog on screen and
				// registered.
				BrowserBuilder.getInstance().dismissCurrentBrowserDialog();
				final BrowserDialog browserDialog = new BrowserDialog(browserConfig);
				browserDialog.show(browserConfig.url);
			}
		}

	}	

	static final class CustomWebViewClient extends WebViewClient {

		final BrowserDialog browserDialog;

		public CustomWebViewClient(final BrowserDialog browserDialog) {
			this.browserDialog = browserDialog;
		}		

		/**
		 * Returning true always stops the web view's own handling; the method then either loads
		 * the URL into the same view itself or hands it to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {			
			// While the JavaScript interface is exposed, pages of other hosts open in the device's browser.
			final String host = Uri.parse(browserDialog.browserConfig.url).getHost();
			// Hosts are compared exactly, so a subdomain counts as another host. If the starting
			// URL has no host, every link leaves the view while the interface is set.
			if (browserDialog.browserConfig.javascriptInterface == null || (host != null && host.equals(Uri.parse(url).getHost()))) {
				view.loadUrl(url);
			} else {
				try {
					browserDialog.browserConfig.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Throwable t) {
					Log.e("GameLauncher", "BrowserBuilder:shouldOverrideUrlLoading " + url + " " + t.getMessage());
				}
			}
			return true;
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// Shows the error description briefly; the load is not retried.
			Toast.makeText(browserDialog.browserConfig.activity, description, Toast.LENGTH_SHORT).show();
		}	

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The spinner is a separate dialog, opened on each page start and closed in
			// onPageFinished.
			browserDialog.progressSpinner.show();
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			browserDialog.progressSpinner.dismiss();			
			if ( browserDialog.browserConfig.browserListener != null ) {
				// Passes the dialog's own web view rather than the callback argument; they are the
				// same view, since this client is set only on it.
				browserDialog.browserConfig.browserListener.onPageFinished(browserDialog.webView);
			}
		}

	}

	/**
	 * Installed as the chrome client with no overrides, so all its callbacks keep the
	 * WebChromeClient defaults.
	 */
	static final class CustomWebChromeClient extends WebChromeClient {

		public CustomWebChromeClient() {

		}

	}

	/**
	 * Name under which page scripts reach the interface object.
	 */
	private static final String JAVASCRIPT_INTERFACE_NAME = "FenvimexJS";

	private static final int APP_CACHE_MAX_SIZE = 5 * 1024 * 1024;

	private static final String APP_CACHE_PATH_PREFIX = "/data/data/";

	private static final String APP_CACHE_PATH_SUFFIX = "/cache";

	/**
	 * Margin in dp that createContentLayoutParams removes from each display dimension.
	 */
	private static final float DIMENSIONS_DIFF = 20.0f;

	/**
	 * View ids for the dialog's children; onClick switches on the three button ids.
	 */
	private static final int ID_WEB_VIEW = 1;

	private static final int ID_BUTTON_BAR = 2;

	private static final int ID_BACK_BUTTON = 3;

	private static final int ID_FORWARD_BUTTON = 4;

	private static final int ID_CLOSE_BUTTON = 5;

	/**
	 * Text resource id that leaves a button without text. It is public so callers can pass it to
	 * OpenUrl.
	 */
	public static final int NO_TEXT_BUTTON = -1;

	/**
	 * Created lazily without locking; the dialog field below is guarded by this object's monitor.
	 */
	private static BrowserBuilder instance;	

	private BrowserDialog currentBrowserDialog;

	private BrowserBuilder() {

	}

	public static BrowserBuilder getInstance() {
		if (instance == null) {
			instance = new BrowserBuilder();
		}
		return instance;
	}

	private void setCurrentBrowserDialog(final BrowserDialog browserDialog) {
		synchronized (this) {
			currentBrowserDialog = browserDialog;
		}		
	}

	/**
	 * Clears the reference here, so when the dialog's own onDismiss runs later it finds no match
	 * to clear.
	 */
	public void dismissCurrentBrowserDialog() {	
		synchronized (this) {
			if (currentBrowserDialog != null) {
				currentBrowserDialog.dismiss();
				currentBrowserDialog = null;
			}
		}		
	}

	private void removeIfCurrentBrowserDialog(final BrowserDialog browserDialog) {
		synchronized (this) {
			if (currentBrowserDialog != null && currentBrowserDialog == browserDialog) {
				currentBrowserDialog = null;
			}
		}
	}

	/**
	 * Main entry point, callable from any thread. It only queues the work on the activity's UI
	 * thread, and a null activity or URL is ignored without any message.
	 */
	public static void OpenUrl(final Activity activity, final String url, final int backButtonTextResId, final int forwardButtonTextResId, final int closeButtonTextResId, final boolean enableButtonBar, final Object javascriptInterface, final BrowserListener browserListener) {
		if ( activity != null && url != null ) {
			try {
				activity.runOnUiThread( new BrowserBuilderTask( new BrowserConfig(activity, url, backButtonTextResId, forwardButtonTextResId, closeButtonTextResId, enableButtonBar, javascriptInterface, browserListener) ) );
			} catch (Throwable t) {
				Log.e("GameLauncher", "BrowserBuilder:OpenUrl " + url + " " + t.getMessage());
			}
		}
	}

	/**
	 * Button bar on and no JavaScript interface.
	 */
	public static void OpenUrl(final Activity activity, final String url, final int backButtonTextResId, final int forwardButtonTextResId, final int closeButtonTextResId, final BrowserListener browserListener) {
		OpenUrl(activity, url, backButtonTextResId, forwardButtonTextResId, closeButtonTextResId, true, null, browserListener);
	}

	public static void OpenUrl(final Activity activity, final String url, final int backButtonTextResId, final int forwardButtonTextResId, final int closeButtonTextResId) {
		OpenUrl(activity, url, backButtonTextResId, forwardButtonTextResId, closeButtonTextResId, null);
	}

	/**
	 * No button bar, so the three text ids are placeholders; the interface object is exposed to
	 * the page.
	 */
	public static void OpenUrl(final Activity activity, final String url, final Object javascriptInterface, final BrowserListener browserListener) {
		OpenUrl(activity, url, NO_TEXT_BUTTON, NO_TEXT_BUTTON, NO_TEXT_BUTTON, false, javascriptInterface, browserListener);
	}

}
