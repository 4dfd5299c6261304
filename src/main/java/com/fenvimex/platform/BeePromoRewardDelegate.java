/*
 * Callback that receives the integer reward amount when a pending promo reward is granted.
 */
package com.fenvimex.platform;

public interface BeePromoRewardDelegate
{	
	public void giveReward(int iAmount);
}
