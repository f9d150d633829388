/*
 * Sends account-level commands: signup, session start, username check and password authentication.
 * Each method returns a TransportResult holding either the parsed server JSON or the exception
 * caught while building, sending or parsing. userSignup picks the path by the photo bytes. With a
 * non-empty array it delegates to signupWithPhoto, which builds a multipart request with its own
 * HTTP client; otherwise it posts a JSON body through HttpTransactions. Both signup paths add a
 * testing field when Definitions.SERVER_URL does not contain "prod".
 */
package com.belrarex.zula.model.server_interface.transport;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.HttpTransactions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Generate requests for user handling (new or exiting users)
 * @see GenericTransport for more info
 */

public class LoginTransport{

	/**
	 * A null or zero-length jpegData selects the JSON path, so a 0-byte array sends no image at
	 * all. An array of 1 byte or more goes multipart.
	 */
	public TransportResult userSignup(String loginName, String password, String RealName, String recovery_handle, byte[] jpegData)
	{			
		TransportResult ret;
		if (jpegData != null && jpegData.length > 0)
			ret = signupWithPhoto(loginName, password, RealName, recovery_handle, jpegData);
		else 
			try {
				JSONObject json = new JSONObject().put("login_name", loginName)
					.put("password", password)
					.put("real_name", RealName)
					.put("recovery_handle", recovery_handle);	
				
				if (!Definitions.SERVER_URL.contains("prod"))
				{
					json.put("testing", true);
				}
				
				String data = json.toString();
				
				// Uses the default HttpTransactions configuration. The reply must parse as a JSON
				// object, otherwise the catch returns a failed result.
				String responseData = HttpTransactions.post("user_signup", data);
				json =  new JSONObject(responseData);
				ret = new TransportResult(json, null);
			} catch (Exception e) {
				ret = new TransportResult(null, e);				
			}		
		return ret;
	}
	
	/**
	 * Builds the request by hand instead of through HttpTransactions. The URL is
	 * Definitions.BASE_URL followed by the command name, and the fields travel as UTF-8 multipart
	 * string parts beside the image. The client is created per call, and its connection manager is
	 * shut down in finally on both success and failure.
	 */
	private TransportResult signupWithPhoto(String loginName, String password, String RealName, String recovery_handle, byte[] jpegData) {
		TransportResult ret;
		HttpClient httpClient = new DefaultHttpClient();
		try{
	        httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
	
	        //Setting the post action
	        String URL = String.format(Definitions.BASE_URL+"user_signup");
	        HttpPost postRequest = new HttpPost(URL);
	        
	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        
	        reqEntity.addPart("login_name", new StringBody(loginName, Charset.forName("UTF-8")));
	        reqEntity.addPart("password", new StringBody(password, Charset.forName("UTF-8")));
	        reqEntity.addPart("real_name", new StringBody(RealName, Charset.forName("UTF-8")));
	        reqEntity.addPart("recovery_handle", new StringBody(recovery_handle, Charset.forName("UTF-8")));
	        
	        
	        if (!Definitions.SERVER_URL.contains("prod"))
	        		reqEntity.addPart("testing", new StringBody("true"));	
	        
	        // If wrapping the bytes throws, an empty string part named "image" is added instead,
	        // so the request still goes out without a photo.
	        try{
            reqEntity.addPart("image", new ByteArrayBody(jpegData, "photo.jpg"));
	        } catch (Exception e){//just in case byte array isn't right
	            reqEntity.addPart("image", new StringBody(""));
	        }
	        
	        postRequest.setEntity(reqEntity);
	
	        HttpResponse response = httpClient.execute(postRequest);
	
	        // Reads the whole body as UTF-8 line by line and joins the lines with no separator.
	        // This still parses as JSON, since line breaks between JSON tokens carry no meaning.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        String sResponse;
	        StringBuilder s = new StringBuilder();
	        while ((sResponse = reader.readLine()) != null) {
	            s = s.append(sResponse);
	        }
	        reader.close();
	        
	        JSONObject json =  new JSONObject(s.toString());
	        ret =  new TransportResult(json, null);
        } catch (Exception e){
       	
         ret =  new TransportResult(null, e);
        } finally {
         httpClient.getConnectionManager().shutdown();
        }
        return ret;
	}

	/**
	 * userName is sent as "token" and serviceToken as "secret" inside a "user" object, with the
	 * client version and a fixed Android platform under "client". Unlike
	 * SessionTransport.sessionStart, no old session token, device info or testing field is added.
	 */
	public TransportResult sessionStart(String authProvider, String userName, String serviceToken, String clientVersion)
    {
        TransportResult ret;
        try{
            JSONObject postData = new JSONObject()
            	 .put("user", new JSONObject().put("auth_provider", authProvider)
                     .put("token", userName).put("secret", serviceToken))
                 .put("client", new JSONObject().put("version", clientVersion)
                     .put("platform", "Android"));
                    
            String data = postData.toString();
            String responseData = HttpTransactions.post("session_start", data);
            ret =  new TransportResult(new JSONObject(responseData), null);
        }
        catch (Exception e) {            
            ret =  new TransportResult(null, e);
        }
        return ret;
    }
    
    /**
     * Posts only the login name. The answer is whatever JSON the server returns, passed back in
     * the result.
     */
    public TransportResult usernameTaken(String loginName)
    {
        TransportResult ret;
        try{
          JSONObject postData = new JSONObject()
            	 .put("login_name", loginName);
          String data = postData.toString();
          String responseData = HttpTransactions.post("username_taken", data);
          ret =  new TransportResult(new JSONObject(responseData), null);
        }
        catch (Exception e) {
          ret =  new TransportResult(null, e);
        }
        return ret;
    }

	/**
	 * Sends the login name and password as a JSON body and wraps the parsed reply with the
	 * one-argument TransportResult constructor. Any exception leaves a result with a null body.
	 */
	public TransportResult userAuthenticate(String loginName, String password) 
	{        
		TransportResult res = null;
		try {
			String data = new JSONObject().
					put("login_name", loginName).
					put("password", password).toString();
			
			String responseData = HttpTransactions.post("user_authenticate", data);
			res = new TransportResult(new JSONObject(responseData));
		} catch (Exception e) {
			res = new TransportResult(null, e);
		}
		
		return res;
	}
	
	

	

}
