/*
 * Drives a game launcher page. One instance per activity opens a fixed URL in a browser dialog and
 * registers itself as both the page's JavaScript interface and its BrowserListener. Through that
 * interface, loadGameList receives list XML and parses it on a new thread. The parsed list drops
 * the calling app's own entry, marks installed entries, and is pushed into the page as JavaScript
 * run on the web view's thread. openGame and installGame start other apps, and the shown flag, set
 * on reveal and cleared on dismiss, stops a second RevealMenu from opening another dialog.
 */
package com.fenvimex.gamelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class GameLauncherManager implements BrowserBuilder.BrowserListener {

	public static interface GameLaunchListener {
		
		void onShowBrowser();
		void onDismissBrowser();
		void onLaunchOtherApp();
	
	}

	/**
	 * Background job run on its own thread; the only task type loads the game list, and any other
	 * value does nothing.
	 */
	private static class GameLauncherTask implements Runnable {

		static final int TASK_TYPE_LOAD_GAME_LIST = 0;		

		final int taskType;

		public GameLauncherTask(final int taskType) {
			this.taskType = taskType;
		}

		@Override
		public void run() {		
			switch (taskType) {

			case TASK_TYPE_LOAD_GAME_LIST:
				loadGameListTask();
				break;

			default:
				break;
			}
		}

	}	

	private static final String LAUNCHER_HTML_URL = "https://launcher.example/android/GameLauncher.html";

	private static GameLauncherManager instance;	

	private final Activity activity;

	private final String language;

	private final BrowserBuilder browserBuilder;
	
	private final GameLaunchListener gameLaunchListener;

	/**
	 * Raw XML from the last loadGameList call, cleared once the list has been pushed to the page.
	 */
	private String gameListXmlData;

	/**
	 * Parsed list, built once and then reused; later XML is not parsed again while this list
	 * exists.
	 */
	private ArrayList<GameInfo> gameList;
	
	/**
	 * Web view captured in onShowBrowser. populateGameList needs it, and loadGameListTask clears
	 * it after each push.
	 */
	private WebView webView;
	private boolean shown;

	private GameLauncherManager(final Activity activity, final String language, final GameLaunchListener gameLaunchListener) {		
		this.activity = activity;

		// Keeps only the first two characters: for example fr-FR becomes fr, and null or blank
		// input falls back to en.
		if ( language == null || language.trim().length() <= 0 ) {
			this.language = "en";
		} else {
			this.language = language.substring(0, 2);
		}		
		
		browserBuilder = BrowserBuilder.getInstance();
		
		this.gameLaunchListener = gameLaunchListener;

		gameListXmlData = null;
		gameList = null;
		
		shown = false;
		
	}

	public static GameLauncherManager getInstance(final Activity activity, final String language, final GameLaunchListener gameLaunchListener) {
		// A call with another activity replaces the instance; with the same activity, the language
		// and listener from the first call stay.
		if ( isInstanceNull() || instance.activity != activity ) {
			instance = new GameLauncherManager(activity, language, gameLaunchListener);
		}		
		return instance;
	}
	
	public static void RevealMenu() {
		if ( !isInstanceOrInstanceActivityNull() ) {
		    // Checks and sets the flag under the lock, so two quick calls open only one dialog.
		    synchronized( instance ) {
		        if ( instance.shown ) {
		            return;
		        }
		        instance.shown = true;
		    }
		    // The instance is passed both as the JavaScript interface and as the listener, so the
		    // page can reach its public methods and its callbacks receive the dialog events.
		    BrowserBuilder.OpenUrl( instance.activity, LAUNCHER_HTML_URL, instance, instance );			
		}
	}
	
	public static void HideMenu() {
		if ( !isInstanceNull() && instance.browserBuilder != null ) {
			instance.browserBuilder.dismissCurrentBrowserDialog();
		}
	}
	
	public static void ShowPromo() {
		if ( !isInstanceOrInstanceActivityNull() && instance.browserBuilder != null ) {
			final GamePromo gamePromo = new GamePromo( instance.activity, instance.browserBuilder );
			// GamePromo runs on a new thread, off the UI thread.
			new Thread(gamePromo).start();
		}
	}
	
	@Override
	public void onShowBrowser(final WebView webView) {
		this.webView = webView;
		if ( gameLaunchListener != null ) {
			gameLaunchListener.onShowBrowser();
		}
	}
	
	@Override
	public void onDismissBrowser() {
		synchronized(this) {
			// Clearing the flag under the same lock that RevealMenu uses lets the menu be revealed
			// again.
			shown = false;
		}		
		if ( gameLaunchListener != null ) {
			gameLaunchListener.onDismissBrowser();
		}
	}
	
	@Override
	public void onPageFinished(final WebView webView) {

	}

	public void log(final String message) {
		Log.e("GameLauncher", "log " + message);
	}

	/**
	 * The argument is used as a package name. The listener hears of the launch before it starts,
	 * then this activity finishes and the process exits. Any failure is caught and ignored, and
	 * the app keeps running.
	 */
	public void openGame(final String openUrl) {
		if ( !isInstanceOrInstanceActivityNull() ) {
			try {
				final Intent launchIntent = instance.activity.getPackageManager().getLaunchIntentForPackage(openUrl);
				launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				if ( instance.gameLaunchListener != null ) {
					instance.gameLaunchListener.onLaunchOtherApp();
				}
				instance.activity.startActivity(launchIntent);
				instance.activity.finish();
				System.exit(0);
			} catch (Throwable t) {} 
		}
	}

	/**
	 * Opens the URL with whichever app handles ACTION_VIEW for it; failures are ignored.
	 */
	public void installGame(final String downloadUrl) {
		if ( !isInstanceOrInstanceActivityNull() ) {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData( Uri.parse(downloadUrl) );
				instance.activity.startActivity(intent);				
			} catch (Throwable t) {} 
		}
	}

	public void terminate() {
		if ( browserBuilder != null ) {
			browserBuilder.dismissCurrentBrowserDialog();
		}		
	}

	/**
	 * Null or blank input is ignored; otherwise the trimmed XML is stored and processed on a new
	 * thread.
	 */
	public void loadGameList(final String xmlData) {
		if ( xmlData != null ) {
			final String gameListXmlData = xmlData.trim();
			if ( gameListXmlData.length() > 0 ) {
				this.gameListXmlData = gameListXmlData;
				new Thread( new GameLauncherTask(GameLauncherTask.TASK_TYPE_LOAD_GAME_LIST) ).start();
			}
		}		
	}

	private static void loadGameListTask() {
		if ( !isInstanceNull() ) {
			try {
				// A null list triggers parsing; once built, the cached list is pushed again
				// without rereading the stored XML.
				if ( instance.gameList == null ) {
					buildGameList();
				}
				populateGameList();
				instance.gameListXmlData = null;
				// With the web view dropped, a further push has to wait until onShowBrowser
				// supplies one again.
				instance.webView = null;
			} catch (Throwable t) {
				Log.e("GameLauncher", "loadGameList " + t.getMessage());
			}
		}
	}

	private static void buildGameList() {
		if (instance.gameListXmlData != null) {
			// Encodes with the platform default charset before parsing.
			final byte[] xmlBytes = instance.gameListXmlData.getBytes();
			if (xmlBytes != null) {				
				ByteArrayInputStream bais = null;
				try {
					bais = new ByteArrayInputStream( xmlBytes );
					final GameListXmlParser parser = new GameListXmlParser();
					parser.setLanguage( instance.language );
					parser.parse( bais );
					instance.gameList = parser.getGameList();
					// Filtering runs right after parsing, so the cached list already excludes this
					// app and carries the installed flags.
					filterInstalledApplications();
				} catch (Throwable t) {
					Log.e("GameLauncher", "buildGameList " + t.getMessage());
				} finally {
					try {
						if ( bais != null ) bais.close();
					} catch (Throwable t2) {}
				}
			}
		}
	}

	private static void populateGameList() {
		// Does nothing without a web view or with an empty list.
		if ( !isInstanceNull() && instance.webView != null && instance.gameList != null && instance.gameList.size() > 0 ) {
			final WebView webView = instance.webView;
			final ArrayList<GameInfo> gameList = instance.gameList;
			// The web view is called on its own thread, the UI thread.
			webView.post( new Runnable() {
				@Override
				public void run() {
					// Asks the page to remove all entries, then adds each game in list order as
					// one addGameData call with six quoted strings and an unquoted boolean, for
					// example addGameData('a','b','c','d','e','f',true).
					webView.loadUrl("javascript:removeGameData('all')");			
					final StringBuilder builder = new StringBuilder();
					GameInfo gameInfo = null;
					for ( int i = 0; i < gameList.size(); i++ ) {
						gameInfo = gameList.get(i);																								
						builder.setLength(0);				
						builder.append("javascript:addGameData('").append(escapeJsString(gameInfo.appUrl)).append("','").append(escapeJsString(gameInfo.downloadUrl)).append("','").append(escapeJsString(gameInfo.title)).append("','").append(escapeJsString(gameInfo.imageUrl)).append("','").append(escapeJsString(gameInfo.description)).append("','").append(escapeJsString(gameInfo.titleTag)).append("',").append(gameInfo.installed).append(")");									
						webView.loadUrl( builder.toString() );
					}
				}
			} );
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	private static String escapeJsString(final String value) {
		// A null value returns null, which the builder appends as the text null inside the quotes.
		if ( value == null ) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; for example a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static void filterInstalledApplications() {
		if ( !isInstanceOrInstanceActivityNull() && instance.gameList != null ) {		
			// Collects the package names of all apps with a launcher activity; appUrl is compared
			// against them as a package name.
			final Intent mainIntent = new Intent( Intent.ACTION_MAIN, null );
			mainIntent.addCategory( Intent.CATEGORY_LAUNCHER );
			List<ResolveInfo> pkgAppsList = instance.activity.getPackageManager().queryIntentActivities( mainIntent, 0 );
			final ArrayList<String> packageNames = new ArrayList<String>( pkgAppsList.size() );
			for ( final ResolveInfo resolveInfo : pkgAppsList ) {
				packageNames.add( resolveInfo.activityInfo.packageName );
			}			
			final ArrayList<GameInfo> gameList = instance.gameList;
			final String currentApplicationPackageName = instance.activity.getPackageName();
			GameInfo gameInfo = null;
			// Walking backwards lets remove(i) drop an entry without shifting the entries still to
			// be visited.
			for ( int i = gameList.size() - 1; i >= 0; i-- ) {
				gameInfo = gameList.get(i);
				if ( currentApplicationPackageName.equals( gameInfo.appUrl ) ) {
					gameList.remove(i);
				} else {
					gameInfo.installed = packageNames.contains( gameInfo.appUrl );
				}				
			}
		}
	}	

	private static boolean isInstanceNull() {
		return instance == null;
	}

	private static boolean isInstanceActivityNull() {
		return instance.activity == null;
	}

	private static boolean isInstanceOrInstanceActivityNull() {
		return isInstanceNull() || isInstanceActivityNull();
	}

}
