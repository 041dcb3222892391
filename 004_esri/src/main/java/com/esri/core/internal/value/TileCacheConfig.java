/*
 * Loads a tile cache configuration from XML, given either as a stream or as a conf.xml file inside
 * a cache folder. The values go into the tiling fields inherited from TileInfo, plus packet size
 * and storage format. Both constructors lead to parseConfig, which reads the TileCacheInfo,
 * TileImageInfo and CacheStorageInfo elements in turn and matches child element names without
 * regard to case. Getters expose the parsed values. When the folder has no conf.xml, nothing is
 * parsed and the fields keep their defaults.
 */
package com.esri.core.internal.value;

import com.esri.core.ags.LOD;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Containing the tiled map service cache configuration info.
 * 
 */
@Deprecated
public class TileCacheConfig extends TileInfo {
	private static final long serialVersionUID = 1L;
	private static final String CONFIG_FILE = "conf.xml";

	int packetSize;
	String storageFormat;

	public int getPacketSize() {
		return packetSize;
	}

	public String getStorageFormat() {
		return storageFormat;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Point getOrigin() {
		return origin;
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public int getDPI() {
		return dpi;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * Constructor. Provide the tiled map service cache folder.
	 * 
	 * @param cacheFolder
	 *            The cache folder root.
	 */
	public TileCacheConfig(String cacheFolder) {
		loadFromFolder(cacheFolder);
	}

	/**
	 * Constructor. Provide the XML config data as a stream.
	 * 
	 * @param xmlData
	 *            The input stream with the XML conf data.
	 */
	public TileCacheConfig(InputStream xmlData) {
		parseConfig(xmlData);
	}

	private void parseConfig(InputStream xmlData) {

		// We will first parse the conf.xml file
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Turns off resolution of external general and parameter entities, so the document's
			// DTD cannot pull in outside content; if the parser lacks these features, the catch
			// below lets parsing go on.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features; parse with its defaults
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d1 = db.parse(xmlData);
			// normalize merges adjacent text nodes, so getFirstChild().getNodeValue() below
			// returns an element's whole text.
			d1.getDocumentElement().normalize();
			NodeList n1 = d1.getElementsByTagName("TileCacheInfo");
			// Only the first TileCacheInfo element is read; its child list also holds whitespace
			// text nodes, which match no name and are passed over.
			NodeList n2 = n1.item(0).getChildNodes();
			for (int i = 0; i != n2.getLength(); i++) {
				String name = n2.item(i).getNodeName();
				if (name.equalsIgnoreCase("SpatialReference")) {
					NodeList n3 = n2.item(i).getChildNodes();
					for (int j = 0; j != n3.getLength(); j++) {
						Node n = n3.item(j);
						// The first WKID or WKT child found wins and ends the scan, so a WKID
						// listed before a WKT is the one used.
						if (n.getNodeName().equalsIgnoreCase("WKID")) {
							spatialReference = SpatialReference.create(Integer
									.parseInt(n.getFirstChild().getNodeValue()));
							break;
						} else if (n.getNodeName().equalsIgnoreCase("WKT")) {
							spatialReference = SpatialReference.create(n
									.getFirstChild().getNodeValue());
							break;
						}
					}
				} else if (name.equalsIgnoreCase("TileOrigin")) {
					NodeList n3 = n2.item(i).getChildNodes();
					double x = 0.0;
					double y = 0.0;
					for (int j = 0; j != n3.getLength(); j++) {
						Node n = n3.item(j);
						if (n.getNodeName().equalsIgnoreCase("X")) {
							x = Double
									.parseDouble(n.getFirstChild().getNodeValue());
						} else if (n.getNodeName().equalsIgnoreCase("Y")) {
							y = Double
									.parseDouble(n.getFirstChild().getNodeValue());
						}
						// origin is rebuilt after every child node, so when the loop ends it holds
						// the last X and Y seen, with 0.0 for a coordinate that never appears.
						origin = new Point(x, y);
					}
				} else if (name.equalsIgnoreCase("TileCols")) {
					cols = Integer.parseInt(n2.item(i).getFirstChild()
							.getNodeValue());
				} else if (name.equalsIgnoreCase("TileRows")) {
					rows = Integer.parseInt(n2.item(i).getFirstChild()
							.getNodeValue());
				} else if (name.equalsIgnoreCase("DPI")) {
					dpi = Integer.parseInt(n2.item(i).getFirstChild()
							.getNodeValue());
				} else if (name.equalsIgnoreCase("LodInfos")) {
					// A fresh list replaces any earlier lods; each LodInfo child becomes one LOD
					// in document order, with only its LevelID, Scale and Resolution values copied
					// in.
					lods = new ArrayList<LOD>();
					NodeList n3 = n2.item(i).getChildNodes();
					for (int j = 0; j != n3.getLength(); j++) {
						Node n = n3.item(j);
						if (n.getNodeName().equalsIgnoreCase("LodInfo")) {
							LOD lod = new LOD();
							NodeList n4 = n.getChildNodes();
							for (int k = 0; k != n4.getLength(); k++) {
								if (n4.item(k).getNodeName()
										.equalsIgnoreCase("LevelID")) {
									lod.setLevel(Integer.parseInt(n4.item(k)
											.getFirstChild().getNodeValue()));
								} else if (n4.item(k).getNodeName()
										.equalsIgnoreCase("Scale")) {
									lod.setScale(Double.parseDouble(n4.item(k)
											.getFirstChild().getNodeValue()));
								} else if (n4.item(k).getNodeName()
										.equalsIgnoreCase("Resolution")) {
									lod.setResolution(Double.parseDouble(n4
											.item(k).getFirstChild()
											.getNodeValue()));
								}
							}
							lods.add(lod);
						}
					}
				}
			}

			// Now parse TileImageInfo
			n1 = d1.getElementsByTagName("TileImageInfo");
			n2 = n1.item(0).getChildNodes();
			for (int i = 0; i != n2.getLength(); i++) {
				// Only the first CacheTileFormat child sets format; the break means later ones are
				// ignored.
				if (n2.item(i).getNodeName()
						.equalsIgnoreCase("CacheTileFormat")) {
					format = n2.item(i).getFirstChild().getNodeValue();
					break;
				}
			}

			// Now parse CacheStorageInfo
			n1 = d1.getElementsByTagName("CacheStorageInfo");
			n2 = n1.item(0).getChildNodes();
			// This loop has no break, so a repeated StorageFormat or PacketSize keeps the last
			// value.
			for (int i = 0; i != n2.getLength(); i++) {
				if (n2.item(i).getNodeName()
						.equalsIgnoreCase("StorageFormat")) {
					storageFormat = n2.item(i).getFirstChild().getNodeValue();
				} else if (n2.item(i).getNodeName()
						.equalsIgnoreCase("PacketSize")) {
					packetSize = Integer.parseInt(n2.item(i).getFirstChild()
							.getNodeValue());
				}
			}
		} catch (ParserConfigurationException e) {
			// Parse and IO errors are rethrown unchecked, so no partly read config is returned.
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// The stream is closed whether parsing succeeded or threw, so callers must not reuse
			// it afterwards.
			try {
				xmlData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadFromFolder(String cacheFolder) {
		// The path is the folder plus "/conf.xml", so "cache/Layers" gives
		// "cache/Layers/conf.xml".
		File confFile = new File(cacheFolder + "/" + CONFIG_FILE);
		if (confFile.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(confFile);
				// Any exception from parseConfig other than FileNotFoundException passes unchanged
				// to the constructor's caller; the finally block still closes the stream.
				parseConfig(is);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

    @Override
	public String toString() {
		// Renders every parsed field on one line; lods appears through the list's own toString.
		return "[" + "Spatial Ref: " + spatialReference.getID() + " Tile origin: ("
				+ origin.getX() + ", " + origin.getY() + ")" + " Tile cols: "
				+ cols + " Tile rows: " + rows + " DPI: " + dpi + " Storage: "
				+ storageFormat + " Image format: " + format + " Packet size: "
				+ packetSize + " Resolutions: " + lods + "]";
	}
}
