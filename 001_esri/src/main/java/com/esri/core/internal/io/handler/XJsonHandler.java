/*
 * Extends the JSON handler with multipart POST uploads. Ordinary parameters, including the token
 * and default "f", go into the query string, while form fields, thumbnails and file or text
 * content go into a MultipartEntity body. Each upload reads the reply into a parser, asks
 * checkJsonErrorResponseAndRetryRequest whether to try again, and if so rebuilds and re-sends the
 * whole request with attempt plus one. Input streams opened for a request are closed once the
 * request has run, whether it succeeded or not.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.extensions.UploadInput;
import com.esri.core.extensions.XStringBody;
import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.MIME;
import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class XJsonHandler extends JsonHandler {

	private static final long serialVersionUID = 3067278182478732466L;

	public final static JsonParser post(String serviceURL, Map<String, String> mParams, Map<String, String> mPostParams,
					ServiceCredentials credentials) throws Exception {
		return post(serviceURL, mParams, mPostParams, null, 1, credentials);
	}

	
	public final static JsonParser post(String serviceURL, Map<String, String> mParams, Map<String, String> mPostParams, UploadInput input,
				ServiceCredentials credentials) throws Exception {
		return post(serviceURL, mParams, mPostParams, input, 1, credentials);
	}
	
	 /**
	  * When mPostParams is null, no entity is set and input is ignored. The POST then carries only
	  * the query-string parameters.
	  */
	 private final static JsonParser post(String serviceURL, Map<String, String> mParams, Map<String, String> mPostParams, UploadInput input, int attempt,
             ServiceCredentials credentials) throws Exception {

		try {
			HttpPost httpPostReq = createHttpPost(serviceURL, mParams, credentials);
	        String resp;				
			InputStream fileInputStream = null;
			InputStream thumbnailInStream = null;
			try{				
				if (mPostParams != null) {
					MultipartEntity reqEntity = new MultipartEntity();
					for(Entry<String, String> entry: mPostParams.entrySet()){
					    // A "thumbnail" entry holds a resource path, not text. It is sent as a
					    // stream part; every other entry becomes a UTF-8 text part.
					    if ("thumbnail".equals(entry.getKey())) {
                            thumbnailInStream = addThumbnailStreamBody(reqEntity, entry);
                        }
					    else{
					        reqEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), StandardCharsets.UTF_8));
					    }
					}
					
                    if (input != null) {
                        // Raw file content is sent only for itemType "file" with a name, and the
                        // name becomes the part's file name. Otherwise the input goes as a "text"
                        // part.
                        if ("file".equals(mParams.get("itemType")) && mParams.get("name") != null) {
                            fileInputStream = input.createInputStream();
                            reqEntity.addPart("file", new InputStreamBody(
                                    fileInputStream, mParams.get("name")));
                        }
                        else {
                            reqEntity.addPart("text", new XStringBody(input, StandardCharsets.UTF_8));
                        }
                    }
					httpPostReq.setEntity(reqEntity);
				}
				resp = executeRequest(httpPostReq);
			}
			finally	{
				// Runs after executeRequest has consumed the streams, or after a failure; each
				// stream may be null here.
				IOUtilities.closeWithoutException(fileInputStream);
				IOUtilities.closeWithoutException(thumbnailInStream);
			}
			
			JsonParser parser = fact.createJsonParser(resp);
			parser.nextToken();
			
		    // The parser is created first, but a retry replaces it with the result of a fresh
		    // call. The fresh call reopens the input and thumbnail streams.
		    if(checkJsonErrorResponseAndRetryRequest(resp, serviceURL,attempt,credentials)){
		        return post(serviceURL, mParams, mPostParams, input, attempt+1, credentials);
		    }
		    
		    return parser;

		} 
		catch (SSLException e){
            throw transformException(e, serviceURL);
        } catch (HttpResponseException e) {
            throw transformException(e, serviceURL);
		} catch (EsriServiceException e){
		    throw transformException(e, serviceURL);
		}
	}
	
    /**
     * Opens the resource named by the entry value and adds it as a stream part named after the
     * entry key. The MIME type comes from the file name. Returns the opened stream so the caller
     * can close it, or null when anything fails; in that case the part is skipped.
     */
    private static InputStream addThumbnailStreamBody(MultipartEntity reqEntity,
            Entry<String, String> entry) {
        InputStream thumbnailInStream = null;
        try {
            
            String path = entry.getValue();
            String bundleName = null;

            // the value may name a bundle after '@'
            int loc = path.lastIndexOf('@');
            if (loc >= 0) {
                bundleName = (loc >= 0) ? path.substring(loc + 1) : null;
                path = path.substring(0, loc);
            }

            // If the bundle is absent or unknown, the path is tried as a workspace resource and
            // then as a plain file.
            if (bundleName != null && Platform.getBundle(bundleName) != null) {

                thumbnailInStream = FileLocator.openStream(Platform.getBundle(bundleName), new Path(path),
                        false);

            } else {
                try {
                    thumbnailInStream = WorkspaceResources.getInputStream(path);
                } catch (Throwable e) {
                    // try the file system
                    thumbnailInStream = new FileInputStream(path);
                }
            }

            String fileName = path.substring(path.lastIndexOf('/') + 1);
            reqEntity.addPart(entry.getKey(), new InputStreamBody(thumbnailInStream,
                    MIME.getContentTypeFor(fileName), fileName));
        } catch (Throwable e) {
            return null;
        }
        return thumbnailInStream;
    }
    
	public final static JsonParser post(String serviceURL, UploadInput input, 
			Map<String, String> mPostParams, ServiceCredentials credentials)
			 throws Exception {

		return post(serviceURL, input, mPostParams, 1, credentials);
	}

	/**
	 * mPostParams must not be null, because it is iterated directly. The file part uses the
	 * input's own MIME type and file name.
	 */
	private final static JsonParser post(String serviceURL, UploadInput input, Map<String, String> mPostParams, int attempt,
			ServiceCredentials credentials)
			throws Exception {
	    
		try {
			HttpPost httpPostReq = createHttpPost(serviceURL, null, credentials);
			String resp;
			MultipartEntity reqEntity = new MultipartEntity();
			for (Entry<String, String> entry : mPostParams.entrySet()) {
				reqEntity.addPart(entry.getKey(),
						new StringBody(entry.getValue(), StandardCharsets.UTF_8));
			}
			
            // Try-with-resources closes the file stream after the request has run, including when
            // it throws.
            try(InputStream fiStream = input.createInputStream())
            {
                reqEntity.addPart("file", new InputStreamBody(
                        fiStream, input.getMimeType(), input.getFileName()));
                httpPostReq.setEntity(reqEntity);
                resp = executeRequest(httpPostReq);
            }
			
			JsonParser parser = fact.createJsonParser(resp);
			parser.nextToken();
			
	        if(checkJsonErrorResponseAndRetryRequest(resp, serviceURL,attempt,credentials)){
                return post(serviceURL, input, mPostParams, attempt+1, credentials);
            }

			return parser;
		}	
		catch (SSLException e){
            throw transformException(e, serviceURL);
        } catch (HttpResponseException e) {
            throw transformException(e, serviceURL);
		} catch (EsriServiceException e){
		    throw transformException(e, serviceURL);
		}

	}
	
	/**
	 * Mutates the caller's map when one is given, by adding the token. The token is added before
	 * validate, so it always ends up in the URL query string and not in the multipart body.
	 */
	private static HttpPost createHttpPost(String serviceURL,
			Map<String, String> mParams, ServiceCredentials credentials) throws Exception {

		String ticket;
		if(mParams == null)
		    mParams = new HashMap<String, String>();
		
		ticket = getToken(credentials);
		if (ticket != null) {
			mParams.put("token", ticket);
		}
		

		// The https upgrade happens before the query string is built, so the upgraded URL is the
		// one passed to sanitizeUrl.
		serviceURL = changeToHttpsIfNeeded(serviceURL, credentials);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		populateRequestParams(serviceURL, validate(mParams), nvps);
		
		// append the request parameters as query string
		String url = serviceURL;
		if (!nvps.isEmpty()) 
			url += "?" + URLEncodedUtils.format(nvps, StandardCharsets.UTF_8.name());
		
		HttpPost httpPostReq = new HttpPost(sanitizeUrl(url));
		
		String referer = getReferer(credentials);
		if(referer != null)
			httpPostReq.addHeader("Referer", referer);

		return httpPostReq;
	}
	
}
