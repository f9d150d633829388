/*
 * A LoginSuccess event that holds the credentials used to log in. Its source is always APP, and
 * both values can be replaced later.
 */
package com.belmevia.sdk.pub.c2callclient.events;

public class LoginSuccessEvent extends SCEvent {
	private String _email;
	private String _password;
	
	public LoginSuccessEvent(String email, String password) {
		super(C2CallEventType.LoginSuccess, SCEventSource.APP);
		_email = email;
		_password = password;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String _email) {
		this._email = _email;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String _password) {
		this._password = _password;
	}
}
