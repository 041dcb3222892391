/*
 * Lists a feature's attachments. The object id from the parameters goes into the URL path, the
 * JSON reply is read as a stream, and each element of its attachmentInfos array becomes an
 * AttachmentInfo in reply order.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link AbstractServiceTask} for listing the attachments of a feature (".../<objectId>/attachments").
 **/
public class QueryAttachmentInfosTask extends AbstractServiceTask<AttachmentInfo[]> {

	private static final long serialVersionUID = 1L;

	public QueryAttachmentInfosTask(AttachmentParameters params, String url, UserCredentials credentials,
			TaskListener<AttachmentInfo[]> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public AttachmentInfo[] execute() throws Exception {
		// The constructor takes only AttachmentParameters, so this cast holds for any task built
		// through it.
		AttachmentParameters params = (AttachmentParameters) this.actionInput;
		JsonParser parser = JsonRequest.fetch(serviceURL + '/' + params.getObjectId() + "/attachments",
				params.generateRequestParams(), getServiceCredentials());

		// Stays empty when the reply has no attachmentInfos array, so the result is then a
		// zero-length array, never null.
		List<AttachmentInfo> results = new ArrayList<AttachmentInfo>();
		try {
		if (!JsonUtil.isJsonObject(parser)) {
			throw new EsriServiceException("Unable to parse the result response.");
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String code = parser.getCurrentName();
			parser.nextToken();
			// Any other field, or an attachmentInfos value that is not an array, is skipped
			// together with its children.
			if ("attachmentInfos".equals(code) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					results.add(AttachmentInfo.fromJson(parser));
				}
			} else {
				parser.skipChildren();
			}
		}
		} finally {
			// The parser is closed whether reading ends normally, finds a reply that is not an
			// object, or throws while parsing.
			parser.close();
		}
		return results.toArray(new AttachmentInfo[0]);
	}
}
