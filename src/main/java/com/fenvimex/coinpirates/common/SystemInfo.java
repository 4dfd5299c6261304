/*
 * Returns a network connectivity code from a Context held in a static field. setContext must be
 * called before getInternetConnectionStatus, because without a context the lookup throws a
 * NullPointerException, which is caught, and the result is 0.
 */
package com.fenvimex.coinpirates.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemInfo {
	
	private static Context mContext = null;
	
	
	public static void setContext(Context iContext) {
		mContext = iContext;
	}

	/**
	 * get connection type.
	 * 
	 * @return 0 : connected to none
	 *         1 : connected to wifi 
	 *         2 : connected to mobile network
	 */
	public static int getInternetConnectionStatus() {
		// The result stays 0 when no network is active, because the null NetworkInfo throws and is
		// caught, and also when a connected network is neither wifi nor mobile.
		int iStatus = 0;
	    try {
	        ConnectivityManager pConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo pNetworkInfo = pConnectivity.getActiveNetworkInfo();
	        
	        if (pNetworkInfo.isConnected()) {			
				int iType = pNetworkInfo.getType();
				int iSubtype = pNetworkInfo.getSubtype();
				
                if (iType == ConnectivityManager.TYPE_WIFI) {
                	iStatus = 1;
                    
                } else if (iType == ConnectivityManager.TYPE_MOBILE) {
                	iStatus = 2;
                }
                
	            // Connections are logged at error level even on success.
	            Coins7Log.e("SystemInfo", "getInternetConnectionStatus > TYPE = "+iType+" SUBTYPE = "+iSubtype);
			}
			
	    } catch (NullPointerException npe) {
	        Coins7Log.e("SystemInfo", "NPE > "+npe.getMessage());
	        Coins7Log.e("SystemInfo", "NPE >"+npe.getStackTrace());
	        
	    } catch (Exception e) {
	        Coins7Log.e("SystemInfo", "Ex > "+e.getMessage());
	        Coins7Log.e("SystemInfo", "Ex >"+e.getStackTrace());
	    }
	    
		return iStatus;
	}
}
