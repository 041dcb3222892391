package com.esri.core.internal.value;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.LayerRelationship;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeInfo;
import com.esri.core.renderer.Renderer;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Layer implements Serializable {
	/**
	 * Fixed stream version for Java serialization; every member type held here must itself be
	 * serializable for a Layer to be written out.
	 */
	private static final long serialVersionUID = 1L;

	String type;

	String url;

	String capabilities;

	int id;

	String name;

	boolean defaultVisibility;

	/**
	 * -1 is the default until fromJson reads a "parentLayerId" key or a caller sets it.
	 */
	int parentLayerId = -1;

	List<Integer> subLayerIds;

	MapGeometry extent;

	/**
	 * Both scale bounds default to 0 and are set only from JSON or by setMinScale and setMaxScale.
	 */
	double minScale = 0;

	double maxScale = 0;

	/**
	 * fromJson never sets the renderer; only setRenderer does.
	 */
	Renderer<?> renderer = null;

	String displayField;

	String description;

	String copyrightText;

	DrawingInfo drawingInfo;

	/**
	 * Kept as the raw JSON text; getGeometryType and setGeometryType convert to and from
	 * Geometry.Type through JsonUtil.
	 */
	String geometryType;

	SpatialReference spatialReference;

	String objectIdField;

	String globalIdField;

	String typeIdField;

	boolean hasAttachments;

	/**
	 * Keys are field names lower-cased with toLowerCase, so lookups through this map ignore the
	 * case the service used.
	 */
	HashMap<String, Field> fields = new HashMap<String, Field>();

	/**
	 * Keyed by FeatureType.getId; LinkedHashMap keeps the order in which the types were first
	 * added, which getSubTypes returns.
	 */
	LinkedHashMap<String, FeatureType> featureTypes = new LinkedHashMap<String, FeatureType>();

	String definitionExpression;

	List<FeatureTemplate> templates;

	/**
	 * Starts as true, so a layer whose JSON has no "allowGeometryUpdates" key reports geometry
	 * updates as allowed.
	 */
	boolean allowGeometryUpdates = true;

	boolean dataVersioned;

	EditFieldsInfo editFieldInfo;

	boolean supportsRollbackOnFailureParameter;

	boolean supportsStatistics;

	boolean supportsAdvancedQueries;

	OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures;

	boolean supportsApplyEditsWithGlobalIds;

	boolean hasZ;

	boolean hasM;

	boolean defaultZEnabled;

	double defaultZ;

	List<LayerRelationship> relationships;

	TimeInfo timeInfo;

	public Layer() {
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Sets only the url; every other member keeps its default until set or filled by
	 * fromJson(parser, layer).
	 */
	public Layer(String url) {
		this.url = url;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	/**
	 * Same as fromJson(jsonRdr, null): the result is always a new Layer, or null when the parser
	 * is not at an object start.
	 */
	public static Layer fromJson(JsonParser jsonRdr) throws Exception {
		return fromJson(jsonRdr, null);
	}

	/**
	 * Reads one JSON object, key by key, into a Layer and leaves the parser on that object's
	 * END_OBJECT; nested values are handed to the fromJson of their own types. Exceptions from the
	 * parser or the nested readers propagate to the caller.
	 */
	public static Layer fromJson(JsonParser jsonRdr, Layer toLayer) throws Exception {
		// When JsonUtil.isObjectStart is false, nothing is read into a layer and null is returned.
		if (!JsonUtil.isObjectStart(jsonRdr))
			return null;

		// A map local to this parse; the case-fixing pass after the loop reads this map, not
		// layer.fields, so it runs only when this JSON itself held a non-empty "fields" array.
		HashMap<String, Field> fields = new HashMap<String, Field>();

		Layer layer = null;
		// A given toLayer is filled in place and returned; keys absent from the JSON leave its
		// earlier values untouched.
		if (null != toLayer)
			layer = toLayer;
		else
			layer = new Layer();

		// Each pass starts on a FIELD_NAME. After a value is read, the parser must sit on that
		// value's last token, a scalar or its closing END_OBJECT or END_ARRAY, so the next
		// nextToken yields the next name or the outer END_OBJECT.
		while (jsonRdr.nextToken() != JsonToken.END_OBJECT) {
			String token = jsonRdr.getCurrentName();
			// move to the value
			jsonRdr.nextToken();

			// Key names are matched exactly and case-sensitively; a key that matches no branch
			// falls through to skipChildren at the end.
			if ("id".equals(token))
				layer.id = jsonRdr.getIntValue();
			else if ("type".equals(token))
				layer.type = jsonRdr.getText();
			else if ("name".equals(token))
				layer.name = jsonRdr.getText();
			else if ("definitionExpression".equals(token))
				layer.definitionExpression = jsonRdr.getText();
			else if ("defaultVisibility".equals(token))
				layer.defaultVisibility = jsonRdr.getBooleanValue();
			else if ("parentLayerId".equals(token))
				layer.parentLayerId = jsonRdr.getIntValue();
			else if ("capabilities".equals(token))
				layer.capabilities = jsonRdr.getText();
			else if ("extent".equals(token))
				layer.extent = JsonUtil.parseMapGeometry(jsonRdr);
			else if ("minScale".equals(token))
				layer.minScale = jsonRdr.getDoubleValue();
			else if ("maxScale".equals(token))
				layer.maxScale = jsonRdr.getDoubleValue();
			else if ("displayField".equals(token))
				layer.displayField = jsonRdr.getText();
			else if ("description".equals(token))
				layer.description = jsonRdr.getText();
			else if ("copyrightText".equals(token))
				layer.copyrightText = jsonRdr.getText();
			else if ("drawingInfo".equals(token))
				layer.drawingInfo = DrawingInfo.fromJson(jsonRdr);
			else if ("geometryType".equals(token))
				layer.geometryType = jsonRdr.getText();
			else if ("objectIdField".equals(token))
				layer.objectIdField = jsonRdr.getText();
			else if ("globalIdField".equals(token))
				layer.globalIdField = jsonRdr.getText();
			else if ("typeIdField".equals(token))
				layer.typeIdField = jsonRdr.getText();
			else if ("allowGeometryUpdates".equals(token))
				layer.allowGeometryUpdates = jsonRdr.getBooleanValue();
			else if ("dataVersioned".equals(token))
				layer.dataVersioned = jsonRdr.getBooleanValue();
			else if ("supportsRollbackOnFailureParameter".equals(token))
				layer.supportsRollbackOnFailureParameter = jsonRdr.getBooleanValue();
			else if ("supportsStatistics".equals(token))
				layer.supportsStatistics = jsonRdr.getBooleanValue();
			else if ("supportsAdvancedQueries".equals(token))
				layer.supportsAdvancedQueries = jsonRdr.getBooleanValue();
			else if ("supportsApplyEditsWithGlobalIds".equals(token))
				layer.supportsApplyEditsWithGlobalIds = jsonRdr.getBooleanValue();
			else if ("hasAttachments".equals(token))
				layer.hasAttachments = jsonRdr.getBooleanValue();
			else if ("hasZ".equals(token))
				layer.hasZ = jsonRdr.getBooleanValue();
			else if ("hasM".equals(token))
				layer.hasM = jsonRdr.getBooleanValue();
			else if ("enableZDefaults".equals(token))
				layer.defaultZEnabled = jsonRdr.getBooleanValue();
			else if ("zDefault".equals(token))
				layer.defaultZ = jsonRdr.getDoubleValue();
			else if ("relationships".equals(token) && jsonRdr.getCurrentToken() == JsonToken.START_ARRAY) {
				// Only an array value is read here; any other value for "relationships" matches no
				// later branch and is skipped by skipChildren.
				layer.relationships = new ArrayList<LayerRelationship>();
				// Each nextToken lands on an element's START_OBJECT, and
				// LayerRelationship.fromJson must consume through its END_OBJECT for the loop to
				// reach END_ARRAY.
				while (jsonRdr.nextToken() != JsonToken.END_ARRAY)
					layer.relationships.add(LayerRelationship.fromJson(jsonRdr));
			}
			else if ("fields".equals(token)) {
				// If the value is not an array, for example JSON null, nothing is read and
				// layer.fields is still replaced by the empty local map.
				JsonToken curToken = jsonRdr.getCurrentToken();
				if (curToken == JsonToken.START_ARRAY) {
					// The next token is START_OBJECT
					JsonToken obj = jsonRdr.nextToken();
					// obj is START_OBJECT on each pass; once Field.fromJson has consumed the
					// element, nextToken gives either the next element's START_OBJECT or
					// END_ARRAY.
					while (obj != JsonToken.END_ARRAY) {
						Field fld = Field.fromJson(jsonRdr);
						// Update the object id field if a field of the object id type is detected
						if (Field.esriFieldTypeOID == fld.getFieldType())
							layer.objectIdField = fld.getName();

						// Two fields whose names differ only in case share one key, so the later
						// one replaces the earlier.
						fields.put(fld.getName().toLowerCase(), fld);

						obj = jsonRdr.nextToken();
					}
				}

				// Assigned even when empty, which clears any fields a passed-in toLayer held
				// before.
				layer.fields = fields;

				if (fields.isEmpty()) {
				} else {
				}
			} else if ("types".equals(token)) {
				// Replaced before the array check, so a non-array "types" value leaves the layer
				// with no feature types.
				layer.featureTypes = new LinkedHashMap<String, FeatureType>();

				JsonToken curToken = jsonRdr.getCurrentToken();
				if (curToken == JsonToken.START_ARRAY) {
					while (jsonRdr.nextToken() != JsonToken.END_ARRAY) {
						FeatureType subType = FeatureType.fromJson(jsonRdr);
						// Types sharing an id collapse to one entry holding the last type read,
						// kept at the first one's position.
						layer.featureTypes.put(subType.getId(), subType);
					}
				}
			} else if ("templates".equals(token)) {
				// A non-array "templates" value leaves templates as it was, null on a new Layer.
				JsonToken curToken = jsonRdr.getCurrentToken();
				if (curToken == JsonToken.START_ARRAY) {
					layer.templates = new ArrayList<FeatureTemplate>();
					while (jsonRdr.nextToken() != JsonToken.END_ARRAY)
						layer.templates.add(FeatureTemplate.fromJson(jsonRdr));
				}
			} else if ("editFieldsInfo".equals(token)) {
				// editFieldsInfo, timeInfo and ownershipBasedAccessControlForFeatures are each
				// parsed by their own type's fromJson, starting from the current value token.
				layer.editFieldInfo = EditFieldsInfo.fromJson(jsonRdr);
			} else if ("timeInfo".equals(token)) {
				layer.timeInfo = TimeInfo.fromJson(jsonRdr);
			} else if ("ownershipBasedAccessControlForFeatures".equals(token)) {
				layer.ownershipBasedAccessControlForFeatures = OwnershipBasedAccessControlForFeatures.fromJson(jsonRdr);
			} else
				jsonRdr.skipChildren();
		}

		// Replace the special field names with the exact case of the matching field names
		if (!fields.isEmpty()) {
			if (null != layer.displayField) {
				Field displayFld = fields.get(layer.displayField.toLowerCase());
				if (null != displayFld)
					layer.displayField = displayFld.getName();
			}
			if (null != layer.globalIdField) {
				Field globIdFld = fields.get(layer.globalIdField.toLowerCase());
				if (null != globIdFld)
					layer.globalIdField = globIdFld.getName();
			}
			if (null != layer.typeIdField) {
				Field typeIdFld = fields.get(layer.typeIdField.toLowerCase());
				if (null != typeIdFld)
					layer.typeIdField = typeIdFld.getName();
			}
			// When objectIdField was already set from the field's own name at 224, this lookup
			// finds that same field and changes nothing.
			if (null != layer.objectIdField) {
				Field oidFld = fields.get(layer.objectIdField.toLowerCase());
				if (null != oidFld)
					layer.objectIdField = oidFld.getName();
			}
		}

		return layer;
	}

	/**
	 * Gets the DisplayField property value
	 * 
	 * @return The display field name.
	 */
	public String getDisplayField() {
		return displayField;
	}

	public String getDescription() {
		return description;
	}

	public String getCopyrightText() {
		return copyrightText;
	}

	public MapGeometry getExtent() {
		return extent;
	}

	public void setExtent(MapGeometry extent) {
		this.extent = extent;
	}

	public boolean isAllowGeometryUpdates() {
		return allowGeometryUpdates;
	}

	public void setAllowGeometryUpdates(boolean allowGeometryUpdates) {
		this.allowGeometryUpdates = allowGeometryUpdates;
	}

	public boolean isDataVersioned() {
		return dataVersioned;
	}

	public boolean isSupportsRollbackOnFailureParameter() {
		return supportsRollbackOnFailureParameter;
	}

	public boolean isSupportsStatistics() {
		return supportsStatistics;
	}

	public boolean isSupportsAdvancedQueries() {
		return supportsAdvancedQueries;
	}

	public boolean isSupportsApplyEditsWithGlobalIds() {
		return supportsApplyEditsWithGlobalIds;
	}

	public boolean isHasZ() {
		return hasZ;
	}

	public void setHasZ(boolean hasZ) {
		this.hasZ = hasZ;
	}

	public boolean hasM() {
		return hasM;
	}

	public boolean isDefaultZEnabled() {
		return defaultZEnabled;
	}

	public double getDefaultZ() {
		return defaultZ;
	}

	public List<LayerRelationship> getRelationShips() {
		return relationships;
	}

	public Field[] getFields() {
		// Order follows the HashMap and is not tied to the JSON order; a new array is built on
		// each call.
		return fields.values().toArray(new Field[0]);
	}

	public Field getField(String fldName) {
		// Keys are lower-cased names, so the caller must pass the name in lower case: "objectid"
		// finds a field named "OBJECTID", but "OBJECTID" finds nothing.
		return fields.get(fldName);
	}

	/**
	 * Replaces the whole field map with the given list, keyed by lower-cased name. It also sets
	 * objectIdField and globalIdField from the field types, the last matching field in the list
	 * winning; typeIdField and displayField are left as they were.
	 */
	public void setFields(List<Field> fields) {
		this.fields = new HashMap<String, Field>();

		for (Field fld : fields) {
			this.fields.put(fld.getName().toLowerCase(), fld);

			if (fld.getFieldType() == Field.esriFieldTypeOID)
				objectIdField = fld.getName();
			else if (fld.getFieldType() == Field.esriFieldTypeGlobalID)
				globalIdField = fld.getName();
		}
	}

	public Geometry.Type getGeometryType() {
		// Converts the stored JSON text to Geometry.Type through JsonUtil on every call;
		// setGeometryType stores the reverse conversion.
		return JsonUtil.toGeometryType(geometryType);
	}

	public void setGeometryType(Geometry.Type geomType) {
		this.geometryType = JsonUtil.toGeometryType(geomType);
	}

	/**
	 *  Specifies the global id field
	 */
	public String getGlobalIdField() {
		return globalIdField;
	}

	public List<FeatureTemplate> getTemplates() {
		return templates;
	}

	public void setTemplates(List<FeatureTemplate> templates) {
		this.templates = templates;
	}

	public FeatureType[] getSubTypes() {
		// Returned in the map's insertion order, as a new array on each call.
		return featureTypes.values().toArray(new FeatureType[0]);
	}

	public FeatureType getSubType(String typeId) {
		// For an empty map this returns null early; otherwise a typeId missing from the map also
		// yields null from get.
		if (featureTypes.isEmpty())
			return null;

		return featureTypes.get(typeId);
	}

	/**
	 * Adds to the existing map without clearing it: an id already present is replaced, and types
	 * not in the array stay.
	 */
	public void setSubTypes(FeatureType[] featureTypes) {
		for (FeatureType subType : featureTypes)
			this.featureTypes.put(subType.getId(), subType);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * Specifies the object id field
	 */
	public String getObjectIdField() {
		return objectIdField;
	}

	public int getParentLayerId() {
		return parentLayerId;
	}

	public Renderer<?> getRenderer() {
		return renderer;
	}

	public List<Integer> getSubLayerIds() {
		return subLayerIds;
	}

	/**
	 * Returns value of the "typeIdField" property.
	 * The property name of the field which maintains the feature type information.
	 * Returns null if no such attribute defined for the layer.
	 *
	 */
	public String getTypeIdField() {
		return typeIdField;
	}

	public String getURL() {
		return url;
	}

	public boolean isDefaultVisibility() {
		return defaultVisibility;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	@Override
	public String toString() {
		// Builds a multi-line summary of identity, geometry type, the special field names and the
		// definition expression; the fields and feature type maps are not expanded.
		return "Layers [id=" + id + ", name=" + name + ", defaultVisibility=" + defaultVisibility + ", parentLayerId=" + parentLayerId
				+ ", \n subLayerIds=" + subLayerIds + ",\n geometryType=" + geometryType + ",\n fields=" + "null"
				+ ",\n objectIdField=" + objectIdField + ", globalIdField=" + globalIdField + ", typeIdField=" + typeIdField
				+ ",\n featureTypes=" + "null" + ",\n hasAttachments=" + hasAttachments + ",\n definitionExpression=" + definitionExpression + "]";
	}

	@Override
	public int hashCode() {
		// Uses the same 31 members as equals, so two Layers that are equal always hash alike. Each
		// step multiplies by 31 and adds the member's hash, with 0 for null.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((capabilities == null) ? 0 : capabilities.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (defaultVisibility ? 1231 : 1237);
		result = prime * result + ((definitionExpression == null) ? 0 : definitionExpression.hashCode());
		result = prime * result + ((displayField == null) ? 0 : displayField.hashCode());
		result = prime * result + ((drawingInfo == null) ? 0 : drawingInfo.hashCode());
		result = prime * result + ((extent == null) ? 0 : extent.hashCode());
		result = prime * result + ((featureTypes == null) ? 0 : featureTypes.hashCode());
		result = prime * result + ((fields == null) ? 0 : fields.hashCode());
		result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
		result = prime * result + ((globalIdField == null) ? 0 : globalIdField.hashCode());
		result = prime * result + (hasAttachments ? 1231 : 1237);
		result = prime * result + (allowGeometryUpdates ? 1231 : 1237);
		result = prime * result + (dataVersioned ? 1231 : 1237);
		result = prime * result + (supportsAdvancedQueries ? 1231 : 1237);
		result = prime * result + (supportsRollbackOnFailureParameter ? 1231 : 1237);
		result = prime * result + (supportsStatistics ? 1231 : 1237);
		result = prime * result + (supportsApplyEditsWithGlobalIds ? 1231 : 1237);
		result = prime * result + (hasZ ? 1231 : 1237);
		result = prime * result + id;
		long temp;
		// A double is hashed as its 64 bits folded into an int by XOR of the high and low halves,
		// matching Double.hashCode; for example 0.0 has all bits zero and adds 0.
		temp = Double.doubleToLongBits(maxScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((objectIdField == null) ? 0 : objectIdField.hashCode());
		result = prime * result + parentLayerId;
		result = prime * result + ((renderer == null) ? 0 : renderer.hashCode());
		result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime * result + ((subLayerIds == null) ? 0 : subLayerIds.hashCode());
		result = prime * result + ((templates == null) ? 0 : templates.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((typeIdField == null) ? 0 : typeIdField.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class must match, so a subclass instance is never equal to a plain Layer.
		if (getClass() != obj.getClass())
			return false;
		Layer other = (Layer) obj;
		if (capabilities == null) {
			if (other.capabilities != null)
				return false;
		} else if (!capabilities.equals(other.capabilities))
			return false;
		if (defaultVisibility != other.defaultVisibility)
			return false;
		if (allowGeometryUpdates != other.allowGeometryUpdates)
			return false;
		if (dataVersioned != other.dataVersioned)
			return false;
		if (supportsAdvancedQueries != other.supportsAdvancedQueries)
			return false;
		if (supportsRollbackOnFailureParameter != other.supportsRollbackOnFailureParameter)
			return false;
		if (supportsStatistics != other.supportsStatistics)
			return false;
		if (supportsApplyEditsWithGlobalIds != other.supportsApplyEditsWithGlobalIds)
			return false;
		if (hasZ != other.hasZ)
			return false;
		if (definitionExpression == null) {
			if (other.definitionExpression != null)
				return false;
		} else if (!definitionExpression.equals(other.definitionExpression))
			return false;
		if (displayField == null) {
			if (other.displayField != null)
				return false;
		} else if (!displayField.equals(other.displayField))
			return false;
		if (drawingInfo == null) {
			if (other.drawingInfo != null)
				return false;
		} else if (!drawingInfo.equals(other.drawingInfo))
			return false;
		if (extent == null) {
			if (other.extent != null)
				return false;
		} else if (!extent.equals(other.extent))
			return false;
		if (featureTypes == null) {
			if (other.featureTypes != null)
				return false;
		} else if (!featureTypes.equals(other.featureTypes))
			return false;
		// Field maps are compared entry by entry, so the lower-cased keys and the Field values
		// must both be equal.
		if (fields == null) {
			if (other.fields != null)
				return false;
		} else if (!fields.equals(other.fields))
			return false;
		if (geometryType == null) {
			if (other.geometryType != null)
				return false;
		} else if (!geometryType.equals(other.geometryType))
			return false;
		if (globalIdField == null) {
			if (other.globalIdField != null)
				return false;
		} else if (!globalIdField.equals(other.globalIdField))
			return false;
		if (hasAttachments != other.hasAttachments)
			return false;
		if (id != other.id)
			return false;
		// Comparing bit patterns makes NaN equal to NaN and keeps 0.0 and -0.0 apart, which agrees
		// with how hashCode hashes these values.
		if (Double.doubleToLongBits(maxScale) != Double.doubleToLongBits(other.maxScale))
			return false;
		if (Double.doubleToLongBits(minScale) != Double.doubleToLongBits(other.minScale))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (objectIdField == null) {
			if (other.objectIdField != null)
				return false;
		} else if (!objectIdField.equals(other.objectIdField))
			return false;
		if (parentLayerId != other.parentLayerId)
			return false;
		if (renderer == null) {
			if (other.renderer != null)
				return false;
		} else if (!renderer.equals(other.renderer))
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		if (subLayerIds == null) {
			if (other.subLayerIds != null)
				return false;
		} else if (!subLayerIds.equals(other.subLayerIds))
			return false;
		if (templates == null) {
			if (other.templates != null)
				return false;
		} else if (!templates.equals(other.templates))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (typeIdField == null) {
			if (other.typeIdField != null)
				return false;
		} else if (!typeIdField.equals(other.typeIdField))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	public void setRenderer(Renderer<?> renderer) {
		this.renderer = renderer;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	public EditFieldsInfo getEditFieldInfo() {
		return editFieldInfo;
	}

	public void setEditFieldInfo(EditFieldsInfo editFieldInfo) {
		this.editFieldInfo = editFieldInfo;
	}

	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		return ownershipBasedAccessControlForFeatures;
	}

	public void setOwnershipBasedAccessControlForFeatures(
			OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures) {
		this.ownershipBasedAccessControlForFeatures = ownershipBasedAccessControlForFeatures;
	}
}
