/*
 * Deletes attachments from one feature and returns one edit result for each entry the service
 * reports. The object id and request fields come from the AttachmentParameters action input. The
 * URL is built as serviceURL/objectId/deleteAttachments, and the reply's deleteAttachmentResults
 * array is parsed into the returned array.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link AbstractServiceTask} for deleting attachments from a feature.
 * 
 **/
public class DeleteAttachmentsTask extends AbstractServiceTask<FeatureEditResult[]>{

	private static final long serialVersionUID = 1L;

	public DeleteAttachmentsTask(AttachmentParameters params, String url, UserCredentials credentials, TaskListener<FeatureEditResult[]> listener) {
		super(params, url, credentials, listener);
	}

	public DeleteAttachmentsTask(AttachmentParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	public FeatureEditResult[] deleteAttachments() throws Exception {

		AttachmentParameters params = (AttachmentParameters) this.actionInput;

		StringBuilder urlBuilder = new StringBuilder(serviceURL);
		urlBuilder.append('/');
		urlBuilder.append(params.getObjectId());
		urlBuilder.append("/deleteAttachments");


		// The request fields come from the parameters' generateRequestParams, and the reply is
		// parsed as JSON.
		JsonParser parser = JsonRequest.sendWithFlag( urlBuilder.toString(), params.generateRequestParams(), false, getServiceCredentials() );

		List<FeatureEditResult> results = new ArrayList<FeatureEditResult>();

		try {
		if (JsonUtil.isJsonObject(parser)) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String code = parser.getCurrentName();
				parser.nextToken();
				// The results are replaced only when deleteAttachmentResults holds an array. If
				// the key repeats, the last array wins because of the clear.
				if ("deleteAttachmentResults".equals(code)) {
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						results.clear();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							results.add(FeatureEditResult.fromJson(parser));
						}
					}
				}else {
					//Unexpected token just skip.
					parser.skipChildren();
				}
			}
			parser.close();
		}else {
			// A reply that is not a JSON object raises EsriServiceException, and the finally block
			// still releases the parser.
			throw new EsriServiceException("Unable to parse the result response.");
		}
		} finally {
			parser.close();
		}

		// If no results array was found, this returns an empty array rather than null.
		return results.toArray(new FeatureEditResult[0]);
	}

	@Override
	public FeatureEditResult[] execute() throws Exception {
		return deleteAttachments();
	}

}
