package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines the feature level access privileges for others.
 */
public class OwnershipBasedAccessControlForFeatures {
	/**
	 * A key missing from the JSON leaves the permission false.
	 */
	private boolean mAllowOthersToUpdate = false;
	private boolean mAllowOthersToDelete = false;

	/**
	 * Allow edit to features other user owns.
	 */
	public boolean isAllowOthersToUpdate() {
		return mAllowOthersToUpdate;
	}

	/**
	 * Allow deletion of features other user owns.
	 */
	public boolean isAllowOthersToDelete() {
		return mAllowOthersToDelete;
	}

	/**
	 * Construct the access control object from the JSON parser. The caller
	 * should move the parser to the start of the access control object. Upon
	 * return from this method, the parser will be placed at the end of that
	 * object.
	 * 
	 * @param parser
	 *            JsonParser from which to construct the access control object.
	 * @return the access control object, or null if the parser is not at the
	 *         start of an object
	 */
	public static OwnershipBasedAccessControlForFeatures fromJson(JsonParser parser)
			throws Exception {
		if (!JsonUtil.isObjectStart(parser))
			return null;

		OwnershipBasedAccessControlForFeatures result = new OwnershipBasedAccessControlForFeatures();
		// Each pass reads one field name and then steps onto its value. Unknown values are skipped
		// whole, objects and arrays included, so the loop stays aligned and stops at this object's
		// END_OBJECT.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String currentName = parser.getCurrentName();
			parser.nextToken();
			if (currentName.equals("allowOthersToDelete")) {
				result.mAllowOthersToDelete = parser
						.getBooleanValue();
			} else if (currentName.equals("allowOthersToUpdate")) {
				result.mAllowOthersToUpdate = parser.getBooleanValue();
			} else {
				parser.skipChildren();
			}
		}

		return result;
	}
}
