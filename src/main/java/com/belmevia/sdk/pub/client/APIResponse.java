package com.belmevia.sdk.pub.client;

import com.belmevia.lib.xml.StringExtra;
import com.belmevia.sdk.thirdparty.facebook.FbRegData;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Holds the data of an api response,
 * parsed from its XML form.
 */
@Root(name="APIResponse", strict = false) 
public class APIResponse 
{
	/**
	 * Inline, so the Info entries sit directly under APIResponse with no wrapping element.
	 */
	@ElementMap(entry="Info", key="name", value="value", inline=true, required=false, attribute=false)
	private Map<String, String> _infos;
	@Element(name="SessionId", required=false)
	private String _sessionId;
	@Element(name="StatusCode", required=false)
	private int _statusCode = -1;
	@Element(name="Comment", required=false)
	private String _comment;
	
	@ElementList(entry="Proxy", inline=true, required=false)
	private List<String> _proxyList;

	@ElementList(entry="AdNetwork", type=ResponseAdNetwork.class, inline=true, required=false)
	private List<ResponseAdNetwork> _adNetworks;
	
	/**
	 * This field has no annotation, so the Persister neither reads nor writes it; it is set only
	 * through the setter.
	 */
	private FbRegData _fbRegData;
	
	/**
	 * Returns null for null or empty input and when parsing fails; the parse error is only
	 * printed.
	 */
	public static APIResponse create(String xml) {
		
		if(StringExtra.isNullOrEmpty(xml)) {
			return null;
		}
		
		final Serializer serializer = new Persister();
		try {
			return serializer.read(APIResponse.class, xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public APIResponse() { 
	}

	public Map<String, String> getInfos() {
		return _infos;
	}
	
	public void setInfos(Map<String, String> infos) {
		this._infos = infos;
	}

	
	/**
	 * Return an additional info for the given name
	 * All info's are stored in key/value pairs
	 * 
	 * Example:
	 * 	<APIResponse>
	* 		<Info name="mykey" value="myvalue" />
	* 		<Info name="mykey2" value="myvalue2" />
	 * </APIResponse>
	 */
	public String getInfo(final String name) {
		// Null when no Info entry was parsed, as well as when the name is absent.
		return _infos == null ? null : _infos.get(name);
	}
	
	/**
	 * Return the session id of the api response.
	 * 
	 * Example:
	 * 	<APIResponse>
	 * 		<SessionId>123456-987edc-334545</SessionId>
	 * </APIResponse>
	 */
	public String getSessionId() {
		return _sessionId;
	}

	public void setSessionId(String sessionId) {
		this._sessionId = sessionId;
	}

	/**
	 * Return the status code of the api response.
	 	 * 
	 * The status code is encoded in XML 
	 * Example:
	 * 	<APIResponse>
	 * 		<StatusCode>200</StatusCode>
	 * </APIResponse>
	 */
	public int getStatusCode() {
		return _statusCode;
	}

	public void setStatusCode(int statusCode) {
		this._statusCode = statusCode;
	}

	/**
	 * Return the comment of the api response.
	 * 
	 * The api response comment is encoded in XML 
	 * Example:
	 * 	<APIResponse>
	 * 		<Comment>myComment</Comment>
	 * </APIResponse>
	 */
	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		this._comment = comment;
	}
	
	public List<String> getProxyList() {
		return _proxyList;
	}

	
	public void setProxyList(List<String> proxyList) {
		this._proxyList = proxyList;
	}

	
	public List<ResponseAdNetwork> getAdNetworks() {
		return _adNetworks;
	}

	
	public void setAdNetworks(List<ResponseAdNetwork> adNetworks) {
		this._adNetworks = adNetworks;
	}

	
	public FbRegData getFbRegData() {
		return _fbRegData;
	}

	
	public void setFbRegData(FbRegData fbRegData) {
		this._fbRegData = fbRegData;
	}

	
	@Override
	public String toString() {
		final Serializer serializer = new Persister();
		final StringWriter writer = new StringWriter();
		try {
			serializer.write(this, writer);
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
