/*
 * Takes credentials straight from a URL: each parameter in the query string or fragment is decoded
 * into the AuthToken. If a "token" parameter was present, it becomes the active token, with
 * "expires" as its expiry. refreshToken does nothing, because a token taken from a URL cannot be
 * renewed.
 */
package com.esri.core.portal;

import com.macrovision.flexlm.AuthToken;
import com.macrovision.flexlm.Authorization;
import com.macrovision.flexlm.IAuthModule;

import java.net.URLDecoder;

public class AuthModuleTokenFromURL implements IAuthModule {

  public void requestToken(String url, AuthToken authToken) {
    //get the parameters in URL 
    String[] params = url.split("[&?#]");
    
    for (String param : params) {
      try {
        String key;
        String value;
        int equalsIdx = param.indexOf("=");
        
        //prepare parameter names
        if (equalsIdx > 0) {
          // A piece that starts with "=" (index 0) falls to the else branch and is kept whole and
          // undecoded as the key.
          key = URLDecoder.decode(param.substring(0, equalsIdx), "UTF-8");
        } else {
          key = param;
        }
        
        //prepare parameter values (if exists)
        if (equalsIdx > 0 && param.length() > equalsIdx + 1)
          value = URLDecoder.decode(param.substring(equalsIdx + 1), "UTF-8");
        else
          value = null;
        
        //get current parameter value
        String oldValue = (String) authToken.get(key);
        
        //append values for the same parameter
        authToken.put(key, oldValue == null ? value : oldValue  + "&" + value);
      } catch (Throwable th) {
          // The first decoding failure is recorded and ends parsing; no token is set for that
          // call.
          authToken.setException(th);
          return;
        }
    }
    
    //set the token if exists
    if (authToken.containsKey("token")) {
      if (authToken.containsKey("expires"))
        authToken.setToken( getModule(), (String) authToken.get("token"), 
                                Long.parseLong ((String) authToken.get("expires")));
      else
        authToken.setToken(getModule(), (String) authToken.get("token"), Long.MAX_VALUE); 
    }
  }

  public Authorization.Module getModule() {
    return Authorization.Module.FROM_URL;
  }

  public void refreshToken(AuthToken authToken) {    
    //do Nothing
  }

}
