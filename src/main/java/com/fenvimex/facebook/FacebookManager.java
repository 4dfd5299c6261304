package com.fenvimex.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.fenvimex.coinpirates.common.BaseActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook manager class.
 */
public class FacebookManager {
	// Preferences.
	private static final String PREF_FACEBOOK = "FacebookManager";
	/**
	 * Stored in the "FacebookManager" preferences file under "FacebookManager::LoggedInOnce".
	 */
	private static final String PREF_FACEBOOK_LOGGED_IN_ONCE = PREF_FACEBOOK + "::LoggedInOnce";

	// Constants.
	private static final int BUFFER_SIZE = 1024;
	/**
	 * This is only the starting capacity. ByteArrayBuffer grows past 200 KB as 1024-byte chunks
	 * are appended.
	 */
	private static final int DOWNLOAD_SIZE = 200 * 1024;
	
	/** Handler class used to execute asynchronous request to Facebook. */
	private final class HandlerTask implements Runnable {
		static final int TASK_TYPE_GET_FRIEND_LIST = 1;
		static final int TASK_TYPE_GET_APP_REQUEST = 2;
		static final int TASK_TYPE_DELETE_APP_REQUEST = 3;
		
		int type;
		Object param;

		@Override
		public void run() {
			switch (type) {
			case TASK_TYPE_GET_APP_REQUEST:
				getAppRequestsTask();
				break;

			case TASK_TYPE_GET_FRIEND_LIST:
				getFriendListTask();
				break;
				
			case TASK_TYPE_DELETE_APP_REQUEST:
				deleteAppRequestTask(param);
				break;
				
			default:
				break;
			}
		}
	}
	
	/** Dialog used to show the messages select friend counts */
	static private class FacebookAlertDialogTask implements Runnable, DialogInterface.OnClickListener {
		String mMessage;
		WeakReference<Activity> mActivityRef;
	
		@Override
		public void run() {
			// Held weakly, so no dialog is shown if the activity is gone by the time the handler
			// runs this.
			final Activity activity = mActivityRef.get();
			if (null != activity) {
				new AlertDialog.Builder(activity)
					.setTitle("Facebook")
					.setMessage(mMessage)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, this)
					.create()
					.show();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();		
		}	
	}
	
	/** the task for download app requests from Facebook */
	private static final class AppRequestsTask implements Runnable {
		private WeakReference<Activity> mActivityRef;
		private Thread mTaskThread = null;
		private float mDelaySeconds;

		public synchronized void startNewThread(Activity activity, float delaySeconds) {
			if (null == mActivityRef || mActivityRef.get() != activity) {
				mActivityRef = new WeakReference<Activity>(activity);	
			}
			
			mDelaySeconds = delaySeconds;

			// Only one worker thread at a time. A call made while it is running only replaces the
			// activity reference and the delay; it does not start a second thread.
			if (null == mTaskThread) {
				mTaskThread = new Thread(this);
				mTaskThread.start();	
			}
		}
		
		@Override
		public void run() {
			Activity activity = mActivityRef.get();			
			if (null != activity) {
				try {
					// Waits at least one second, so a zero or negative delay still sleeps 1000 ms.
					mDelaySeconds = Math.max(1.0f, mDelaySeconds);
					// Multiplied before the cast, so fractions count: 2.5 gives 2500 ms.
					Thread.sleep((long) (mDelaySeconds * 1000L));
				} catch (Throwable e) {
				}
			}
			
			// Read again after the sleep, because the activity may have been collected in the
			// meantime; the request is skipped if it was.
			activity = mActivityRef.get();			
			if (null != activity) {
				s_instance.getAppRequestsHelper();
			}
			
			// Cleared under the same lock as startNewThread, so a later call sees null and starts
			// a new thread.
			synchronized (this) {
				mTaskThread = null;
			}
		}
	}
	
	/** the singleton instance of Facebook manager */
	private static FacebookManager s_instance;

	/** activity owning this manager */
	private final BaseActivity mActivity;
	
	/** handler used to display progress dialog and to do other UI related task */
	private final Handler mHandler;

	/** login callback */
	private final Session.StatusCallback mLoginCallback;
	
	/** Facebook configure property */
	private String mConfig; 

	/** Facebook app request deleted request ID */
	private String mDeletedRequestId;
	
	/** Facebook friend list result */
	private Vector<JSONObject> mFriendList;

	/** Facebook app request list result */
	private Vector<JSONObject> mAppRequestList;

	/** current logged in Facebook id */
	private String mUserId;
	
	/** Facebook app request deleted request id error flag */
	private boolean mDeletedRequestIdError;

	/** the task that downloads app requests after a delay */
	private final AppRequestsTask mAppRequestsTask;

	/** facebook manager initializer */
	public static void initialize(BaseActivity activity, Handler handler, Bundle savedInstanceState) {
		// singleton initialization
		s_instance = new FacebookManager(activity, handler, savedInstanceState);
		
		// JNI initialization
		nativeInit();
	}

	/** activity on result callback */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		final Session session = Session.getActiveSession();
		// Needs initialize() first. The constructor guarantees an active session exists.
		session.onActivityResult(s_instance.mActivity, requestCode, resultCode, data);
	}
	
	/** save instance state callback */
	public static void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}
	
	/** Show select friend count message */
	public static void showSelectFriendCountDialog(int count) {
		s_instance.showSelectFriendCountDialogHelper(count);
	}
	
	/** whether to show facebook gift UI to users; returns true with a probability of 31%. */
	public static boolean isShowFacebookWindow() {
		final int SDK_VERSION = Build.VERSION.SDK_INT;
		
		if (Build.VERSION_CODES.FROYO > SDK_VERSION) {
			// doesn't support older SDK
			return false;
		}

		// nextInt(100) yields 0 to 99, and 31 of those values (0 to 30) pass, which gives the 31%
		// chance. Below API 8 this always returns false.
		return (30 >= new Random().nextInt(100));
	}
	
	/** log in to Facebook
	 * @param showLoginUI true to show Facebook login UI, false to silently login if possible. 
	 */
	public static void login(boolean showLoginUI) {
		s_instance.loginHelper(showLoginUI);
	}
	
	/** check whether user is logged in or not */
	public static boolean isLoggedIn() {
		return s_instance.isSessionValidHelper();
	}
	
	/** sends friend list to native */
	public static void transferFriendListToNative() {
		s_instance.transferFriendListToNativeHelper();
	}
	
	/** downloads app requests from Facebook */
	public static void downloadAppRequests(float delaySeconds) {
		s_instance.downloadAppRequestsHelper(delaySeconds);
	}
	
	/** send app requests to native */
	public static void transferAppRequestsToNative() {
		s_instance.transferAppRequestsToNativeHelper();
	}	
	
	/** send help request to other players.
	 * @param message the body of application request message.
	 * @param toUserIds the recipients of the request.
	 */
	public static void sendHelpRequest(String message, String toUserIds) {
		s_instance.sendHelpRequestHelper(message, toUserIds);
	}

	/** deletes an app request.
	 * @param apprequestId the target app request id
	 */
	public static void deleteAppRequest(String apprequestId) {
		s_instance.deleteAppRequestHelper(apprequestId);
	}
	
	/** deletes an app request in native */
	public static void deleteAppRequestInNative() {
		s_instance.deleteAppRequestInNativeHelper();
	}
	
	/** constructor */
	private FacebookManager(BaseActivity activity, Handler handler, Bundle savedInstanceState) {
		mActivity = activity;
		mHandler = handler;
		mConfig = null;
		mLoginCallback = new LoginCallback();
		mDeletedRequestId = null;
		mAppRequestsTask = new AppRequestsTask();
		
		mFriendList = new Vector<JSONObject>();
		mAppRequestList = new Vector<JSONObject>();

		Session session = Session.getActiveSession();
		// An existing active session is reused. Otherwise one is restored from the saved state, or
		// a new one is created.
		if (null == session) {
			if (null == savedInstanceState) {
				session = new Session(activity);
			} else {
				session = Session.restoreSession(activity, null, mLoginCallback, savedInstanceState);
			}
			Session.setActiveSession(session);			
		}
	}
	
	/** Check if current session is valid. 
	 * @return true if and only if session is created and opened (logged in).  
	  */
	private boolean isSessionValidHelper() {
		Session session = Session.getActiveSession();
		if (null == session) {
			// null session is invalid
			return false;
		}
		
		return session.isOpened();
	}
	
	/** Log in to Facebook 
	 * @param showLoginUI TRUE to explicitly login, FALSE to silently login */
	private void loginHelper(boolean showLoginUI) {
		final int SDK_VERSION = Build.VERSION.SDK_INT;
		if (Build.VERSION_CODES.FROYO > SDK_VERSION) {
			// doesn't support older SDK
			if (showLoginUI) {
				showErrorDialog("Requires Android 2.2 and above.");
			}
			return;
		}

		SharedPreferences prefs = mActivity.getSharedPreferences(PREF_FACEBOOK, 0);
		if (showLoginUI) {
			// Remember the explicit login so later silent logins are allowed.
			Editor editor = prefs.edit();
			editor.putBoolean(PREF_FACEBOOK_LOGGED_IN_ONCE, true);
			editor.commit();			
		} else {
			// A silent login is skipped until an explicit login has been recorded at least once on
			// this device.
			if (!prefs.getBoolean(PREF_FACEBOOK_LOGGED_IN_ONCE, false)) {
				return;
			}
		}

		Session session = Session.getActiveSession();
		if (session != null) {
			// && binds tighter than ||. A session that is neither opened nor closed, or one with a
			// loaded token, is opened in place. Any other state goes through openActiveSession.
			if (!session.isOpened() && !session.isClosed() || session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				final OpenRequest request = new OpenRequest(mActivity).setCallback(mLoginCallback).setPermissions(null);
				session.openForRead(request);
			} else {
				Session.openActiveSession(mActivity, showLoginUI, mLoginCallback);
			}
		}
	}
	
	/** privately log out */
	@SuppressWarnings("unused")
	private void logoutHelper() {
		final Session session = Session.getActiveSession(); 
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}
	
	/** Gets list of friends from Facebook 
	 * <p> friendlist results are stored in mFriendList. 
	 */
	public void getFriendList() {
		HandlerTask task = new HandlerTask();
		task.type = HandlerTask.TASK_TYPE_GET_FRIEND_LIST;
		mHandler.post(task);
	}
	
	/** requests the friend list from Facebook */
	private void getFriendListTask() {
		FriendListCallback callback = new FriendListCallback();
		
		Request request = Request.newGraphPathRequest(callback.mSession, "me/friends", callback);
		final Bundle param = new Bundle();
		param.putString("fields", "id,name,first_name,last_name,installed");
		request.setParameters(param);
		
		Request.executeBatchAsync(request);
	}
	
	/** friend list facebook object callback class */
	private static final class FriendListCallback implements Request.Callback {
		private final Session mSession;
		
		FriendListCallback() {
			mSession = Session.getActiveSession();
		}
		
		/** called when Facebook friend list request completes */
		@Override
		public void onCompleted(Response response) {
			s_instance.clearFriendList();
			
			if (null == response) {
				s_instance.hideProgressDialog();
				s_instance.showErrorDialog("Facebook error");
				return;
			}
			
			FacebookRequestError error = response.getError();
			if (null != error) {
				s_instance.hideProgressDialog();

				String msg = error.getErrorMessage();
				if (null == msg) {
					msg = error.toString();
				}
			} else if (Session.getActiveSession() == mSession) {
				final GraphObject value = response.getGraphObject();
				final JSONArray valueArray = (JSONArray) value.getProperty("data");
				
				// Native is told about friends only when at least one came back. App requests are
				// fetched either way.
				if (0 < valueArray.length()) {
					parseFriendList(valueArray);
					receivedFriendListCallback();
				}				

				s_instance.getAppRequestsHelper();
			}
		}
		
		/** parse friend list JSONArray */
		private void parseFriendList(final JSONArray friendArray) {
			final int friendCount = friendArray.length();

			for (int i = 0; friendCount > i; i++) {
				final JSONObject currentUser = friendArray.optJSONObject(i);
				if (null != currentUser) {
					s_instance.addFriend(currentUser);
				}
			}
		}
	}

	/** Facebook callback class to login */
	private static class LoginCallback implements Session.StatusCallback, Runnable {
		
		private boolean mGetConfig = false;
		
		@Override
		public void call(Session session, SessionState state, Exception e) {
			if (state.isOpened()) {
				// Hidden again when the app-request callback completes or fails.
				s_instance.showProgressDialog();
				mGetConfig = true;
				s_instance.mHandler.post(this);
			} else {				
				if (null != e && !(e instanceof FacebookOperationCanceledException)) {
					String msg = e.getMessage();
					if (null == msg) {
						msg = e.toString();						
					}
				}
			}
		}

		@Override
		public void run() {
			// The same object runs twice. First it runs on the handler with the flag set and
			// starts a thread. The flag is reset before that, so the thread takes the download
			// branch.
			if (mGetConfig) {
				mGetConfig = false;
				
				// download Facebook config file
				new Thread(this).start();
			} else {
				byte[] config = null;
				try {
					config = downloadFromUrl("https://static.game.example/conf/gift.conf");
					// If the download fails, config is null and new String throws
					// NullPointerException. That is caught, mConfig keeps its previous value, and
					// the friend list is still requested.
					s_instance.mConfig = new String(config);
				} catch (Throwable e) {
				}
				
				// Login leads to the config, then the friend list, then (from FriendListCallback)
				// the app requests.
				s_instance.getFriendList();
			}
		}
	}
	
	/** send help facebook object callback class */
	private static final class HelpRequestDialogTask implements Runnable, WebDialog.OnCompleteListener {
		String mMessage;
		String mTo;
		
		@Override
		public void run() {
			final Bundle params = new Bundle();
			params.putString("message", mMessage);
			params.putString("to", mTo);
			// Asks the apprequests dialog to skip confirmation for repeat recipients.
			params.putString("frictionless", "1");
			
			final WebDialog.Builder builder = new WebDialog.Builder(s_instance.mActivity, Session.getActiveSession(), "apprequests", params).setOnCompleteListener(this);
			
			final WebDialog dialog = builder.build();
		    final Window dialogWindow = dialog.getWindow();
		    // Set before show() so the dialog opens fullscreen.
		    dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    	
		    dialog.show();
		}
		
		/** Facebook dialog callback */
		@Override
		public void onComplete(Bundle values, final FacebookException error) {
			// Only a "request" key in the result counts as sent. Cancel, error or null values
			// report false.
			if (null != values && values.containsKey("request")) {
			    onHelpRequestSent(true);
			} else {
				onHelpRequestSent(false);
			}
			
			if (null != error && !(error instanceof FacebookOperationCanceledException)) {
				String msg = error.getMessage();
				if (null == msg) {
					msg = error.toString();						
				}
			}
		}
	}

	/** send help request to other Facebook friends 
	 * @param message the body of application request message.
	 * @param toUserIds the recipients of the request.  */
	private void sendHelpRequestHelper(String message, String toUserIds) {
		HelpRequestDialogTask task = new HelpRequestDialogTask();
		task.mMessage = message;
		task.mTo = toUserIds;
		
		mHandler.post(task);
	}
	
	/** Request app requests from facebook. */
	public void getAppRequestsHelper() {
		HandlerTask task = new HandlerTask();
		task.type = HandlerTask.TASK_TYPE_GET_APP_REQUEST;
		mHandler.post(task);		
	}
	
	/** load app requests from Facebook and store it in mAppRequestList */
	public void getAppRequestsTask() {
		AppRequestsCallback callback = new AppRequestsCallback();
		
		Request request = Request.newGraphPathRequest(callback.mSession, "me", callback);
		final Bundle param = new Bundle();
		param.putString("fields", "apprequests");
		request.setParameters(param);
		
		Request.executeBatchAsync(request);
	}
	
	/** downloads app requests now unless a positive delay is given; logs in silently when not logged in */
	public void downloadAppRequestsHelper(float delaySeconds) {
		if (isSessionValidHelper()) {
			// The negated test also treats zero, negative and NaN as "now". A positive delay
			// fetches them on AppRequestsTask's thread once it has passed.
			if (!(0.0f < delaySeconds)) {
				getAppRequestsHelper();
			} else {
				mAppRequestsTask.startNewThread(mActivity, delaySeconds);
			}
		} else {
			// Not logged in: the silent login fetches the app requests through the login chain. It
			// does nothing if no explicit login has been recorded.
			loginHelper(false);
		}
	}
	
	/** app request facebook object callback class */
	private static final class AppRequestsCallback implements Request.Callback {
		private final Session mSession;
		
		AppRequestsCallback() {
			mSession = Session.getActiveSession();
		}
		
		/** called when Facebook app requests request completes */
		@Override
		public void onCompleted(Response response) {
			s_instance.clearAppRequestList();
			
			if (null == response) {
				s_instance.hideProgressDialog();
				s_instance.showErrorDialog("Facebook error");
				return;
			}
			
			FacebookRequestError error = response.getError();
			if (null != error) {
				s_instance.hideProgressDialog();
				
				String msg = error.getErrorMessage();
				if (null == msg) {
					msg = error.toString();
				}
			} else if (Session.getActiveSession() == mSession) {
				// With no pending requests the property is absent. The loop is then skipped and
				// native is notified with an empty list.
				JSONObject value = (JSONObject) response.getGraphObject().getProperty("apprequests");
				JSONArray valueArray = null;
				
				if (null != value) {
					valueArray = value.optJSONArray("data");
				}
				
				if (null != valueArray) {
					for (int i = 0; valueArray.length() > i; i++) {				
						value = valueArray.optJSONObject(i);
						
						if (null != value) {
							s_instance.addAppRequest(value);
						}
					}				
				}
				
				// Called only for the active session, and after the list is filled, so native can
				// pull it with transferAppRequestsToNative.
				receivedAppRequestsCallback();
		
				s_instance.hideProgressDialog();
			}
		}
	}

	/** deletes app request from Facebook.
	 * @param apprequestId the target app request id  */
	public void deleteAppRequestHelper(String apprequestId) {
		// Shown here and hidden by DeleteAppRequestCallback or by the catch in
		// deleteAppRequestTask.
		showProgressDialog();
		
		HandlerTask task = new HandlerTask();
		task.type = HandlerTask.TASK_TYPE_DELETE_APP_REQUEST;
		task.param = apprequestId;
		mHandler.post(task);
	}
		
	public void deleteAppRequestTask(Object param) {
		try {
			final String apprequestId = (String) param;
			
			DeleteAppRequestCallback callback = new DeleteAppRequestCallback(apprequestId);
			
			// DELETE on the graph path equal to the request id.
			Request request = new Request(callback.mSession, apprequestId, new Bundle(), HttpMethod.DELETE, callback);
			Request.executeBatchAsync(request);
		} catch (Throwable e) {
			hideProgressDialog();
		}
	}
	
	/** app request delete facebook object callback class */
	private static class DeleteAppRequestCallback implements Request.Callback {
		private final Session mSession;
		private final String mRequestId;
		
		DeleteAppRequestCallback(String requestId) {
			mSession = Session.getActiveSession();
			mRequestId = requestId;
		}
		
		/** called when Facebook app request delete completes */
		@Override
		public void onCompleted(Response response) {
			if (null != response) {
				try {
					FacebookRequestError error = response.getError();				
					// Only the latest id and its error flag are kept. A second completion before
					// native pulls them overwrites the first.
					s_instance.addDeleteAppRequest(mRequestId, null != error);
				} catch (Throwable e) {
				}
			}

			// The progress is hidden even when response is null, although native then gets no
			// delete callback.
			s_instance.hideProgressDialog();
		}
	}
	
	/** show Facebook "Select n Friends" counter. */
	private void showSelectFriendCountDialogHelper(int count) {
		FacebookAlertDialogTask task = new FacebookAlertDialogTask();
		task.mActivityRef = new WeakReference<Activity>(mActivity);
		// For example, 3 gives "3 selected!".
		task.mMessage = count + " selected!";
		
		mHandler.post(task);
	}
	
	/** show Facebook AlertDialog. */
	private void showErrorDialog(String message) {
		// Any message containing "json" or "http", in any case, is suppressed. No dialog is shown.
		String msg = message.toLowerCase();
		if (msg.contains("json") || msg.contains("http")) {
			return;
		}
		
		FacebookAlertDialogTask task = new FacebookAlertDialogTask();
		task.mActivityRef = new WeakReference<Activity>(mActivity);
		task.mMessage = message;
		
		mHandler.post(task);
	}

	/** show progress dialog. */
	private void showProgressDialog() {
		mActivity.startProgress();
	}

	/** hide progress dialog. */
	private void hideProgressDialog() {
		mActivity.dismissProgress();
	}
	
	/** clear friend list */
	private void clearFriendList() {
		if (null != mFriendList) {
			mFriendList.clear();
		} else {
			mFriendList = new Vector<JSONObject>();
		}
	}
	
	/** add friend to friend list */
	private synchronized void addFriend(JSONObject friend) {
		if (null != mFriendList) {
			mFriendList.add(friend);
		}
	}
	
	/** clear app request list */
	private void clearAppRequestList() {
		if (null != mAppRequestList) {
			mAppRequestList.clear();
		} else {
			mAppRequestList = new Vector<JSONObject>();
		}
	}
	
	/** add app request to app request list */
	private synchronized void addAppRequest(JSONObject appRequest) {
		if (null != mAppRequestList) {
			mAppRequestList.add(appRequest);
		}
	}
	
	/** add deleted app requests id */
	private synchronized void addDeleteAppRequest(String deletedId, boolean hasError) {
		mDeletedRequestId = deletedId;
		mDeletedRequestIdError = hasError;
		
		deleteAppRequestCallback();
	}
	
	/** delete app request in native */
	private synchronized void deleteAppRequestInNativeHelper() {
		try {
			// The id is handed to native once and then cleared. A repeated call does nothing until
			// the next deletion completes.
			if (null != mDeletedRequestId) {
				deleteAppRequestFinally(mDeletedRequestId, mDeletedRequestIdError);			
				mDeletedRequestId = null;
			}			
		} catch (Throwable e) {			
		}
	}
	
	/** send friend list to native */
	private synchronized void transferFriendListToNativeHelper() {		
		// The config is passed once and then dropped. Later transfers send only friends.
		if (null != mConfig) {
			setConfig(mConfig.length(), mConfig);
			mConfig = null;
		}
		
		if (null != mFriendList) {
			final int friendCount = mFriendList.size();
			
			for (int i = 0; friendCount > i; i++) {
				final JSONObject currentUser = mFriendList.get(i);
				
				if (null != currentUser) {
					// A missing id is passed as null, and the missing string fields as "".
					final String id = currentUser.optString("id", null);
					final String name = currentUser.optString("name", "");					
					final String first_name = currentUser.optString("first_name", "");
					final String last_name = currentUser.optString("last_name", "");
					final boolean installed = currentUser.optBoolean("installed", false);
					
					addReceivedFriend(id, name, first_name, last_name, installed);
				}
			}

			// Cleared after sending, so each batch reaches native only once.
			mFriendList.clear();
		}
	}
	
	/** send app request to native */
	private synchronized void transferAppRequestsToNativeHelper() {
		if (null != mAppRequestList) {
			final int count = mAppRequestList.size();
			
			for (int i = 0; count > i; i++) {
				final JSONObject currentRequest = mAppRequestList.get(i);
				JSONObject from;
				String requestId;
				String id; 
				String name;

				if (null != currentRequest) {
					from = currentRequest.optJSONObject("from");
					// Requests without a "from" object are skipped.
					if (null != from) {
						requestId = currentRequest.optString("id", null); 
						id = from.optString("id", null);
						name = from.optString("name", null);
						addReceivedAppRequest(requestId, id, name);
					}
				}
			}

			mAppRequestList.clear();
		}
		
	}
	
	/** Downloads file from the given URL.
	 * @param strUrl the target url to download.
	 * @return the content of downloaded file, or null on failure.
	 */
	private static byte[] downloadFromUrl(String strUrl) {
		int read;
		InputStream is = null;
		BufferedInputStream in = null;	        
		ByteArrayBuffer bb = null;
		byte[] result = null;

		try {
			URL url = new URL(strUrl);
			URLConnection urlConnection = url.openConnection();
			is = urlConnection.getInputStream();
			in = new BufferedInputStream(is);
			bb = new ByteArrayBuffer(DOWNLOAD_SIZE);

			byte[] buffer = new byte[BUFFER_SIZE];
			while (-1 != (read = in.read(buffer))) {
				bb.append(buffer, 0, read);
			}
			// Any failure leaves result null, and callers get null rather than an exception.
			result = bb.toByteArray();
		} catch (Throwable e) {			
		} finally {
			// Closing the buffered stream also closes the underlying one. The second close is
			// guarded separately.
			if (null != in) {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
			
			if (null != is) {
				try {
					is.close();
				} catch (Throwable e) {
				}
			}
		}

		return result;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// JNI methods
	//////////////////////////////////////////////////////////////////////////////////

	/** native JNI initializer */
	public static native void nativeInit();

	/** notifies native whether the help request was sent */
	public static native void onHelpRequestSent(boolean status);
	
	/** closes the Facebook window in native */
	public static native void closeFacebookWindow();

	/** received Facebook friend list callback */
	public static native void receivedFriendListCallback();
	
	/** received Facebook apprequests callback */
	public static native void receivedAppRequestsCallback();

	/** sends Facebook config file to native */
	public static native void setConfig(int size, String config);
	
	/** adds individual friend */
	public static native void addReceivedFriend(String id, String name, String first_name, String last_name, boolean installed);

	/** adds individual app request */
	public static native void addReceivedAppRequest(String requestId, String id, String name);
	
	/** app request delete callback */
	public static native void deleteAppRequestCallback();
	
	/** finally deletes app request.
	 * @param apprequestId deleted request id
	 * @param hasError true if previous deleting operation is failed */
	public static native void deleteAppRequestFinally(String apprequestId, boolean hasError);
	
	/** checks whether is the current app is showing Facebook window or not */
	public static native boolean isShowingFacebookWindow();

	/** Status of delete request.
	 * @param status true if succeed, false to failed.
	 */
	public static native void onDeleteRequestSent(boolean status);
}
