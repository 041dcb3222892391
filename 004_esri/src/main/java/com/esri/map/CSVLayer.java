package com.esri.map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CSVLayer is used to display Comma Separated Values (CSV) data as a feature
 * layer. CSV is a plain-text file format mostly used for moving data between
 * different applications and systems. The CSV file should meet the following
 * requirements in order to be read by the CSVLayer:<br>
 * <ul>
 * <li>The first line of CSV file is the field names.</li>
 * <li>The fields can be delimited by comma, tab or space.</li>
 * <li>There should be a field that represents latitude values and another one
 * that represents longitude values.</li>
 * <li>Values that contain delimiter character need to be enclosed in double
 * quotes. Example: "123, 4th Ave"</li>
 * <li>Double quotes that are part of the values need to be escaped by an
 * additional double quotes. Example: "John said ""Hi!"""</li>
 * <li>Line breaks that are a part of the values need to be enclosed in double
 * quotes.</li>
 * </ul>
 * 
 * Example of a CSV file:
 * 
 * <PRE>
 * {@code
 * name,description, longitude, latitude
 * Statue of Liberty, "Bedloe's Island, Liberty Island, NY", -74.044636, 40.689249
 * One World Trade Center, """Freedom Tower"", 285 Fulton St, New York, NY 10007", -74.013378, 40.712576
 * }
 * </PRE>
 * 
 * Example of using this Layer:
 * 
 * <PRE>
 * {@code
 * // Create the csv configuration
 * CSVConfig config = new CSVConfig();
 * config.url = "file:///sdcard/CSVSample.csv";
 * config.longitudeField = "Longitude";
 * config.latitudeField = "Latitude";
 * config.columnDelimiter = ",";
 * 
 * // Create a CSV Layer using the layer definition and CSV configuration
 * CSVLayer csvLayer = new CSVLayer(layerDefinition, config);
 * }
 * </PRE>
 * 
 */
public class CSVLayer extends ArcGISFeatureLayer {
	/**
	 * Local CSV file being read. For http and https URLs it is a temporary download, which
	 * parseCsv deletes once its stream is closed.
	 */
	File file;
	/**
	 * Private copy filled by the constructor, so later edits to the caller's config object do not
	 * change this layer.
	 */
	final CSVConfig config = new CSVConfig();
	boolean localFile = false;

	/**
	 * The CSV configuration describing the properties of the CSV Layer.
	 * 
	 */
	public static class CSVConfig {
		/**
		 * The URL of the CSV file. This can be a local or a remote URL. Examples
		 * for local URL: <br/>
		 * <ul>
		 * <li>file:///sdcard/sampleCSV.csv</li>
		 * <li>file:///C:/My%20Documents/sampleCSV.csv</li>
		 * </ul>
		 * Examples for remote URL: <br/>
		 * <ul>
		 * <li>http://www.example.com/cvsFile</li>
		 * <li>https://www.example.com/cvsFile</li>
		 * </ul>
		 */
		public String url = null;

		/**
		 * The name of the field in the CSV data that specifies latitude values.
		 */
		public String latitudeField = null;

		/**
		 * The name of the field in the CSV data that specifies longitude values.
		 */
		public String longitudeField = null;

		/**
		 * The symbol used to delimit columns in the CSV file. Possible values:
		 * <ul>
		 * <li>Comma: ",".</li>
		 * <li>Tab: "\t".
		 * <li>Space: " ".
		 */
		public String columnDelimiter = null;
	}

	/**
	 * Creates a new instance of the CSV Layer.
	 * <p>
	 * 
	 * @param layerDef
	 *            The layer definition that will be set on this new instance.
	 * 
	 * @param config
	 *            The CSV configuration.
	 * 
	 */
	public CSVLayer(String layerDef, CSVConfig config) throws Exception {
		super(layerDef, (FeatureSet) null);
		setOperationMode(QueryMode.SNAPSHOT);
		// A null config leaves every setting null, which internalInit then reports as a create
		// error.
		if (config != null) {
			this.config.url = config.url;
			this.config.latitudeField = config.latitudeField;
			this.config.longitudeField = config.longitudeField;
			this.config.columnDelimiter = config.columnDelimiter;
		}
	}

	/**
	 * @exclude
	 */
	@Override
	void setSpatialReference(SpatialReference sp) {
		super.setSpatialReference(sp);

		// Reprojects graphics that were already added, using the same two-coordinate project call
		// RecordBatch uses for new points. A point that projects to empty keeps its old geometry.
		if (sp != null && sp != SpatialReference.create(SpatialReference.WKID_WGS84)) {
			int[] ids = this.getGraphicIDs();

			for (int id : ids) {
				Point p = (Point) this.getGraphic(id).getGeometry();
				Point point = GeometryEngine.project(p.getX(), p.getY(), sp);
				if (!point.isEmpty()) {
					this.updateGraphic(id, point);
				}
			}
		}
	}

	/**
	 * @exclude
	 */
	@Override
	protected void internalInit() {
		// Nothing is thrown out of this method. Check, download and parse failures are reported
		// through fireLayerCreateErrorEvent.
		try {
			// check the config properties
			if (config.url == null || config.url.trim().equals("") || config.latitudeField == null || config.latitudeField.trim().equals("")
					|| config.longitudeField == null || config.longitudeField.trim().equals("") || config.columnDelimiter == null || config.columnDelimiter.equals("")) {
				// The delimiter is checked untrimmed so that a tab or a single space passes. The
				// other settings must contain non-blank text.
				fireLayerCreateErrorEvent(new IllegalArgumentException("CSV Configuration parameter is mssing."));
				return;
			}

			// URI syntax errors reach the catch below. A URL without a scheme, such as a bare
			// path, is rejected, and only file, http and https are read.
			URI uri = new URI(config.url);
			String scheme = uri.getScheme();

			if (scheme == null) {
				throw new UnsupportedOperationException("The CSV file scheme is undefined!");
			}

			if (scheme.equals("file")) {
				// new File(uri) requires an absolute, hierarchical file URI. Anything else throws
				// and becomes a create error.
				file = new File(uri);
				localFile = true;
			} else if (scheme.equals("http") || scheme.equals("https")) {
				// download file to local storage
				this.downloadFile(config.url);
				// Makes parseCsv delete the downloaded copy after reading it.
				localFile = false;
			} else {
				throw new UnsupportedOperationException("The CSV file scheme " + scheme + " is not supported!");
			}

		} catch (InterruptedException e) {
			fireLayerCreateErrorEvent(e);
			return;
		} catch (Exception e) {
			fireLayerCreateErrorEvent(e);
			return;
		}

		// Read errors inside parseCsv fire their own error event and are not rethrown. The status
		// still becomes INITIALIZED with whatever rows were read before the error.
		try {
			// initialize the layer
			this.initializeNativeLayer();

			// read the file; a downloaded copy is deleted afterwards
			parseCsv(file, super.getFields(), config.latitudeField, config.longitudeField, config.columnDelimiter, new RecordBatch(1000), !localFile);

			// set status and fire event
			this.setStatus(Layer.LayerStatus.INITIALIZED);
			this.fireLayerCreateCompleteEvent();
		} catch (Exception e) {
			fireLayerCreateErrorEvent(e);
			return;
		}
	}

	/**
	 * Copies the response body into a new temporary file and stores it in file. A null URL leaves
	 * file unchanged. Request and write failures propagate to internalInit; close failures are
	 * only printed.
	 */
	private void downloadFile(String theURL) throws Exception {
		InputStream stream = null;
		FileOutputStream fos = null;
		if (theURL != null) {
			try {
				file = File.createTempFile("csv", null);
				fos = new FileOutputStream(file);
				stream = com.esri.core.internal.io.handler.HttpHandler.execute(com.esri.core.internal.io.handler.HttpHandler.createHttpGet(theURL, new ArrayList(), null))
						.getEntity().getContent();

				byte buffer[] = new byte[4096];
				int len;
				// read returns -1 only at end of stream, so a zero-length read just loops again.
				while ((len = stream.read(buffer)) >= 0) {
					fos.write(buffer, 0, len);
				}
				fos.flush();

			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Collects parsed records and adds them to the layer as graphics.
	 */
	private class RecordBatch {
		/**
		 * A size of zero or less turns off the flushes inside parseCsv, and all rows are then
		 * added in one call at the end.
		 */
		int batchSize = -1;

		RecordBatch(int batchSize) {
			this.batchSize = batchSize;
		}

		int getBatchSize() {
			return batchSize;
		}

		/**
		 * pts and atts are parallel lists: index i in each belongs to the same row. A point that
		 * projects to empty is dropped together with its attributes. An empty list adds nothing.
		 */
		void addBatch(List<Point> pts, List<Map<String, Object>> atts) {
			if (pts.isEmpty())
				return;
			SpatialReference sp = getSpatialReference();

			List<Graphic> graphics = new ArrayList<Graphic>();

			for (int i = 0; i < pts.size(); i++) {
				Point point = pts.get(i);
				Point p = GeometryEngine.project(point.getX(), point.getY(), sp);
				if (!p.isEmpty()) {
					Graphic graphic = new Graphic(p, null, atts.get(i));
					graphics.add(graphic);
				}
			}
			addGraphics(graphics.toArray(new Graphic[0]));
		}
	}

	@Override
	protected void startlisteningToMapEvents(JMap map) {
	}

	@Override
	protected void stopListeningToMapEvents(JMap map) {
	}

	/**
	 * Builds one point and attribute map per data row that has both coordinates and hands them to
	 * recBatch every maxBatch rows, then once more at the end. Errors fire a create error event
	 * instead of being thrown, and rows read before the error are still added.
	 */
	void parseCsv(File file, Field[] fields, String latField, String lonField, String delimiter, RecordBatch recBatch, boolean deleteFileFlag) {
		// in case of a tab or space delimiter, do not trim the string, since trimming
		// would remove the delimiter itself
		String delim = (delimiter.trim().length() == 0) ? delimiter : delimiter.trim();

		// Three alternatives are tried at each position. Group 1 is a quoted value followed by a
		// quote and the delimiter, group 2 a quoted value that closes the line, group 3 an
		// unquoted value up to the next delimiter. The delimiter text is inserted into the pattern
		// as is. With a comma, the line a, "b, c" yields a and b, c.
		String pat = "(?:" + // preceded by
				"\\s*" + // white space
				"\")" + // quote char
				"((?:[^\"]|\"\")*?)" + // match zero or more characters or doubled quotes, not greedy
				"(?:\"" + delim + ")" + // followed by a quote char
				"|" + // ALT
				"(?:\\s*\")" + // preceded by white space, then quote char
				"(.*?)" + // match zero or more characters, not greedy
				"(?:\"$)" // end with a close quote
				+ "|" + // ALT
				"(?<=" + delim + "|^)" + // preceded by the delimiter or line
											// start
				"(?:\\s*)" + // any whitespace
				"([^" + delim + "]*)" + // any characters except the delimiter
				"(?:" + delim + "|$)"; // followed by delimiter or end of line

		List<Map<String, Object>> attributes = new ArrayList<Map<String, Object>>();
		List<Point> pts = new ArrayList<Point>();

		// Stays -1 when recBatch is null or its size is not positive, which disables flushing
		// inside the loop.
		int maxBatch = -1;
		if (recBatch != null) {
			if (recBatch.getBatchSize() > 0)
				maxBatch = recBatch.getBatchSize();
		}

		InputStream is = null;
		BufferedReader reader = null;
		try {
			// read the file
			is = new FileInputStream(file);
			String line = null;
			StringBuilder record = new StringBuilder();

			int cols = -1;
			boolean colNames = true;
			String[] fieldNames = null;

			// check for BOM (Byte Order Mark)
			// BOM UTF-8 = 0xEF 0xBB 0xBF
			// BOM UTF-16 BE = 0xFE 0xFF
			// BOM UTF-16 LE = 0xFF 0xFE
			byte[] b = new byte[3];
			// Reads at most three bytes. Fewer may arrive, or -1 for an empty file, and the length
			// checks below allow for that.
			int read = is.read(b);

			String characterSetName = null;
			if ((read >= 2) && (((b[0] == (byte) 0xFF) && (b[1] == (byte) 0xFE))
					|| ((b[1] == (byte) 0xFF) && (b[0] == (byte) 0xFE)))) {
				// Either byte order selects UTF-16. The stream is reopened below so the decoder
				// sees the mark itself and takes the byte order from it.
				characterSetName = "UTF-16";
			}
			if ((read == 3) && (b[0] == (byte) 0xEF) && (b[1] == (byte) 0xBB) && (b[2] == (byte) 0xBF)) {
				characterSetName = "UTF-8";
			}

			if (characterSetName != null) {
				if (characterSetName.equalsIgnoreCase("UTF-16")) {
					is.close();
					is = new FileInputStream(file);
					reader = new BufferedReader(new InputStreamReader(is, characterSetName), 8192);
				}
				if (characterSetName.equalsIgnoreCase("UTF-8")) {
					// Keeps the stream positioned after the three mark bytes, so the mark does not
					// end up in the first field name.
					reader = new BufferedReader(new InputStreamReader(is, characterSetName), 8192);
				}
			} else {
				// no BOM
				is.close();
				is = new FileInputStream(file);
				// Reopened because the probe consumed up to three bytes. Without a mark the
				// platform default charset is used.
				reader = new BufferedReader(new InputStreamReader(is), 8192);
			}

			int quoteCount = 0;

			Pattern p = Pattern.compile(pat);
			if (reader != null) {
				while ((line = reader.readLine()) != null) {

					record.append(line);
					// calculate quote count
					for (int j = 0; (j = line.indexOf('"', j)) >= 0; j++) {
						quoteCount++;
					}

					// check if line break was in a field value.
					// In this case the number of quotes is odd
					if ((quoteCount & 1) == 1) {
						// An odd running count means a quoted value spans a line break, so the
						// next line is appended to this record. readLine strips the break, so
						// joined lines meet with no separator.
						continue;
					}

					quoteCount = 0;
					String r = record.toString();
					record = new StringBuilder();
					// do not use this record if it is empty or contains only
					// white spaces
					if (r == null || r.trim().equals(""))
						continue;

					// The first non-blank record is the header, and its column count fixes cols
					// for every later row.
					if (colNames) {
						colNames = false;
						fieldNames = splitFields(r, p);
						cols = fieldNames.length;
						continue;
					}

					if (fieldNames != null && cols > 0) {
						String[] vals = splitFields(r, p);

						// A row whose value count differs from the header is skipped entirely.
						if (vals.length != cols)
							continue;

						// assumes X and Y coordinates are in wgs-84
						Map<String, Object> att = new HashMap<String, Object>();
						double latitude = Double.NaN;
						double longitude = Double.NaN;

						for (int i = 0; i < cols; i++) {
							String field = vals[i];
							String name = fieldNames[i];

							Object value = null;
							try {
								// A value that is blank, fails to parse, or has a name not in
								// fields is left out of the attributes. The row is still kept if
								// it has both coordinates.
								value = CSVLayer.parseValue(field, name, fields);
							} catch (NumberFormatException nfe) {
								// skip values that cannot be parsed as the
								// field's type
								continue;
							}
							if (value == null)
								continue;

							// Coordinates must come back as Double, which parseValue returns only
							// for its 30 and 40 cases. Any other type ends this row's loop, so
							// later columns are not added.
							try {
								if (name.equals(latField))
									latitude = (Double) value;
								else if (name.equals(lonField))
									longitude = (Double) value;
							} catch (ClassCastException cce) {
								// coordinate field is not numeric
								break;
							}

							att.put(name, value);
						}

						// x is longitude and y is latitude. A row missing either coordinate is
						// dropped.
						if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
							pts.add(new Point(longitude, latitude));
							attributes.add(att);
							// Flushes every maxBatch rows. For example, 2500 rows with size 1000
							// are added as 1000, 1000 and, after the loop, 500.
							if (recBatch != null && maxBatch > 0 && attributes.size() == maxBatch) {
								recBatch.addBatch(pts, attributes);
								pts = new ArrayList<Point>();
								attributes = new ArrayList<Map<String, Object>>();
							}
						}

					}
				}
			}
		} catch (Exception e) {
			this.fireLayerCreateErrorEvent(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
					// Deletion happens only if the stream was opened, so a failure to open leaves
					// the downloaded copy in place.
					if (deleteFileFlag)
						file.delete();
				} catch (IOException e) {
				}
			}
		}
		// add attributes & points to layer
		if (recBatch != null)
			recBatch.addBatch(pts, attributes);

	}

	/**
	 * Returns the values in line order with doubled quotes collapsed. For example, "John said
	 * ""Hi!""" at line end gives John said "Hi!".
	 */
	private String[] splitFields(String r, Pattern p) {
		Matcher m = p.matcher(r);
		ArrayList<String> elements = new ArrayList<String>();
		while (m.find()) {
			String substring = null;

			if (m.group(1) != null)
				substring = m.group(1);
			else if (m.group(3) != null)
				substring = m.group(3);
			else
				substring = m.group(2);

			// unescape doubled quotes ("") inside a value
			substring = substring.replace("\"\"", "\"");

			elements.add(substring);

		}
		// With no match at all, the result is a one-element array holding null.
		return elements.toArray(new String[1]);

	}

	/**
	 * Converts text by the type of the first field with the same name. Returns null for blank
	 * text, a null name or fields, an unknown name, or a type with no case below. Integer cases
	 * retry the text as base 16, so "1A" gives 26. If that also fails, NumberFormatException
	 * reaches the caller, as it does for bad text in the Double cases. Long cases fall back to the
	 * raw text.
	 */
	final static Object parseValue(String fieldValue, String fieldName, Field[] fields) {
		if (fieldValue == null || fieldValue.trim().equals("") || fieldName == null || fields == null)
			return null;

		Object value = null;
		for (Field field : fields) {
			if (field.getName().equals(fieldName)) {
				switch (field.getFieldType()) {
				case Field.esriFieldTypeInteger:
				case Field.esriFieldTypeSmallInteger:
					try {
						value = Integer.valueOf(fieldValue);
					} catch (NumberFormatException e) {
						value = new Integer(Integer.parseInt(fieldValue, 16));
					}
					break;
				case Field.esriFieldTypeDouble:
				case Field.esriFieldTypeSingle:
					value = Double.valueOf(fieldValue);
					break;
				case Field.esriFieldTypeDate:
				case Field.esriFieldTypeOID:
					try {
						value = Long.valueOf(fieldValue);
					} catch (NumberFormatException e) {
						value = fieldValue;
					}
					break;
				case Field.esriFieldTypeString:
				case Field.esriFieldTypeGlobalID:
				case Field.esriFieldTypeGUID:
					value = fieldValue;
					break;
				default:
					break;
				}

				break;

			}
		}
		return value;
	}
}
