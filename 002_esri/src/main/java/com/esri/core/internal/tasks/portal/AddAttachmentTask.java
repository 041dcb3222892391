package com.esri.core.internal.tasks.portal;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link AbstractTask} for adding attachments to a feature.
 * 
 **/
public class AddAttachmentTask extends AbstractTask  {

	private static final long serialVersionUID = 1L;

	public AddAttachmentTask(AttachmentRequestParams params, String url, UserCredentials credentials, TaskListener<FeatureEditResult> listener) {
		super(params, url, credentials, listener);
	}

	public AddAttachmentTask(AttachmentRequestParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	public FeatureEditResult addAttachment() throws Exception {
		FeatureEditResult result = null;

		AttachmentRequestParams params = (AttachmentRequestParams) this.params;

		// For object ID 5 this gives ".../5/addAttachment?f=json". The response format is set in
		// the URL itself because toRequestParams is not used here.
		StringBuilder urlBuilder = new StringBuilder(url);
		urlBuilder.append('/');
		urlBuilder.append(params.getObjectId());
		urlBuilder.append("/addAttachment");
		urlBuilder.append("?f=json");

		JsonParser parser = JsonRequest.upload( urlBuilder.toString(), params.getFile(), params.getFileName(), getRequestHandler() );

		// Fields other than addAttachmentResult are skipped, so the result stays null if that
		// field is absent. A response that is not a JSON object throws.
		if(JsonUtil.isJsonObject(parser)){
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String code = parser.getCurrentName();
				// Advance from the field name to its value before reading or skipping it.
				parser.nextToken();
				if("addAttachmentResult".equals(code)) {
					result = FeatureEditResult.fromJson(parser);
				}else {
					//Unexpected token just skip.
					parser.skipChildren();
				}
			}
			parser.close();
		}else{
			throw new EsriServiceException("Unable to parse the Add Attachement result response.");
		}

		return result;
	}

	@Override
	public Object execute() throws Exception {
		return addAttachment();
	}

}
