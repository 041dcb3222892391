package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * Reads the response of a server endpoint URL as bytes.
 */
public class ByteArrayHandler extends HttpHandler {
  
    private static final long serialVersionUID = 1L;

	/**
	 * Invokes a REST call and returns the content of the response.
	 * 
	 * @param urlString
	 *            URL to fetch
	 * @param params
	 *            request parameters
	 * @return content of the response
	 * @throws Exception
	 */
	public static byte[] request(String urlString, Map<String, String> params, ServiceCredentials serviceCredentials)
		throws Exception {
		// Reads the whole response into memory. The finally block closes the stream and consumes
		// the entity, releasing the connection even on failure.
		HttpEntity entity = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			entity = requestInputStream(urlString, params, 1, serviceCredentials);
			byteArrayOutputStream = new ByteArrayOutputStream();
			entity.writeTo(byteArrayOutputStream);
			byte[] bytearray = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.flush();
			return bytearray;
		} finally {
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}
	/**
	 * Public entry point; always starts at try 1.
	 */
	public static HttpEntity requestInputStream(String urlString, Map<String, String> params, ServiceCredentials serviceCredentials)
		throws Exception {
		return requestInputStream(urlString, params, 1, serviceCredentials);
	}

	/**
	 * Invokes a REST call and returns the entity of the response.
	 * 
	 * @param urlString
	 *            URL to fetch
	 * @param params
	 *            request parameters
	 * @param tries
	 *            number of the current try
	 * @return entity of the response
	 * @throws Exception
	 */

	private static HttpEntity requestInputStream(String urlString, Map<String, String> params, int tries, ServiceCredentials serviceCredentials)
		throws Exception {
		HttpResponse response = null;
		HttpEntity entity = null;
		// The URL may be switched to https per the credentials before the first try. Retries reuse
		// this switched URL.
		String httpsUrl = changeToHttpsIfNeeded(urlString, serviceCredentials);
		HttpUriRequest httpRequest = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// add the token
			String token = getToken(serviceCredentials);
			// The token is written into the caller's map, or into a new map when params is null.
			// Each retry passes the same map, so a refreshed token overwrites the old one.
			if(token != null){
				if (params == null) {
					params = new HashMap<String, String>();
				}
				params.put("token", token);
			}
			boolean isGet = populateRequestParams(httpsUrl, params, nameValuePairs);
			if (isGet) {
				// create the request
				httpRequest = createHttpGet(httpsUrl, nameValuePairs, getReferer(serviceCredentials));
			} else {
				// create the request
				httpRequest = createHttpPost(httpsUrl, nameValuePairs, getReferer(serviceCredentials));
			}
			// execute the request
			response = _httpclient.execute(httpRequest);
			// response should be OK
			validateHttpResponseStatus(response);
			entity = response.getEntity();
			String requestContent = params==null?null:params.get("f");
			String responseContent = entity.getContentType()==null?null:entity.getContentType().getValue();
			// UTF-8 is used if the response names no charset or reading it throws.
			Charset responseContentEncoding = StandardCharsets.UTF_8;
			try{
				Charset charset = ContentType.getOrDefault(entity).getCharset();
				if (charset != null) responseContentEncoding = charset;
			}catch (Throwable e){
			}
			// An image was requested but another content type came back. The token is refreshed
			// and the request retried only on the first try; otherwise this throws.
			if ("image".equals(requestContent) && responseContent != null && !responseContent.equals("") && !responseContent.startsWith("image")){
				// an image was requested but something else came back: refresh the token and retry once
				if (tries < 2 && tokenSupported(serviceCredentials)) {
					// Aborting releases the connection before the retry opens a new one.
					httpRequest.abort();
					httpRequest = null;
					// Honors an interrupt before spending a token refresh.
					if(Thread.currentThread().isInterrupted()){
						throw new InterruptedIOException();
					}
					generateAndCacheToken(serviceCredentials);
					return requestInputStream(httpsUrl, params, tries + 1, serviceCredentials);
				} else {
					throw new EsriServiceException("Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
				}
			}else if( "json".equals(requestContent) && responseContent != null && responseContent.startsWith("text")){
				
				String responseMessage = null;
			    // copy the contents of the entity to a byte array
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    InputStream is = entity.getContent();
			    int b;
			    while ((b = is.read()) != -1) {
			        baos.write(b);
			    }
			    baos.flush();
			    byte[]bytearray = baos.toByteArray();
			    responseMessage = new String(bytearray, responseContentEncoding);
			    // make a new entity from the byte array
				entity = new ByteArrayEntity(bytearray,ContentType.create(entity.getContentType().getValue().split(";")[0].trim(), responseContentEncoding));
			    
				// create the parser
				JsonParser fileTokenJsonParser;
				try {
					fileTokenJsonParser = JsonHandler.fact
							.createJsonParser(new ByteArrayInputStream(bytearray));
					// Reading the first token is enough to raise JsonParseException for non-JSON
					// bodies, which are then returned unchanged.
					fileTokenJsonParser.nextToken();
					// Whether to retry and how many tries are allowed is decided by this helper.
					// This method only aborts and recurses with tries + 1.
					if(HttpHandler.checkJsonErrorResponseAndRetryRequest(responseMessage, httpsUrl, tries, serviceCredentials)){
						httpRequest.abort();
						httpRequest = null;
						return requestInputStream(httpsUrl, params, tries + 1, serviceCredentials);
					}
				} catch (JsonParseException jse) {
					// not JSON: return the entity as it is
				}				
			}
			return entity;
		} catch (Exception e) {
			// httpRequest is set to null before each retry. If a retry throws, this catch does not
			// abort the request that was already aborted, and the exception passes through
			// transformException again.
			if (httpRequest != null) {
				httpRequest.abort();
			}
			throw transformException(e, httpsUrl);
		}
	}

}
