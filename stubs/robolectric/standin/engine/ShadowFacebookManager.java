/*
 * Stand-in for the game's native engine (not here): shadows FacebookManager's JNI methods and holds
 * what FacebookManager hands to the engine: the config, the friends, the app requests, the deleted
 * request id with its error flag, the help-request result and which callbacks came.
 */
package standin.engine;

import com.fenvimex.facebook.FacebookManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookManager.class)
public class ShadowFacebookManager {
	public static String s_config;
	/** each as "id,name,first_name,last_name,installed" */
	public static final List<String> s_friends = new ArrayList<String>();
	/** each as "requestId,senderId,senderName" */
	public static final List<String> s_appRequests = new ArrayList<String>();
	public static String s_deletedRequestId;
	public static boolean s_deletedRequestIdError;
	public static Boolean s_helpRequestSent;
	/** the names of the callbacks that came, in order */
	public static final List<String> s_callbacks = new ArrayList<String>();

	public static void reset() {
		s_config = null;
		s_friends.clear();
		s_appRequests.clear();
		s_deletedRequestId = null;
		s_deletedRequestIdError = false;
		s_helpRequestSent = null;
		s_callbacks.clear();
	}

	@Implementation
	protected static void setConfig(int size, String config) {
		s_config = config.substring(0, size);
	}

	@Implementation
	protected static void addReceivedFriend(String id, String name, String first_name, String last_name, boolean installed) {
		s_friends.add(id + "," + name + "," + first_name + "," + last_name + "," + installed);
	}

	@Implementation
	protected static void addReceivedAppRequest(String requestId, String id, String name) {
		s_appRequests.add(requestId + "," + id + "," + name);
	}

	@Implementation
	protected static void deleteAppRequestFinally(String apprequestId, boolean hasError) {
		s_deletedRequestId = apprequestId;
		s_deletedRequestIdError = hasError;
	}

	@Implementation
	protected static void onHelpRequestSent(boolean status) {
		s_helpRequestSent = status;
	}

	@Implementation
	protected static void receivedFriendListCallback() {
		s_callbacks.add("receivedFriendListCallback");
	}

	@Implementation
	protected static void receivedAppRequestsCallback() {
		s_callbacks.add("receivedAppRequestsCallback");
	}

	@Implementation
	protected static void deleteAppRequestCallback() {
		s_callbacks.add("deleteAppRequestCallback");
	}
}
