/*
 * Promo rewards pass through two steps, using one private preferences store that setContext must
 * open first. recordPendingReward parses a reward string. If the package named by its scheme value
 * is not installed, it saves the raw string and can open the link, ending the process. Later,
 * checkPendingReward reloads the saved string and parses it again. If that package is now
 * installed and the promo id differs from the last one granted, it hands the amount to the
 * delegate. Both steps leave their results in the shared m_sz fields that parseReward fills.
 */
package com.fenvimex.platform;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.fenvimex.coinpirates.MainActivity;

public class BeePromoReward
{
	/**
	 * Keys searched for in a reward string. Reward, scheme and link are required, and the promo id
	 * is optional.
	 */
	private static final String BPR_KEY_REWARD = "nbprrwd";
	private static final String BPR_KEY_SCHEME = "nbprsch";
	private static final String BPR_KEY_LINK = "nbprlnk";
	private static final String BPR_KEY_PROMOID = "nbprpid";
	
	/**
	 * This one name serves both as the preferences file name and as the key of the pending reward
	 * string inside that file.
	 */
	private static final String PREF_KEY_BPR_KEYCHAIN = "com.fenvimex.platform.promo.PENDING";
	private static final String PREF_KEY_BPR_PROMOID = "com.fenvimex.platform.promo.PROMOID";
	
	private String m_szReward = null;
	private String m_szScheme = null;
	private String m_szLink = null;
	private String m_szPromoId;
	
	private Context 					m_pContext = null;
	private BeePromoRewardDelegate 		m_pDelegate = null;
	
	private SharedPreferences m_pSharedPref = null;
	
	private BeePromoReward()
	{	
	}

	private static BeePromoReward s_cInstance = null;
	
	public static BeePromoReward getInstance()
	{
		if (s_cInstance == null)
		{
			s_cInstance = new BeePromoReward();
		}
		
		return s_cInstance;
	}
	
	public void setContext(Context pContext)
	{
		m_pContext = pContext;
		
		// The preferences store is opened only once, from the first non-null context. Later calls
		// replace the context but keep the store.
		if (m_pSharedPref == null && pContext != null)
		{
			m_pSharedPref = pContext.getSharedPreferences(PREF_KEY_BPR_KEYCHAIN, Context.MODE_PRIVATE);
		}
	}

	public Context getContext()
	{
		return m_pContext;
	}
	
	public void setDelegate(BeePromoRewardDelegate pDelegate)
	{
		m_pDelegate = pDelegate;
	}
	
	/**
	 * Fills the fields in a fixed order and stops at the first required key that is missing. So a
	 * failed parse can still overwrite earlier fields, yet return false. Each lookup takes the
	 * first match anywhere in the string. Example: "nbprrwd=50&nbprsch=pkg&nbprlnk=L" matches
	 * nbprrwd at 0. Its value starts at 0+7+1=8 and ends at the '&' at 10, giving "50". There is
	 * no nbprpid, so the promo id becomes "".
	 */
	private boolean parseReward(String szReward)
	{
		boolean bFound = false;
		
		if (szReward != null && szReward.length() != 0)
		{
			int iLength = szReward.length();
			
			String szKeyword = BPR_KEY_REWARD;
			int iIndex =  szReward.indexOf(szKeyword);
			
			if (iIndex >= 0)
			{
				// Skips the key and the one separator character after it.
				iIndex += szKeyword.length() + 1;
				int iEnd = szReward.indexOf("&", iIndex);
				
				// The last value in the string has no '&' after it, so it runs to the end.
				if (iEnd < 0)
				{
					iEnd = iLength;
				}
				
				m_szReward = szReward.substring(iIndex, iEnd);
				Log.e("Reward", "Reward = " + m_szReward);
				
				szKeyword = BPR_KEY_SCHEME;
				iIndex =  szReward.indexOf(szKeyword);
				
				if (iIndex >= 0)
				{
					iIndex += szKeyword.length() + 1;
					iEnd = szReward.indexOf("&", iIndex);
					
					if (iEnd < 0)
					{
						iEnd = iLength;
					}
					
					m_szScheme = szReward.substring(iIndex, iEnd);
					Log.e("Reward", "Scheme = " + m_szScheme);
					
					szKeyword = BPR_KEY_LINK;
					iIndex =  szReward.indexOf(szKeyword);
					
					if (iIndex >= 0)
					{
						iIndex += szKeyword.length() + 1;
						iEnd = szReward.indexOf("&", iIndex);
						
						if (iEnd < 0)
						{
							iEnd = iLength;
						}
						
						m_szLink = szReward.substring(iIndex, iEnd);
						Log.e("Reward", "Link = " + m_szLink);
						
						szKeyword = BPR_KEY_PROMOID;
						iIndex =  szReward.indexOf(szKeyword);
						
						if (iIndex < 0)
						{
							m_szPromoId = "";
						}
						else
						{
							iIndex += szKeyword.length() + 1;
							iEnd = szReward.indexOf("&", iIndex);
							
							if (iEnd < 0)
							{
								iEnd = iLength;
							}
							
							m_szPromoId = szReward.substring(iIndex, iEnd);
						}
						Log.e("Reward", "PromoId = " + m_szPromoId);
						bFound = true;
					}
				}
			}
		}
		
		return bFound;
	}
	
	// Return true if new reward
	public boolean checkPendingReward()
	{
		boolean bResult = false;
		
		if (m_pSharedPref != null)
		{
			SharedPreferences.Editor edit = m_pSharedPref.edit();
			
			String szReward = getPendingReward();
			
			if (szReward == null || szReward.length() == 0)
			{
				bResult = false;
			}
			else
			{
				boolean bParse = parseReward(szReward);
				
				if (bParse && m_pDelegate != null)
				{
					String szPrevReward = m_pSharedPref.getString(PREF_KEY_BPR_PROMOID, "");

					// A reward is granted when no promo id is stored, or the stored one differs.
					// For example, stored "" with new "" still grants, while stored "A" with new
					// "A" does not. The scheme value is looked up as a package name, which must be
					// installed.
					if ((szPrevReward == null || szPrevReward.length() <= 0 || !szPrevReward.equals(m_szPromoId)) &&
						getInstalledPackage(m_szScheme) != null)
					{
						// Give reward
						bResult = true;
						
						try
						{
							// If the amount is not an integer, the exception is caught and the
							// promo id is not stored, though the result stays true.
							m_pDelegate.giveReward(Integer.parseInt(m_szReward));
							edit.putString(PREF_KEY_BPR_PROMOID, m_szPromoId);
						}
						catch (Exception e)
						{
							Log.e("Reward", "unable to give reward: " + m_szReward);
						}
					}
				}
				
				// The pending string is cleared whenever a non-empty one was found, whether or not
				// a reward was given. A parse failure or a missing delegate therefore drops it
				// too.
				edit.putString(PREF_KEY_BPR_KEYCHAIN, "");
				edit.commit();
			}
		}

		return bResult;
	}
	
	public String getPendingReward()
	{
		String szReward = "";
		if (m_pSharedPref != null)
		{
			szReward = m_pSharedPref.getString(PREF_KEY_BPR_KEYCHAIN, "");
		}
		return szReward;
	}
	
	public boolean recordPendingReward(String szReward, boolean bOpenLink)
	{	
		boolean bResult = false;
		
		if (m_pSharedPref != null)
		{
			boolean bParse = parseReward(szReward);
			
			if (bParse == true)
			{
				PackageInfo pInstalled = getInstalledPackage(m_szScheme);
				
				// Saves only while the target package is absent. If it is installed, nothing is
				// stored and false is returned.
				if (pInstalled == null)
				{
					SharedPreferences.Editor edit = m_pSharedPref.edit();
				
					edit.putString(PREF_KEY_BPR_KEYCHAIN, szReward);
					edit.commit();
					
					bResult = true;
					
					if (bOpenLink)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_szLink));
						intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						// Checks that some activity can handle the link before launching it. This
						// step relies on the context given to setContext.
						ActivityInfo activity = intent.resolveActivityInfo(m_pContext.getPackageManager(), 0);
						// With no app for the link, the game stays open.
						if (activity != null)
						{
							Log.e("Reward", "name = "+activity.name+" package = "+activity.packageName);
							m_pContext.startActivity(intent);
							MainActivity.getMainActivity().removeCurrentFragment();
							MainActivity.getMainActivity().finish();
							// Ends the process after the link opens, so true is never returned on
							// this path.
							System.exit(0);
						}
					}
				}
			}
 		}
		
		return bResult;
	}
	
	public PackageInfo getInstalledPackage(String szPackageName)
	{
		PackageInfo pResult = null;
		
		if (m_pContext != null)
		{
			PackageManager packageManager = m_pContext.getPackageManager();
		
			try
			{
				// Returns null when the package is not found, and also when no context has been
				// set.
				pResult = packageManager.getPackageInfo(szPackageName, PackageManager.GET_ACTIVITIES);
			    
			}
			catch (PackageManager.NameNotFoundException e)
			{
				pResult = null;
			}
		}
		return pResult;
	}
}
