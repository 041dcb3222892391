package com.esri.core.internal.tasks.ogc.common;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads OGC capabilities documents with the JDK's DOM parser; elements are matched by local name,
 * so namespace prefixes (ows:, wms:, none) do not matter.
 */
public final class OgcXml {

	public static final String XLINK = "http://www.w3.org/1999/xlink";

	private OgcXml() {
	}

	/** The document element; a DTD named in the document (WMS 1.1.1) is not fetched. */
	public static Element parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			return factory.newDocumentBuilder().parse(in).getDocumentElement();
		} finally {
			in.close();
		}
	}

	public static String name(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/** The direct child elements with the given local name. */
	public static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(name(n))) {
					result.add((Element) n);
				}
			}
		}
		return result;
	}

	/** The first child element along the path of local names, or null. */
	public static Element child(Element parent, String... path) {
		Element e = parent;
		for (String name : path) {
			List<Element> list = children(e, name);
			e = list.isEmpty() ? null : list.get(0);
		}
		return e;
	}

	/** The trimmed text of the first child element along the path, or null. */
	public static String text(Element parent, String... path) {
		Element e = child(parent, path);
		return e == null ? null : e.getTextContent().trim();
	}

	/** Two numbers separated by blanks, as in "-180 -90". */
	public static double[] pair(String text) {
		String[] parts = text.trim().split("\\s+");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}
}
