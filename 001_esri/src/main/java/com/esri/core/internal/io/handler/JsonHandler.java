/*
 * Sends ArcGIS-style REST requests that return JSON and hands back a Jackson parser already
 * positioned on the first token of the reply. Every request funnels through the private request
 * method: it adds the token and the default "f" format, picks GET or POST, runs the call, and
 * retries after error replies. Async jobs are then polled on their status URL, and URL-transport
 * replies are followed to their result URL before parsing. All parsers come from one shared static
 * JsonFactory, and all HTTP goes through executeRequest on the inherited _httpclient.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class JsonHandler extends HttpHandler {

	
	public static final String TRANSPORT_TYPE = "transportType";
	public static final String ESRI_TRANSPORT_TYPE_URL = "esriTransportTypeUrl";
	private static final long serialVersionUID = 1L;
	/**
	 * Upper bound on async polling, 1 * 60 * 1000 = 60000 ms, measured from the first status
	 * request.
	 */
	private static final int ASYNC_REQUEST_TIMEOUT = 1 * 60 * 1000;
	/**
	 * Pause of 2000 ms between async status polls, so a job gets about 30 polls before the
	 * timeout.
	 */
	private static final int RETRY_INTERVAL = 2*1000;
	public static final int MAX_REQUEST_SIZE = 1250000;
	public static final int MAX_UPLOAD_RECORD_COUNT = 2500;

    	
	/**
	 * Shared by every parser created in this class and its subclass, and handed out by
	 * getJsonFactory.
	 */
	final static JsonFactory fact = new JsonFactory();

	public static final JsonParser request(String serviceURL,
			Map<String, String> params) throws Exception {
		return request(serviceURL, params, 1, null, false, false, false);
	}

	public static final JsonParser request(String serviceURL,
			Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return request(serviceURL, params, 1, credentials, false, false, false);
	}

	/**
	 * attempt starts at 1 and rises by one on each recursive retry; whether to stop is decided by
	 * checkJsonErrorResponseAndRetryRequest. Both public post overloads pass isPostReq true, so
	 * they always build a POST; only the request overloads can produce a GET.
	 */
	private static final JsonParser request(String serviceURL,
			Map<String, String> params, int attempt,
			ServiceCredentials credentials, boolean isPostReq, boolean useGET, boolean forceForeground)
			throws Exception {
	
		serviceURL = changeToHttpsIfNeeded(serviceURL, credentials);
		try {

			HttpUriRequest req = null;
			String ticket;
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            
			ticket = getToken(credentials);
			if (ticket != null) {
				if (params == null)
					params = new HashMap<String, String>();
				
				// Writes into the caller's map when one was given. put replaces any earlier token,
				// so a retry reusing the same map fetches a fresh token instead of adding a second
				// one.
				params.put("token", ticket);
			}
			
			String referer = getReferer(credentials);			
			// Must run before the params.get calls below: it replaces a null map and adds
			// "f"="json" when absent.
			params = validate(params);
			boolean createGet = populateRequestParams(serviceURL,
					params, nvps, useGET);
			// A GET is built only when populateRequestParams returns true and the caller did not
			// ask for a POST.
			if(createGet && !isPostReq)
				req = createHttpGet(serviceURL, nvps, referer);
			else 
				req = createHttpPost(serviceURL, nvps, referer);
			
			String resp = executeRequest(req);

			
			// Checks the first reply. A true result re-sends the whole request, with token and
			// HTTP method chosen again.
			if(checkJsonErrorResponseAndRetryRequest(resp,serviceURL,attempt,credentials)){
			    return request(serviceURL,params,attempt+1,credentials,isPostReq,useGET, forceForeground);
			}
			

			boolean parseResp = false;
			// The async branch takes priority, and a response is never both polled and treated as
			// URL transport here. handleAsyncResult follows a result URL itself when the status
			// reply asks for it.
			boolean isAsync = "true".equals(params.get("async"));
			if(isAsync){
			    // The token goes to the status URL only when that URL resolves to the service's
			    // host, so it is not sent to a different server.
			    String statusTicket = isSameHost(getStatusUrl(resp), serviceURL) ? ticket : null;
			    resp = handleAsyncResult(resp, referer, forceForeground, statusTicket);
			    
			    parseResp = true;
			}
			else if (ESRI_TRANSPORT_TYPE_URL.equals(params.get(TRANSPORT_TYPE))) {
	            resp = handleURLTransportResponse(resp, referer);
	            parseResp = true;
	        }
			
			if(parseResp) {
			    
			    // Second error check, on the final async or fetched result rather than on the
			    // initial acknowledgement.
			    if(checkJsonErrorResponseAndRetryRequest(resp,serviceURL,attempt,credentials)){
                    return request(serviceURL,params,attempt+1,credentials,isPostReq,useGET, forceForeground);
                }
			}

			JsonParser parser = fact.createJsonParser(resp);
			// Advances to the first token, typically START_OBJECT, so callers begin reading fields
			// with nextToken.
			parser.nextToken();
			return parser;

		} 
		catch (SSLException e){
		    throw transformException(e, serviceURL);
		}catch (HttpResponseException e) {
		    throw transformException(e, serviceURL);
		} catch (EsriServiceException e) {
			throw transformException(e, serviceURL);
        }
	}

    public static final JsonParser post(String serviceURL,
            Map<String, String> params, ServiceCredentials credentials) throws Exception {
        return request(serviceURL, params, 1, credentials, true, false, false);
    }

	public static final JsonParser post(String serviceURL,
			Map<String, String> params, ServiceCredentials credentials, boolean forceGET, boolean forceForeground)
			throws Exception {
		return request(serviceURL, params, 1, credentials, true, forceGET, forceForeground);
	}

	/**
	 * Polls the status URL with f=json, plus the token when one is given, until the job reports
	 * Completed, CompletedWithErrors or Failed. The result is returned early when an "error" field
	 * appears, or after the first poll when forceForeground is set. Throws when the initial reply
	 * has no statusUrl, or when the timeout passes with the job unfinished.
	 */
	private static String handleAsyncResult(String resp, String referer, boolean forceForeground, String ticket) throws ClientProtocolException,
            IOException, InterruptedException {

		boolean complete = false,isURLTransport = false;
        JsonParser parser;

		// get the status url
        String statusUrl = getStatusUrl(resp);

        if (statusUrl == null) {
            throw new EsriServiceException("invalid async response: " + resp);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
		params.add(new BasicNameValuePair("f", "json"));

		//append token
		if (ticket != null) {
            
		    params.add(new BasicNameValuePair("token", ticket));
        }

        // The deadline is checked only after an incomplete poll, so the total wait can exceed 60 s
        // by one request plus one sleep.
        long endTime = System.currentTimeMillis() + ASYNC_REQUEST_TIMEOUT;
		while (!complete) {

			HttpUriRequest req = createHttpGet(statusUrl, params, referer);
			resp = executeRequest(req);
			
	        if(forceForeground)
	            return resp;

			parser = fact.createJsonParser(resp);
			parser.nextToken();

            // Walks the top-level fields of the status object. Values of fields other than
            // transportType and status are skipped with skipChildren, so nested objects do not end
            // the loop early.
            while (parser.nextToken() != JsonToken.END_OBJECT) {

				String name = parser.getText();
				parser.nextToken(); // Need to advance to get the value

				if (name.equals("error")) {
					return resp;
				}

                if (name.equals(TRANSPORT_TYPE)) {
                    String transportType = parser.getText();
                    if (transportType.equals(ESRI_TRANSPORT_TYPE_URL)) {
                        isURLTransport = true;
                    }
                } else if (name.equals("status")) {
					String status = parser.getText();
					complete = status.equals("Completed")
							|| status.equals("CompletedWithErrors")
							|| status.equals("Failed");
				} else {
					parser.skipChildren();
				}
			}

			if (!complete) {
                if (System.currentTimeMillis() > endTime) {
                    throw new EsriServiceException("Async request timeout");
                }
				Thread.sleep(RETRY_INTERVAL);
			}
		}

        // The URL-transport flag is remembered across polls and acted on only after completion, by
        // fetching the real result.
        if (isURLTransport) {

            resp = handleURLTransportResponse(resp, referer);

        }

		return resp;
	}
	
	/**
	 * Returns the top-level "statusUrl" value, or null when the reply is not a JSON object or has
	 * no such field.
	 */
	private static String getStatusUrl(String resp) throws IOException {
        JsonParser parser = fact.createJsonParser(resp);
        String statusUrl = null;
        if (parser.nextToken() == JsonToken.START_OBJECT) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getText();
                parser.nextToken(); // Need to advance to get the value
                if (name.equals("statusUrl")) {
                    statusUrl = parser.getText();
                }
            }
        }
        return statusUrl;
	}

	/**
	 * A relative status URL has no host of its own, so resolving it against the service URL yields
	 * the service host and the result is true. Malformed input, or a URL without a host, gives
	 * false.
	 */
	private static boolean isSameHost(String url, String serviceURL) {
        if (url == null || serviceURL == null)
            return false;
        try {
            URI service = new URI(serviceURL);
            String host = service.resolve(new URI(url)).getHost();
            return host != null && host.equalsIgnoreCase(service.getHost());
        } catch (URISyntaxException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
	}

	/**
	 * Looks for "resultUrl" or "URL" at the top level and fetches that address with f=json and the
	 * referer, but without a token. When neither field is present, or the value is empty, the
	 * original reply is returned. An "error" field returns the reply immediately.
	 */
	private static String handleURLTransportResponse(String resp, String referer) throws IOException {
	    JsonParser parser;
	    parser = fact.createJsonParser(resp);
        parser.nextToken();

        String resultUrlString = null;

        while (parser.nextToken() != JsonToken.END_OBJECT) {

            String name = parser.getText();
            parser.nextToken(); // Need to advance to get the value

            if (name.equals("error")) {
                return resp;
            } else if (name.equals("resultUrl") || name.equals("URL")) {
                resultUrlString = parser.getText();
            } else {
                parser.skipChildren();
            }
        }
        if (resultUrlString != null && resultUrlString.length() > 0) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("f", "json"));
            HttpUriRequest req = createHttpGet(resultUrlString, params, referer);

            resp = executeRequest(req);

            
        }
        
        return resp;
	}
	
	/**
	 * Status validation happens inside the response handler, before the body is read. A rejected
	 * status therefore raises an exception instead of returning an error page as text.
	 */
	protected static String executeRequest(final HttpUriRequest req) throws ClientProtocolException, IOException {
	    
	    return _httpclient.execute(req, new BasicResponseHandler() {
	        @Override
	        public String handleResponse(HttpResponse httpResponse) throws IOException, HttpResponseException {
	            validateHttpResponseStatus(httpResponse);
	            HttpEntity entity = httpResponse.getEntity();
	            // UTF-8 is only the fallback; a charset declared in the response's Content-Type
	            // takes precedence.
	            return EntityUtils.toString(entity, StandardCharsets.UTF_8.name());
	        }
	    });
	}
	

	public static JsonFactory getJsonFactory() {
		return fact;
	}
	
    /**
     * Returns the same map it was given, mutated, or a new one when given null. An existing "f"
     * value is left untouched.
     */
    public final static Map<String, String> validate(Map<String, String> params) {
        
        if (params == null){
            params = new HashMap<String,String>();
        }
        
        if (!params.containsKey("f"))
        {
            params.put("f", "json");
        }
        return params;
    }
}
