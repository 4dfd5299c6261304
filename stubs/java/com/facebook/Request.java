/*
 * Stand-in for the Facebook Android SDK 3's Request, with Facebook's Graph side kept in memory:
 * the user's friends and pending app requests, set by a run as its input, and the app requests the
 * user sent. Requests answer on the main looper, as the real ones do.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private static JSONArray s_friends = new JSONArray();
	private static JSONArray s_appRequests = new JSONArray();
	private static JSONArray s_sentRequests = new JSONArray();
	private static int s_nextRequestId = 1;

	private final Session mSession;
	private final String mGraphPath;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;
	private Bundle mParameters;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = (parameters == null) ? new Bundle() : parameters;
		mHttpMethod = httpMethod;
		mCallback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public static void executeBatchAsync(Request... requests) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Response response = request.execute();
					if (request.mCallback != null) {
						request.mCallback.onCompleted(response);
					}
				}
			});
		}
	}

	/** The user's friends, each with id, name, first_name, last_name and installed. */
	public static synchronized void setFriends(JSONArray friends) {
		s_friends = friends;
	}

	/** The user's pending app requests, each with id and from {id, name}. */
	public static synchronized void setAppRequests(JSONArray appRequests) {
		s_appRequests = appRequests;
	}

	/** The app requests the user sent, each with id, to and message. */
	public static synchronized JSONArray getSentRequests() {
		return s_sentRequests;
	}

	public static synchronized String addSentRequest(String to, String message) {
		try {
			String requestId = String.valueOf(s_nextRequestId++);
			s_sentRequests.put(new JSONObject().put("id", requestId).put("to", to).put("message", message));
			return requestId;
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
	}

	private Response execute() {
		synchronized (Request.class) {
			if (mSession == null || !mSession.isOpened()) {
				return new Response(null, new FacebookRequestError("An active session is required"));
			}
			try {
				if (HttpMethod.DELETE == mHttpMethod) {
					for (int i = 0; i < s_appRequests.length(); i++) {
						if (mGraphPath.equals(s_appRequests.getJSONObject(i).optString("id"))) {
							s_appRequests.remove(i);
							return new Response(new GraphObject(new JSONObject().put("success", true)), null);
						}
					}
				} else if ("me/friends".equals(mGraphPath)) {
					return new Response(new GraphObject(new JSONObject().put("data", new JSONArray(s_friends.toString()))), null);
				} else if ("me".equals(mGraphPath) && "apprequests".equals(mParameters.getString("fields"))) {
					JSONObject me = new JSONObject();
					if (s_appRequests.length() > 0) {
						me.put("apprequests", new JSONObject().put("data", new JSONArray(s_appRequests.toString())));
					}
					return new Response(new GraphObject(me), null);
				}
			} catch (JSONException e) {
				return new Response(null, new FacebookRequestError(e.getMessage()));
			}
			return new Response(null, new FacebookRequestError("Unsupported request: " + mHttpMethod + " " + mGraphPath));
		}
	}
}
