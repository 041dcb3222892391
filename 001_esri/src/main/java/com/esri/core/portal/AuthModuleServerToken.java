/*
 * Exchanges the token already held in Authorization.ceToken for a token scoped to another server.
 * It does this by posting to generateToken on the ceToken's host and copying the JSON reply into
 * the given AuthToken. requestToken stores the target server under "service_uri" and then calls
 * refreshToken, which reads that key back. The ceToken must already hold "service_uri", a token
 * and "username". Failures are recorded on the AuthToken with setException rather than thrown, so
 * callers must inspect the token afterwards.
 */
package com.esri.core.portal;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import com.macrovision.flexlm.AuthToken;
import com.macrovision.flexlm.Authorization;
import com.macrovision.flexlm.IAuthModule;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.corebounce.io.IOUtilities;

public class AuthModuleServerToken implements IAuthModule {

	  //JSON instances for serialize/deserialize
	  private static JsonFactory jsonFact = new JsonFactory(new ObjectMapper());

	  /**
	   * Must run before refreshToken on a fresh AuthToken, because refreshToken casts
	   * "service_uri" to a URI; a malformed URL throws here, before any request is made.
	   */
	  public void requestToken(String serverURL, AuthToken authToken) throws Throwable {     
	    //build token
		 authToken.put("service_uri", new URI(serverURL));
		    
	    refreshToken(authToken);
	  }

	  public Authorization.Module getModule() {
	    return Authorization.Module.SERVER_TOKEN;
	  }

	  /**
	   * Also works as a renewal, since it only reads "service_uri" from the AuthToken and the
	   * current ceToken.
	   */
	  public void refreshToken(AuthToken authToken) {
	    DefaultHttpClient httpClient = null;
	    try {
	        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	        AuthToken cetoken = Authorization.ceToken;
	        java.net.URI uriCE = (java.net.URI) cetoken.get("service_uri");
	        // The request goes to the ceToken host; serverUrl uses the host of the server
	        // requested in authToken.
	        java.net.URI uriDS = (java.net.URI) authToken.get("service_uri");
	        
	        // Only the host of each URI is used: scheme, port and path are dropped, and https is
	        // forced for both the request and the serverUrl value.
	        HttpPost httpPost = new HttpPost("https://"+uriCE.getHost()+"/sharing/rest/generateToken/?f=json");
	        nvps.add(new BasicNameValuePair("token", cetoken.getToken()));
	        nvps.add(new BasicNameValuePair("serverUrl", "https://"+uriDS.getHost()+"/arcgis"));
	        httpPost.setEntity(new UrlEncodedFormEntity(nvps,  StandardCharsets.UTF_8));
	        
	        httpClient = new DefaultHttpClient();
	        HttpResponse httpResponse = httpClient.execute(httpPost);
	        final HttpEntity responseEntity = httpResponse.getEntity();
	        InputStream is = null;
	        JsonNode obj;
	        if (responseEntity != null){
	          is = responseEntity.getContent();	          	       
	          try {
	          // The reply is read as a tree, so a reply that is not a JSON object ends up in the
	          // catch below.
	          obj = jsonFact.createJsonParser(is).readValueAsTree();      
              Iterator <String> fieldNames = obj.getFieldNames();
              while (fieldNames.hasNext()) {
                String field = fieldNames.next();
                // Fields of a nested "error" object are flattened to the top level of the
                // AuthToken, where they can overwrite same-named fields.
                if (field.equals("error")) {
                  JsonNode errorObj = obj.get(field);
                  Iterator <String> errorFieldNames = errorObj.getFieldNames();   
                  while (errorFieldNames.hasNext()) {
                    String errorField = errorFieldNames.next();
                    authToken.put(errorField, errorObj.get(errorField).asText());
                  } 
                } else {
                  authToken.put(field, obj.get(field).asText());
                }
              }
              } finally {
            // Closes the stream even when parsing fails.
            IOUtilities.closeWithoutException(is);    	        	       
              }
	        }
	        // Copied from the ceToken because the generateToken reply is not relied on to carry
	        // the user name.
	        authToken.put("username", cetoken.get("username"));
            // The AuthToken is only activated when the reply held "token". A missing "expires"
            // means Long.MAX_VALUE, which never expires. A non-numeric "expires" throws and is
            // recorded below.
            if (authToken.containsKey("token")) {
              if (authToken.containsKey("expires"))
                  authToken.setToken( getModule(), (String) authToken.get("token"), 
                                        Long.parseLong ((String) authToken.get("expires")));
              else
                  authToken.setToken(getModule(), (String) authToken.get("token"), Long.MAX_VALUE); 
            }
    	} 
      catch (Throwable th) {
       // Any failure, including network, parse or cast errors, is stored on the token instead of
       // reaching the caller.
       authToken.setException(th);
      }
      finally {
        // Releases the client's connections on both success and failure.
        if (httpClient != null)
          httpClient.getConnectionManager().shutdown();
      }
  }  

}
