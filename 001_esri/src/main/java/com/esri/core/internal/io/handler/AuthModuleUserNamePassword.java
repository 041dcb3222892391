/*
 * Gets and renews a token from a username and password carried in the URL after its last '@'.
 * requestToken splits the URL into the service part and the credentials, stores a
 * ServiceCredentials in the AuthToken under a fixed key, and then calls refreshToken. refreshToken
 * reads that entry back and runs generateAndCacheToken, recording any failure on the AuthToken
 * instead of throwing it. generateAndCacheToken finds the token service URL, from the credentials,
 * the server's info endpoint, or a default "tokens" path. It then requests the token and parses a
 * JSON reply with expiry for generateToken endpoints, and writes the token and expiry into the
 * AuthToken.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import com.macrovision.flexlm.AuthToken;
import com.macrovision.flexlm.Authorization;
import com.macrovision.flexlm.IAuthModule;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.corebounce.util.TextUtilities;

/**
 * Authorization module which encapsulates the logic for generating and refreshing username/password based token
 * 
 */
public class AuthModuleUserNamePassword implements IAuthModule {

    /**
     * Key shared by requestToken, which stores the credentials, and refreshToken, which reads them
     * back.
     */
    private static final String KEY_SERVICE_CREDENTIALS = "service_credentials";

    public void requestToken(String url, AuthToken args) throws EsriSecurityException {
        String username = "", password = "";
        String verifyHostPort = "";
        String urlWithoutCreds = url;
        // Text before the last '@' is the service URL and text after it is "user:password"; with
        // no '@' the whole URL is the service and both credentials stay empty.
        int end = url.lastIndexOf('@');
        if (end < 0) {
            end = url.length();
        }
        else {
            verifyHostPort = url.substring(end + 1);
        }
        urlWithoutCreds = url.substring(0, end);

        if (verifyHostPort.length() > 0) {
            // Splits on the first ':' only, so the password keeps any further colons.
            // "u:a:b" yields password "a:b".
            String[] arr = verifyHostPort.split("[:]", 2);
            if (arr.length > 0) {
                username = arr[0];
            }
            if (arr.length > 1) {
                password = arr[1];
            }
        }
        UserCredentials userCreds = new UserCredentials();
        userCreds.setUserAccount(username, password);
        ServiceCredentials serviceCredentials = ServiceCredentials.getInstance(urlWithoutCreds, userCreds);
        args.put(KEY_SERVICE_CREDENTIALS, serviceCredentials);
        // Requests the first token at once, so failures show up on args through refreshToken.
        refreshToken(args);
    }

    public Authorization.Module getModule() {
        // Passed with every setToken call, so the token is stored under the username/password
        // module.
        return Authorization.Module.USERNAME_PASSWORD;
    }

    /**
     * Implementation of the internal token cache. Saves the expiration with the token.
     * 
     * @param serviceCredentials
     *            containing user's credentials
     * @return token
     */
    private AuthToken generateAndCacheToken(ServiceCredentials serviceCredentials, AuthToken token)
        throws EsriSecurityException {
        String tokenStr = null;
        URL tokenServiceUrl = null;
        // Long.MAX_VALUE is kept as the expiry whenever the reply carries no "expires" field.
        long tokenExpiration = Long.MAX_VALUE;
        String url = serviceCredentials.serviceURL;
        try {
            if (serviceCredentials.getTokenServiceUrl() != null) {
                tokenServiceUrl = new URL(serviceCredentials.getTokenServiceUrl());
            }

            String hostStr = null;

            if (tokenServiceUrl == null) {
                // Finds "/rest/" after the scheme's "//" and adds 1 to point at the "r"; for
                // ".../arcgis/rest/services/x" the info URL is ".../arcgis/rest/info" and the
                // default token URL is ".../arcgis/tokens".
                int rest = url.indexOf("/rest/", url.indexOf("//") + 2) + 1;
                String infoUrl = url.substring(0, rest + 5) + "info";
                // Try to get info{} JSON object from the info URL
                // This json object can provide location of the token URL.

                String jsonInfo = null;

                // create the request params
                List<NameValuePair> nameValuePairs = new java.util.ArrayList<NameValuePair>();
                Map<String, String> params = new java.util.HashMap<String, String>();
                params.put("f", "json");
                HttpHandler.populateRequestParams(url, params, nameValuePairs);
                try {
                    // create the request
                    HttpUriRequest httpget = HttpHandler.createHttpGet(infoUrl, nameValuePairs,
                        HttpHandler.getReferer(serviceCredentials));
                    // execute the request
                    jsonInfo = HttpHandler._httpclient.execute(httpget, new BasicResponseHandler());

                }
                catch (Exception e) {
                    // A failed info request is only logged; jsonInfo stays null and the default
                    // token URL is used.
                    System.err.println("Server does not support the info operation "
                        + infoUrl);
                }

                // The reply counts as an error only if "\"error\"" appears in its first 15
                // characters; replies of 14 characters or fewer are parsed as they are.
                if (jsonInfo != null && (jsonInfo.length() <= 14
                    || jsonInfo.substring(0, 15).indexOf("\"error\"") <= -1)) {
                    try {
                        // parse json that would have gotten a token service
                        // manager URL
                        JsonParser jsonParser = JsonHandler.fact.createJsonParser(jsonInfo);
                        JsonToken nextToken = jsonParser.nextToken();

                        if (nextToken == JsonToken.START_OBJECT) {
                            // Walks the top-level fields; only an "authInfo" object is opened, and
                            // everything else is skipped whole.
                            while ((nextToken = jsonParser.nextToken()) != JsonToken.END_OBJECT) {
                                String fieldName = jsonParser.getCurrentName();
                                jsonParser.nextToken(); // move to value, or
                                                        // start_object, start_array
                                if (fieldName.equals("authInfo")) {
                                    if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {

                                        while ((nextToken = jsonParser.nextToken()) != JsonToken.END_OBJECT) {
                                            fieldName = jsonParser.getCurrentName();
                                            jsonParser.nextToken();
                                            if (fieldName.equals("tokenServicesUrl")) {
                                                // If authInfo has no tokenServicesUrl, hostStr stays
                                                // null and the default token service url is used
                                                // below.
                                                hostStr = jsonParser.getText();
                                            }
                                            else {
                                                // skip everything else
                                                jsonParser.skipChildren();
                                            }
                                        }
                                    }
                                }
                                else {
                                    jsonParser.skipChildren();
                                }
                            }
                        }
                    }
                    catch (JsonParseException jse) {
                        // Info text that is not valid JSON also falls back to the default token
                        // URL.
                        hostStr = url.substring(0, rest);
                        hostStr += "tokens"; // default token service url
                    }
                }

                if (hostStr == null) {
                    // no info response, an error response, or no token service url in the info
                    // response: use the default token service url
                    hostStr = url.substring(0, rest);
                    hostStr += "tokens";
                }

                tokenServiceUrl = new URL(hostStr);

                // Stored on the credentials, so later refreshes find it set and skip discovery
                // entirely.
                serviceCredentials.setTokenServiceUrl(tokenServiceUrl.toExternalForm());
            }

            // The following params may be different depending on which endpoint we are using to get the token
            String username = serviceCredentials.userCredentials.getUserName();
            String password = serviceCredentials.userCredentials.getPassword();
            // The client id is "ref." followed by the shared referer value.
            String referer = "ref." + HttpHandler._referer;
            boolean supportsExpiration = false;
            Map<String, String> params = new java.util.HashMap<String, String>();
            params.put("username", username);
            params.put("password", password);
            params.put("clientid", referer);
            params.put("request", "gettoken");
            String externalTokenServiceUrl = tokenServiceUrl.toExternalForm();
            // URLs ending in "generateToken" are treated as returning JSON with an expiry; they
            // get referer and f=json, and their scheme is forced to https.
            if (externalTokenServiceUrl.endsWith("generateToken")) {// generateToken
                supportsExpiration = true;
                params.put("referer", HttpHandler._referer);
                params.put("f", "json");

                externalTokenServiceUrl = externalTokenServiceUrl.replace("http://", "https://");
                tokenServiceUrl = new URL(externalTokenServiceUrl);
            }

            // create the request params
            List<NameValuePair> nameValuePairs = new java.util.ArrayList<NameValuePair>();
            HttpHandler.populateRequestParams(tokenServiceUrl.toExternalForm(), params,
                nameValuePairs);
            try {

                HttpUriRequest httpRequest = null;
                // create the request
                if (tokenServiceUrl.toExternalForm().endsWith("/sharing/rest/generateToken")) {
                    httpRequest = HttpHandler.createHttpPost(tokenServiceUrl.toExternalForm(),
                        nameValuePairs, HttpHandler.getReferer(serviceCredentials));
                }
                else {
                    httpRequest = HttpHandler.createHttpGet(tokenServiceUrl.toExternalForm(), nameValuePairs,
                        HttpHandler.getReferer(serviceCredentials));
                }

                // execute the request
                tokenStr = HttpHandler._httpclient.execute(httpRequest, new BasicResponseHandler());
            }
            catch (HttpResponseException hre) {
                // retry with HTTPS vs. HTTP
                if (hostStr != null && hostStr.startsWith("http:")) {
                    URL url1;

                    // try again over https
                    url1 = new URL("https" + hostStr.substring("http".length()));

                    // The retry uses hostStr, so it only runs when discovery happened in this
                    // call; on success the https URL replaces the stored token service URL for
                    // later calls.
                    try {
                        // create the request
                        HttpUriRequest httpget = HttpHandler.createHttpGet(url1.toExternalForm(), nameValuePairs,
                            HttpHandler.getReferer(serviceCredentials));
                        // execute the request
                        tokenStr = HttpHandler._httpclient.execute(httpget, new BasicResponseHandler());

                        // reset all values
                        serviceCredentials.setTokenServiceUrl(url1.toExternalForm());
                    }

                    catch (HttpResponseException hre1) {
                        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Error while generating a token from "
                            + url1, hre1);
                    }

                }
                else {
                    // Statuses other than 404 and 401 fall through with tokenStr still null, which
                    // the check further down turns into AUTHENTICATION_FAILED.
                    if (hre.getStatusCode() == 404) {
                        throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,
                            "Could not find a token service running on " + tokenServiceUrl);
                    }
                    else if (hre.getStatusCode() == 401) {
                        // unauthorized user
                        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Error while generating a token from "
                            + tokenServiceUrl + "", hre);

                    }
                }
            }

            if (tokenStr != null) {
                // Trimmed so that surrounding whitespace does not trip the space check below.
                tokenStr = tokenStr.trim();
            }
            // Only generateToken replies are parsed as JSON; other token services return the token
            // as plain text.
            if (supportsExpiration) {
                // parse the json response
                JsonParser fileTokenJsonParser = JsonHandler.getJsonFactory().createJsonParser(tokenStr);
                if (JsonUtil.isObjectStart(fileTokenJsonParser)) {
                    JsonToken jsonToken = null;
                    String parsedToken = null;
                    while ((jsonToken = fileTokenJsonParser.nextToken()) != JsonToken.END_OBJECT) {
                        String fieldName = fileTokenJsonParser.getCurrentName();
                        fileTokenJsonParser.nextToken();
                        if (fieldName.equals("token")) {
                            parsedToken = fileTokenJsonParser.getText();
                        }
                        else if (fieldName.equals("expires")) {
                            // The expiry text is parsed as a long and stored with the token.
                            tokenExpiration = Long.parseLong(fileTokenJsonParser.getText());
                        }
                        else if (fieldName.equals("ssl")) {
                            // The server's "ssl" flag is kept on the credentials.
                            serviceCredentials.setSSLRequired(fileTokenJsonParser.getBooleanValue());
                        }
                        else if (fieldName.equals("error")) {
                            // collect message and details of the error
                            String message = null;
                            String details = null;
                            // Reads the error object field by field until its end, then fails with
                            // the collected message and details.
                            while ((jsonToken = fileTokenJsonParser.nextToken()) != JsonToken.END_OBJECT) {
                                fieldName = fileTokenJsonParser.getCurrentName();
                                fileTokenJsonParser.nextToken();
                                if (fieldName.equals("message")) {
                                    message = fileTokenJsonParser.getText();
                                }
                                else if (fieldName.equals("details")) {
                                    details = "";
                                    // Joins the details array with ", " and drops the trailing
                                    // separator, so ["a","b"] becomes "a, b".
                                    while ((jsonToken = fileTokenJsonParser.nextToken()) != JsonToken.END_ARRAY) {
                                        details += fileTokenJsonParser.getText() + ", ";
                                    }
                                    if (details.endsWith(", ")) {
                                        details = details.substring(0, details.lastIndexOf(", "));
                                    }
                                }
                            }
                            throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Message: " + message + " Details: "
                                + details);
                        }
                        else {
                            fileTokenJsonParser.skipChildren();
                        }
                    }
                    // With no non-empty "token" field, tokenStr keeps the raw reply text for the
                    // check below.
                    if (parsedToken != null && !"".equals(parsedToken)) {
                        tokenStr = parsedToken;
                    }
                }

            }
            // Check if token did not get generated
            if (tokenStr == null || tokenStr.contains(" ")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, TextUtilities.toString(tokenStr));
            }
            // cache the token, with expiration
            token.setToken(this.getModule(), tokenStr, tokenExpiration);
        }
        catch (Exception jpe) {
            // Own exceptions pass through unchanged; SSL errors become an untrusted-certificate
            // error, connect failures become token-service-not-found, and anything else is wrapped
            // as an authentication failure.
            if (jpe instanceof EsriSecurityException) {
                throw (EsriSecurityException) jpe;
            }
            else if (jpe instanceof SSLException) {
                throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + tokenServiceUrl,
                    jpe);
            }
            else if (jpe instanceof HttpHostConnectException) {
                throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND, "Could not find a token service running on "
                    + tokenServiceUrl);
            }
            throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Error while generating a token", jpe);
        }
        token.setToken(this.getModule(), tokenStr, tokenExpiration);
        // Returns the same AuthToken it was given, now holding the token and its expiry.
        return token;
    }

    public void refreshToken(AuthToken args) {
        try {
            // The cast expects the entry that requestToken stored under this key.
            ServiceCredentials serviceCredentials = (ServiceCredentials) args.get(KEY_SERVICE_CREDENTIALS);
            generateAndCacheToken(serviceCredentials, args);
        }
        catch (EsriSecurityException e) {
            // Failures are recorded on args rather than thrown, so callers must check args for an
            // exception after this returns.
            args.setException(e);
        }
    }

}
