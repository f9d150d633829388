/* Stand-in for the VoIP SDK's ApiClient, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip;

import com.belmevia.sdk.pub.client.APIResponse;
import org.w3c.dom.Document;

import java.net.MalformedURLException;
import java.util.List;

/**
 * The SDK's server is not reachable here: every request answers with an empty result (null,
 * false or 0).
 */
public class ApiClient {
	private String sessionId;

	public ApiClient(String serverUrl) {
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean checkAccount(String account) {
		return false;
	}

	public boolean checkPassword(String password) {
		return false;
	}

	public boolean checkUsername(String username) {
		return false;
	}

	public void confirmFriendsArray(String[] userIds) {
	}

	public boolean deleteAccount(String password) {
		return false;
	}

	public Document getCallMeLinkDocument() {
		return null;
	}

	public String getCallRate(String phone, String currencyCode, String video, boolean group) {
		return null;
	}

	public String getContactInfo(String phone, boolean sip) {
		return null;
	}

	public List<String> getCookies() {
		return null;
	}

	public String getDeviceConfig(String model) {
		return null;
	}

	public String getGroupInfo(String id) {
		return null;
	}

	public String getLocale() {
		return null;
	}

	public String getPhoneNumber(String sipUri) {
		return null;
	}

	public String getServerInfo() {
		return null;
	}

	public long getServerTime() {
		return 0;
	}

	public String getServerValue(String parameter) {
		return null;
	}

	public APIResponse getSessionKey(String username, String accountId, String server) {
		return null;
	}

	public APIResponse getSessionKeyByEmail(String email) {
		return null;
	}

	public String getSipUri(String number) {
		return null;
	}

	public int getTariff(String username, String accountId, boolean ignoreTrial) {
		return 0;
	}

	public String getUser(String account, String accountId) {
		return null;
	}

	public String getUserInfo() {
		return null;
	}

	public String inviteContact(String inviteXml) {
		return null;
	}

	public boolean isBlocked(String name) {
		return false;
	}

	public boolean isCallable(String name) {
		return false;
	}

	public boolean isFriend(String username) {
		return false;
	}

	public boolean isProxyAvailable(String proxy) {
		return false;
	}

	public String lookupAccount(String username, String filter) {
		return null;
	}

	public String registerAccount(String registrationXml, boolean emailValid) {
		return null;
	}

	public boolean registerAps(int deviceType, int type, String uniqueId) {
		return false;
	}

	public boolean removeCallHistory(List<String> callIds) {
		return false;
	}

	public boolean removeChatHistory(String name) {
		return false;
	}

	public boolean removeContact(String contact) {
		return false;
	}

	public boolean removeFriend(String name) {
		return false;
	}

	public void removeFriendsArray(String[] userIds) {
	}

	public boolean removeMessageHistory(List<String> messageIds) {
		return false;
	}

	public boolean renewSession(String externalAddress) {
		return false;
	}

	public String requestPayment(String currency, int amount, String message) throws MalformedURLException {
		return null;
	}

	public boolean setAutoLogin(boolean enabled) {
		return false;
	}

	public boolean submitReport(int reportType, String problemInfo, String problem, String suggestion, String email) {
		return false;
	}

	public String updateProfile(String profileXml) {
		return null;
	}

	public boolean writeContact(String contactXml) {
		return false;
	}
}
