package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.internal.value.Layer;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * PopupInfo is used to create a Map popup for a {@link com.esri.core.map.Graphic}.
 */
public class PopupInfo {

	protected String title;

	protected String description;

	protected LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();

	protected double minScale;

	boolean showAttachments;

	private PopupMediaInfo[] mediaInfos;

	AttachmentInfo[] attachmentInfos;

	double maxScale;

	// The layer a web map's popup belongs to, with its fields and subtypes (PopupInfoUtil).
	Map<String, Field> fields = new HashMap<String, Field>();
	LinkedHashMap<String, FeatureType> types = new LinkedHashMap<String, FeatureType>();
	String typeIdField;
	Layer layer;
	UserCredentials credential;
	boolean isWebMapFeatureCollection = false;

	/**
	 * Copy constructor.
	 * 
	 * @param copy
	 */
	public PopupInfo(PopupInfo copy) {
		title = copy.title;
		description = copy.description;

		// Map entries are copied, so adding or removing field infos on one object leaves the other
		// alone. The PopupFieldInfo instances themselves are shared.
		fieldInfos.putAll(copy.getFieldInfos());

		minScale = copy.minScale;
		maxScale = copy.maxScale;
		showAttachments = copy.showAttachments;
		// The arrays are shared, not cloned, so replacing an element through one object is visible
		// in the other.
		mediaInfos = copy.mediaInfos;
		attachmentInfos = copy.attachmentInfos;
	}

	/**
	 * Creates a PopupInfo with a field info for each attribute name of the graphic.
	 * 
	 * @param g
	 */
	public PopupInfo(Graphic g) {
		if (g != null) {
			// A LinkedHashMap keeps field infos in the graphic's attribute-name order, and toJson
			// writes them in that order. Each field's label starts out as its name.
			Map<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();

			for (String k : g.getAttributeNames()) {
				PopupFieldInfo fi = new PopupFieldInfo();
				fi.setFieldName(k);
				fi.setLabel(k);
				fieldInfos.put(k, fi);
			}

			this.setFieldInfos(fieldInfos);
		}
	}

	/**
	 * Specifies whether the popup window will present attachments.
	 */
	public boolean isShowAttachments() {
		return showAttachments;
	}

	public void setShowAttachments(boolean showAttachments) {
		this.showAttachments = showAttachments;
	}

	/**
	 * The minimum scale.
	 */
	public double getMinScale() {
		return minScale;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * The max scale.
	 */
	public double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Constructs PopupInfo with default values.
	 */
	public PopupInfo() {
	}

	/**
	 * The Popup title.
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The Popup description.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return a copy of the field infos, keyed by field name
	 */
	public Map<String, PopupFieldInfo> getFieldInfos() {
		// Returns a new map so callers cannot change the internal one. The PopupFieldInfo values are
		// the same objects.
		return new LinkedHashMap<String, PopupFieldInfo>(this.fieldInfos);
	}

	/**
	 * 
	 * @return PopupFieldInfo for the specified field name
	 */
	public PopupFieldInfo getFieldInfo(String fieldName) {
		return this.fieldInfos.get(fieldName);
	}

	public void setFieldInfos(Map<String, PopupFieldInfo> fieldInfos) {
		// Merges into the existing entries rather than replacing them. Keys already present get
		// the new PopupFieldInfo, and keys absent from the argument stay as they were.
		this.fieldInfos.putAll(fieldInfos);
	}

	/**
	 * Specification for the layer's series of media, such as charts and graphs, images, etc.
	 */
	public PopupMediaInfo[] getMediaInfos() {
		return mediaInfos;
	}

	public void setMediaInfos(PopupMediaInfo[] mediaInfos) {
		this.mediaInfos = mediaInfos;
	}

	@Override
	public String toString() {
		// Shows only the first three field infos, media infos and attachment infos.
		return "PopupInfo [title=" + title + ", description=" + description + ", fieldInfos=" + (fieldInfos != null ? formatLimitedList(fieldInfos.entrySet(), 3) : null) + ", minScale=" + minScale + ", showAttachments=" + showAttachments + ", mediaInfos=" + (mediaInfos != null ? Arrays.asList(mediaInfos).subList(0, Math.min(mediaInfos.length, 3)) : null) + ", attachmentInfos=" + (attachmentInfos != null ? Arrays.asList(attachmentInfos).subList(0, Math.min(attachmentInfos.length, 3)) : null) + ", maxScale=" + maxScale + "]";
	}

	/**
	 * Deserializes PopupInfo from JSON representation.
	 * 
	 * @param json
	 * @return
	 * @throws Exception
	 */
	public static PopupInfo fromJson(JsonParser json) throws Exception {
		if (!JsonHelper.isStartObject(json)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		final PopupInfo popupInfo = new PopupInfo();

		while (json.nextToken() != JsonToken.END_OBJECT) {
			String name = json.getCurrentName();
			// After this call the parser sits on the value of the field named just above. Every
			// branch must consume exactly that value, so the loop's nextToken lands on the next
			// field name or END_OBJECT.
			JsonToken tok = json.nextToken();
			if ("title".equals(name)) {
				popupInfo.setTitle(json.getText());
			} else if ("description".equals(name)) {
				popupInfo.setDescription(json.getText());
			} else if ("fieldInfos".equals(name) && !tok.equals(JsonToken.VALUE_NULL)) {
				while (json.nextToken() != JsonToken.END_ARRAY) {
					PopupFieldInfo fieldInfo = PopupFieldInfo.fromJson(json);

					// A repeated field name replaces the earlier PopupFieldInfo but keeps that entry's
					// original position in the order.
					popupInfo.fieldInfos.put(fieldInfo.getFieldName(), fieldInfo);
				}

			} else if ("showAttachments".equals(name)) {
				popupInfo.showAttachments = json.getBooleanValue();
			} else if ("mediaInfos".equals(name) && !tok.equals(JsonToken.VALUE_NULL)) {
				final List<PopupMediaInfo> mediaInfos = new ArrayList<PopupMediaInfo>();

				while (json.nextToken() != JsonToken.END_ARRAY) {
					mediaInfos.add(PopupMediaInfo.fromJson(json));
				}

				popupInfo.setMediaInfos(mediaInfos.toArray(new PopupMediaInfo[0]));
			} else {
				// Unknown keys are skipped whole, including object and array values, so parsing
				// stays aligned.
				json.skipChildren();
			}
		}

		return popupInfo;
	}

	/**
	 * Serializes PopupInfo to JSON.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String toJson() throws Exception {
		final StringWriter writer = new StringWriter();
		final JsonGenerator json = JsonHelper.createGenerator(writer);

		json.writeStartObject();

		if (title != null) {
			json.writeStringField("title", title);
		}

		if (description != null) {
			json.writeStringField("description", description);
		}

		if (fieldInfos != null) {
			json.writeArrayFieldStart("fieldInfos");

			for (final PopupFieldInfo fi : fieldInfos.values()) {
				// Each PopupFieldInfo's own JSON text is embedded unchanged as one array element.
				json.writeRawValue(fi.toJson());
			}

			json.writeEndArray();
		}

		json.writeBooleanField("showAttachments", showAttachments);

		if (mediaInfos != null) {
			json.writeArrayFieldStart("mediaInfos");

			for (final PopupMediaInfo mi : mediaInfos) {
				json.writeRawValue(mi.toJson());
			}

			json.writeEndArray();
		}

		json.writeEndObject();
		json.close();

		return writer.toString();
	}

	Map<String, Field> getFields() {
		return this.fields;
	}

	Map<String, FeatureType> getTypes() {
		return this.types;
	}

	String getTypeIdField() {
		return typeIdField;
	}

	Layer getLayer() {
		return this.layer;
	}

	/**
	 * Setting a layer merges its fields and subtypes and takes its typeIdField.
	 */
	void setLayer(Layer layer) {
		this.layer = layer;
		if (layer != null) {
			if (layer.getFields() != null) {
				for (Field field : layer.getFields()) {
					this.fields.put(field.getName(), field);
				}
			}
			if (layer.getSubTypes() != null) {
				for (FeatureType type : layer.getSubTypes()) {
					this.types.put(type.getName(), type);
				}
			}
			this.typeIdField = layer.getTypeIdField();
		}
	}

	boolean isWebMapFeatureCollection() {
		return isWebMapFeatureCollection;
	}

	void setWebMapFeatureCollection(boolean isWebMapFeatureCollection) {
		this.isWebMapFeatureCollection = isWebMapFeatureCollection;
	}

	/**
	 * @return true if a layer has been set on this PopupInfo
	 */
	public boolean isInitialized() {
		return null != this.layer;
	}

	/**
	 * Joins at most limit elements in iteration order. Example: five entries with limit 3 give
	 * "[a, b, c]"; an empty collection gives "[]".
	 */
	private String formatLimitedList(Collection<?> list, int limit) {
		final StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator<?> iterator = list.iterator();
		for (int i = 0; iterator.hasNext() && i < limit; ++i) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(iterator.next());
		}
		sb.append("]");
		return sb.toString();
	}

}
