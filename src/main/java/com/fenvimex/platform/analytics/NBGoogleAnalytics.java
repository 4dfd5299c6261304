/*
 * Wraps analytics so each event goes to two back ends: Google Analytics through EasyTracker and
 * Flurry. Every method is static, so the singleton from getInstance carries no state of its own.
 * setContext hands the context to EasyTracker, and activityStart and activityStop are meant to
 * bracket each activity's visible lifetime. trackEvent logs the call, sends it to EasyTracker, and
 * then sends the same four values to Flurry as a string map.
 */
package com.fenvimex.platform.analytics;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.fenvimex.coinpirates.common.Coins7Log;

import java.util.HashMap;

/**
 * Fenvimex Google Analytics Wrapper
 *
 */
public class NBGoogleAnalytics {

	
	/**
     * Prevent direct instance.
     **/
    private NBGoogleAnalytics() {}
    
    /** Holder for singleton instance */
    private static NBGoogleAnalytics s_cInstance = null;

    /**
     * @brief Get the singleton instance
     * @return NBGoogleAnalytics
     */
    public static final NBGoogleAnalytics getInstance() {
        if (s_cInstance == null) {
            s_cInstance = new NBGoogleAnalytics();
        }
        return s_cInstance;
    }
   
    /**
     * @brief Initialize the necessary instance methods
     * @return void
     */
    public static native void InitializeInstanceMethods();
    
    private static Context m_pContext = null;
    
    public static void setContext(Context context)
    {
    	m_pContext = context;
    	// EasyTracker keeps its own copy of the context, separate from the static field set just
    	// above.
    	EasyTracker.getInstance().setContext(context);
    }
    
    public static void activityStart(Activity activity) {
        EasyTracker.getInstance().activityStart(activity);
    }

    public static void activityStop(Activity activity) {
        EasyTracker.getInstance().activityStop(activity);// Pass the activity object to EasyTracker
    }
    
    public static void trackEvent(String category, String action, String label, long value)
    {
    	Coins7Log.d("Analytics", "NBGoogleAnalytics > trackEvent: " + category + ", " + action + ", " + label + ", " + value);
    	
    	EasyTracker.getTracker().trackEvent(category, action, label, value);
    	
    	HashMap<String, String> parameters = new HashMap<String, String>();
    	parameters.put("category", category);
    	parameters.put("action", action);
    	parameters.put("label", label);
    	parameters.put("value", String.valueOf(value));
    	
    	// Flurry uses the category as the event name and receives all four values as strings. The
    	// long value is converted with String.valueOf.
    	FlurryAgent.onEvent(category, parameters);
    }
    
    public static void trackTransaction(Transaction transaction)
    {
    	EasyTracker.getTracker().trackTransaction(transaction);
    }

}
