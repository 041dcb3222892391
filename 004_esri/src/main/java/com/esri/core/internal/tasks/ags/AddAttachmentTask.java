/*
 * Uploads a file as an attachment to one feature and returns the service's edit result. The object
 * id, file, content type and form fields come from the AttachmentParameters held as the task's
 * action input. The reply is read for its addAttachmentResult entry, and execute simply runs
 * addAttachment.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.MultipartPart;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link AbstractServiceTask} for adding attachments to a feature.
 * 
 **/
public class AddAttachmentTask extends AbstractServiceTask<FeatureEditResult>  {

	private static final long serialVersionUID = 1L;

	public AddAttachmentTask(AttachmentParameters params, String url, UserCredentials credentials, TaskListener<FeatureEditResult> listener) {
		super(params, url, credentials, listener);
	}

	public AddAttachmentTask(AttachmentParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	public FeatureEditResult addAttachment() throws Exception {
		FeatureEditResult result = null;

		AttachmentParameters params = (AttachmentParameters) this.actionInput;

		// For object ID 5 this gives ".../5/addAttachment". The format and the version travel as
		// form fields beside the file, which is sent with its content type.
		StringBuilder urlBuilder = new StringBuilder(serviceURL);
		urlBuilder.append('/');
		urlBuilder.append(params.getObjectId());
		urlBuilder.append("/addAttachment");

		// The whole file is read into memory before sending, so a missing or unreadable file fails
		// here with an IOException before any request goes out. The form fields are copied into a
		// new HashMap for the multipart part.
		JsonParser parser = JsonRequestHandler.postMultipart(urlBuilder.toString(), new MultipartPart(new ByteArrayInputStream(
				Files.readAllBytes(params.getFile().toPath())), params.getFile().getName(), "attachment", params.getContentType(),
				new HashMap<String, String>(params.generateRequestParams())), 1, getServiceCredentials());

		try {
		if(JsonUtil.isJsonObject(parser)){
			// Only addAttachmentResult is parsed. Every other field's value is skipped, and if the
			// key never appears, the method returns null.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String code = parser.getCurrentName();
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
			// A reply that is not a JSON object becomes an EsriServiceException, and the finally
			// block still closes the parser.
			throw new EsriServiceException("Unable to parse the Add Attachement result response.");
		}
		} finally {
			// Closing in finally releases the parser on every path, including the exceptions
			// thrown while parsing.
			parser.close();
		}

		return result;
	}

	@Override
	public FeatureEditResult execute() throws Exception {
		return addAttachment();
	}

}
