package com.esri.core.internal.value;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of a KML document as the KML service lists it: id, name, description, visibility, the
 * id of the folder it is in, and the items it holds.
 */
public class KMLFolder {
	int id = -1;
	String name;
	String description;
	boolean visibility = true;
	int parentFolderId = -1;
	List<KMLFeatureInfo> featureInfos = new ArrayList<KMLFeatureInfo>();

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isVisible() {
		return visibility;
	}

	public int getParentFolderId() {
		return parentFolderId;
	}

	public List<KMLFeatureInfo> getFeatureInfos() {
		return featureInfos;
	}

	/**
	 * Returns null unless the parser is on the folder's START_OBJECT.
	 */
	public static KMLFolder fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		KMLFolder folder = new KMLFolder();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("id".equals(name))
				folder.id = jp.getIntValue();
			else if ("name".equals(name))
				folder.name = jp.getText();
			else if ("description".equals(name))
				folder.description = jp.getText();
			else if ("visibility".equals(name))
				folder.visibility = jp.getBooleanValue();
			else if ("parentFolderId".equals(name))
				folder.parentFolderId = jp.getIntValue();
			else if ("featureInfos".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY)
					folder.featureInfos.add(KMLFeatureInfo.fromJson(jp));
			} else
				jp.skipChildren();
		}
		return folder;
	}
}
