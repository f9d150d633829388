/* Stand-in for the VoIP SDK's SCRegistrationData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

import com.belmevia.sdk.lib.common.model.Registration;

/**
 * A new account's data. The getters besides getEmail are read by the stand-in SCCoreFacade.
 */
public class SCRegistrationData implements Registration.Data {

	private String firstName;
	private String lastName;
	private String email;
	private String password;

	public SCRegistrationData() {
	}

	/**
	 * Only the names, email and password are kept; the third, sixth and seventh values have no
	 * use without the server.
	 */
	public SCRegistrationData(String firstName, String lastName, String phone, String email, String password,
			String country, String openId) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String toXml() {
		return "<registration><firstname>" + SCProfile.xml(firstName) + "</firstname><lastname>"
				+ SCProfile.xml(lastName) + "</lastname><email>" + SCProfile.xml(email) + "</email><password>"
				+ SCProfile.xml(password) + "</password></registration>";
	}
}
