/*
 * Posts the edit parameters' request to the service's applyEdits operation with the task's
 * credentials. It then reads the JSON reply as a stream, filling each result row from the field of
 * the same name.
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
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link AbstractServiceTask} that posts adds, deletes and updates to a layer's applyEdits
 * operation. The result holds three arrays, in that order: adds, deletes, updates; an array is
 * empty when the response has no results for it.
 **/
public class ApplyEditsTask extends AbstractServiceTask<FeatureEditResult[][]> {

	private static final long serialVersionUID = 1L;

	/**
	 * A key's position here is the row of results it fills, so this order and the rows of the
	 * returned array must stay in step.
	 */
	static final String[] RESULT_KEYS = { "addResults", "deleteResults", "updateResults" };

	public ApplyEditsTask(FeatureEditParameters params, String url, UserCredentials credentials,
			TaskListener<FeatureEditResult[][]> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public FeatureEditResult[][] execute() throws Exception {
		JsonParser parser = JsonRequest.send(serviceURL + "/applyEdits", actionInput.generateRequestParams(),
				getServiceCredentials());

		// Three empty rows, so a kind that is absent from the reply comes back as a zero-length
		// array, not null.
		FeatureEditResult[][] results = new FeatureEditResult[3][0];
		try {
		if (!JsonUtil.isJsonObject(parser)) {
			throw new EsriServiceException("Unable to parse the apply edits response.");
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			// indexOf gives -1 for any field name not in RESULT_KEYS, and that field's value is
			// then skipped whole.
			int index = Arrays.asList(RESULT_KEYS).indexOf(parser.getCurrentName());
			// Moves from the field name to its value, which the next step either reads or skips.
			parser.nextToken();
			if (index >= 0 && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				List<FeatureEditResult> list = new ArrayList<FeatureEditResult>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					list.add(FeatureEditResult.fromJson(parser));
				}
				// If the reply repeats a key, the later array replaces the earlier one.
				results[index] = list.toArray(new FeatureEditResult[0]);
			} else {
				parser.skipChildren();
			}
		}
		} finally {
			// The parser is closed even when the reply is not an object or a result fails to
			// parse.
			parser.close();
		}
		return results;
	}
}
