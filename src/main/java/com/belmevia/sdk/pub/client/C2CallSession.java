/*
 * Wraps an APIResponse with a user name and an expiry time so that the three can be stored and
 * restored together as one XML string through the Simple XML Persister. toString writes that XML
 * and fromXml reads it back, and each prints the stack trace and returns null if that fails. The
 * AWS values are not kept as fields; they are read on demand from the wrapped response's infos.
 */
package com.belmevia.sdk.pub.client;

import com.belmevia.sdk.thirdparty.amazon.AwsExtra;
import com.belmevia.sdk.thirdparty.amazon.json.Credentials;

import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name="C2CallSession", strict = false) 
public class C2CallSession {
	
	@Element(name="APIResponse", required=false)
	private APIResponse _apiResponse;
	/**
	 * When the element is absent from the XML, this keeps the long default of 0.
	 */
	@Element(name="expires", required=false)
	private long _expires;
	@Element(name="user", required=false)	
	private String _user;

	public C2CallSession() {
	}

	
	public C2CallSession(APIResponse apiResponse, String user, long expires) {
		_apiResponse = apiResponse;
		_expires = expires;
		_user = user;
	}
	
	public APIResponse getApiResponse() {
		return _apiResponse;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		this._user = user;
	}

	public void setApiResponse(APIResponse apiResponse) {
		this._apiResponse = apiResponse;
	}

	public long getExpires() {
		return _expires;
	}

	
	public void setExpires(long expires) {
		this._expires = expires;
	}
	
	public String getAwsToken(){
		return _apiResponse != null ? this._apiResponse.getInfo("AWSToken") : null;
	}

	/**
	 * Returns -1 when there is no response or AwsExtra yields no credentials; otherwise returns
	 * the credentials' expiration date.
	 */
	public Long getAwsExpire() {
		if(_apiResponse == null) {
			return -1L;
		}
		
		final Credentials awsCredentials = AwsExtra.getAwsCredentials(_apiResponse);
		return awsCredentials != null ? awsCredentials.getExpirationDate() : -1L;
	}
	
	@Override
	public String toString() {
		Serializer serializer = new Persister();
		final StringWriter writer = new StringWriter();
		try {
			serializer.write(this, writer);
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A string the Persister cannot read ends here as null rather than as an exception.
	 */
	public static C2CallSession fromXml(String xml) {
		final Serializer serializer = new Persister();
		try {
			return serializer.read(C2CallSession.class, xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
