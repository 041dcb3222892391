package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Field;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.TimeInfo;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Server definition information for a Image service layer, such as returned by:
 * http://serviceURL/ImageServer?f=json
 *  
 */
public class ImageServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	double currentVersion;
	String serviceDescription;
	String name;
	String description;
	MapGeometry extent;
	Envelope initialExtent;
	Envelope fullExtent;
	double minScale;
	double maxScale;
	TimeInfo timeInfo;
	/**
	 * NaN marks a size absent from the JSON, which a real 0 could not; bandCount simply stays 0.
	 */
	double pixelSizeX = Double.NaN;
	double pixelSizeY = Double.NaN;
	int bandCount;
	ImageServiceParameters.PIXEL_TYPE pixelType;
	double minPixelSize = Double.NaN;
	double maxPixelSize = Double.NaN;
	String copyrightText;
	String serviceDataType;
	double[] minValues;
	double[] maxValues;
	double[] meanValues;
	double[] stdvValues;
	String objectIdField;
	Field[] fields;
	String url;
	
	

	/**
	 * Image service catalog constructor.
	 * @param url the URL of the image service.
	 */
	public ImageServiceInfo(String url) {
		super();
		this.url = url;
	}

	/**
	 * @return the serialVersionUID
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * @return the currentVersion
	 */
	public double getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * @return the serviceDescription
	 */
	public String getServiceDescription() {
		return serviceDescription;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the extent
	 */
	public MapGeometry getExtent() {
		return extent;
	}

	/** @return the initialExtent, null when the JSON has none */
	public Envelope getInitialExtent() {
		return initialExtent;
	}

	/** @return the fullExtent, null when the JSON has none */
	public Envelope getFullExtent() {
		return fullExtent;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	/**
	 * @return the pixelSizeX
	 */
	public double getPixelSizeX() {
		return pixelSizeX;
	}

	/**
	 * @return the pixelSizeY
	 */
	public double getPixelSizeY() {
		return pixelSizeY;
	}

	/**
	 * @return the bandCount
	 */
	public int getBandCount() {
		return bandCount;
	}

	/**
	 * @return the pixelType
	 */
	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	/**
	 * @return the minPixelSize
	 */
	public double getMinPixelSize() {
		return minPixelSize;
	}

	/**
	 * @return the maxPixelSize
	 */
	public double getMaxPixelSize() {
		return maxPixelSize;
	}

	/**
	 * @return the copyrightText
	 */
	public String getCopyrightText() {
		return copyrightText;
	}

	/**
	 * @return the serviceDataType
	 */
	public String getServiceDataType() {
		return serviceDataType;
	}

	/**
	 * @return the minValues
	 */
	public double[] getMinValues() {
		return minValues;
	}

	/**
	 * @return the maxValues
	 */
	public double[] getMaxValues() {
		return maxValues;
	}

	/**
	 * @return the meanValues
	 */
	public double[] getMeanValues() {
		return meanValues;
	}

	/**
	 * @return the stdvValues
	 */
	public double[] getStdvValues() {
		return stdvValues;
	}

	/**
	 * @return the ObjectIdField
	 */
	public String getObjectIdField() {
		return objectIdField;
	}

	/**
	 * @return the fields
	 */
	public Field[] getFields() {
		return fields;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Create a {@link ImageServiceInfo} from a json parser.
	 * @param jsonParser json representation of an {@link ImageServiceInfo}
	 * @param serviceUrl image service URL
	 * @return the parsed {@link ImageServiceInfo}, or null if the parser is not at an object start
	 * @throws Exception
	 */
	public static ImageServiceInfo fromJson(JsonParser jsonParser, String serviceUrl) throws Exception {
		// A parser that is not at an object start gives null rather than an exception.
		if (!JsonUtil.isObjectStart(jsonParser))
			return null;

		ImageServiceInfo service = new ImageServiceInfo(serviceUrl);
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String n = jsonParser.getCurrentName();
			// Moves from the field name onto its value, so the getters below read the value and
			// not the key.
			jsonParser.nextToken();
			if ("serviceDescription".equals(n)) {
				service.serviceDescription = jsonParser.getText();
			} else if ("currentVersion".equals(n)) {
				service.currentVersion = jsonParser.getDoubleValue();
			} else if ("name".equals(n)) {
				service.name = jsonParser.getText();
			} else if ("description".equals(n)) {
				service.description = jsonParser.getText();
			} else if ("copyrightText".equals(n)) {
				service.copyrightText = jsonParser.getText();
			} else if ("extent".equals(n)) {
				service.extent = JsonUtil.parseMapGeometry(jsonParser);
			} else if ("initialExtent".equals(n) || "fullExtent".equals(n)) {
				MapGeometry e = JsonUtil.parseMapGeometry(jsonParser);
				Envelope env = e == null ? null : (Envelope) e.getGeometry();
				if ("initialExtent".equals(n))
					service.initialExtent = env;
				else
					service.fullExtent = env;
			} else if ("minScale".equals(n)) {
				service.minScale = jsonParser.getDoubleValue();
			} else if ("maxScale".equals(n)) {
				service.maxScale = jsonParser.getDoubleValue();
			} else if ("timeInfo".equals(n)) {
				service.timeInfo = TimeInfo.fromJson(jsonParser);
			} else if ("pixelSizeX".equals(n)) {
				service.pixelSizeX = jsonParser.getDoubleValue();
			} else if ("pixelSizeY".equals(n)) {
				service.pixelSizeY = jsonParser.getDoubleValue();
			} else if ("bandCount".equals(n)) {
				service.bandCount = jsonParser.getIntValue();
			} else if ("pixelType".equals(n)) {
				// valueOf needs an exact PIXEL_TYPE constant name; any other text throws
				// IllegalArgumentException and ends the whole parse.
				service.pixelType = ImageServiceParameters.PIXEL_TYPE.valueOf(jsonParser.getText());
			} else if ("minPixelSize".equals(n)) {
				service.minPixelSize = jsonParser.getDoubleValue();
			} else if ("maxPixelSize".equals(n)) {
				service.maxPixelSize = jsonParser.getDoubleValue();
			} else if ("serviceDataType".equals(n)) {
				service.serviceDataType = jsonParser.getText();
			} else if ("objectIdField".equals(n)) {
				service.objectIdField = jsonParser.getText();
			} else if ("fields".equals(n)) {
				List<Field> fields = new ArrayList<Field>();
				// A value that is not an array, such as JSON null, leaves fields as an empty array
				// rather than null.
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						Field f = Field.fromJson(jsonParser);
						// 80 is the object id field type
						if (Field.esriFieldTypeOID == f.getFieldType()) {
							service.objectIdField = f.getName();
						}
						fields.add(f);
					}
				}
				service.fields = fields.toArray(new Field[fields.size()]);
			} else if ("minValues".equals(n)) {
				service.minValues = JsonUtil.parseDoubles(jsonParser);
			} else if ("maxValues".equals(n)) {
				service.maxValues = JsonUtil.parseDoubles(jsonParser);
			} else if ("meanValues".equals(n)) {
				service.meanValues = JsonUtil.parseDoubles(jsonParser);
			} else if ("stdvValues".equals(n)) {
				service.stdvValues = JsonUtil.parseDoubles(jsonParser);
			} 
			else {
				// skipChildren passes over a whole object or array value and does nothing for a
				// scalar, so the next loop step lands on the next key.
				jsonParser.skipChildren(); // ignore unknown property
			}

		}
		return service;
	}
}
