/*
 * Callback taking an account id and request text for UI updates.
 */
package com.belrarex.zula;

public interface SocialNetSendingDelegate
{
	void updateUIFromAccountRequest(String accountId, String szRequest);
}
