/*
 * Part of the stand-in for the REST services (see RestServer): the KML utility service
 * (sharing/kml?url=..) that reads a KML file and answers its placemarks as a feature collection
 * with folders, network links and feature infos; and the KML files themselves, served from
 * data/kml/ at /kml/. Only KML files of this server are read.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** KML to feature collection JSON. */
final class Kml {

    private final List<Object> folders = new ArrayList<>();
    private final List<Object> links = new ArrayList<>();
    private final List<Object> infos = new ArrayList<>();
    private final Map<String, List<Object>> byType = new LinkedHashMap<>();
    private final Map<String, Envelope> extents = new LinkedHashMap<>();
    private final int outSr;
    private final String url;
    private int nextId;

    private Kml(int outSr, String url) {
        this.outSr = outSr;
        this.url = url;
    }

    static Path file(RestServer server, String path) {
        Path f = server.data.resolve("kml").resolve(path).normalize();
        if (!f.startsWith(server.data.resolve("kml")) || !Files.isRegularFile(f)) {
            throw new Call.Fault(404, "KML file not found: " + path);
        }
        return f;
    }

    static void handle(Call c, RestServer server) throws Exception {
        String url = c.get("url");
        if (url == null || !url.startsWith(c.base + "/kml/")) {
            throw new Call.Fault(400, "Unable to load the KML file: " + url);
        }
        Path f = file(server, url.substring((c.base + "/kml/").length()).split("\\?")[0]);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Element doc = dbf.newDocumentBuilder().parse(f.toFile()).getDocumentElement();
        int sr = Geo.wkid(c.get("outSR"));
        Kml k = new Kml(sr == 0 ? 4326 : sr, url);
        k.walk(doc, -1);
        Object srJson = sr == 0 ? Json.obj("wkid", 4326) : Geo.srJson(c.get("outSR"));
        Envelope all = new Envelope();
        k.extents.values().forEach(all::expandToInclude);
        List<Object> layers = new ArrayList<>();
        k.byType.forEach((type, features) -> layers.add(Json.obj(
                "layerDefinition", Json.obj("name", type.substring("esriGeometry".length()) + "s", "type", "Feature Layer",
                        "geometryType", type, "objectIdField", "OBJECTID", "displayField", "name", "extent", extent(k.extents.get(type), srJson),
                        "fields", List.of(Json.obj("name", "OBJECTID", "type", "esriFieldTypeOID", "alias", "OBJECTID"),
                                Json.obj("name", "id", "type", "esriFieldTypeInteger", "alias", "id"),
                                Json.obj("name", "name", "type", "esriFieldTypeString", "alias", "name", "length", 256),
                                Json.obj("name", "description", "type", "esriFieldTypeString", "alias", "description", "length", 4096)),
                        "drawingInfo", Json.obj("renderer", Json.obj("type", "simple", "symbol", type.endsWith("Point")
                                ? Json.obj("type", "esriSMS", "style", "esriSMSCircle", "color", List.of(255, 0, 0, 255), "size", 8)
                                : type.endsWith("Polyline") ? Json.obj("type", "esriSLS", "style", "esriSLSSolid", "color", List.of(0, 0, 255, 255), "width", 2)
                                : Json.obj("type", "esriSFS", "style", "esriSFSSolid", "color", List.of(0, 128, 0, 128))))),
                "featureSet", Json.obj("geometryType", type, "features", features),
                "popupInfo", Json.obj("title", "{name}", "description", "{description}"))));
        // GroundOverlay and ScreenOverlay elements of the file are never read, so both lists are
        // always empty.
        c.json(Json.obj("featureCollection", Json.obj("layers", layers), "folders", k.folders, "featureInfos", k.infos,
                "groundOverlays", List.of(), "screenOverlays", List.of(), "networkLinks", k.links, "lookAtExtent", extent(all, srJson),
                "kmlVersion", doc.getNamespaceURI() == null ? "2.2" : doc.getNamespaceURI().replaceAll(".*/", "")));
    }

    private static Map<String, Object> extent(Envelope e, Object sr) {
        Map<String, Object> ext = e.isNull() ? Json.obj() : Json.obj("xmin", e.getMinX(), "ymin", e.getMinY(), "xmax", e.getMaxX(), "ymax", e.getMaxY());
        ext.put("spatialReference", sr);
        return ext;
    }

    private void walk(Element e, int folder) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element child = (Element) n;
            String name = child.getLocalName();
            if (name.equals("Folder")) {
                int id = nextId++;
                folders.add(Json.obj("id", id, "name", text(child, "name"), "description", text(child, "description"),
                        "visibility", !"0".equals(text(child, "visibility")), "parentFolderId", folder, "featureInfos", new ArrayList<>()));
                infos.add(Json.obj("type", "esriKMLFolder", "id", id));
                walk(child, id);
            } else if (name.equals("Document")) {
                walk(child, folder);
            } else if (name.equals("Placemark")) {
                placemark(child, folder);
            } else if (name.equals("NetworkLink")) {
                NodeList href = child.getElementsByTagNameNS("*", "href");
                links.add(Json.obj("id", nextId++, "name", text(child, "name"), "visibility", !"0".equals(text(child, "visibility")),
                        "url", href.getLength() == 0 ? null : URI.create(url).resolve(href.item(0).getTextContent().trim()).toString()));
            }
        }
    }

    private void placemark(Element p, int folder) {
        Geometry g = null;
        for (String kind : new String[] {"Point", "LineString", "Polygon"}) {
            if (p.getElementsByTagNameNS("*", kind).getLength() > 0) {
                Element geom = (Element) p.getElementsByTagNameNS("*", kind).item(0);
                // Only the outer ring of a polygon is read and its KML innerBoundaryIs holes are
                // dropped; a placemark holding several geometries yields only the first one found,
                // with Point tried before LineString and LineString before Polygon.
                Element outer = kind.equals("Polygon") ? (Element) geom.getElementsByTagNameNS("*", "outerBoundaryIs").item(0) : geom;
                Coordinate[] cs = coords(outer.getElementsByTagNameNS("*", "coordinates").item(0).getTextContent());
                g = kind.equals("Point") ? Geo.F.createPoint(cs[0]) : kind.equals("LineString") ? Geo.F.createLineString(cs)
                        : Geo.F.createPolygon(cs);
                break;
            }
        }
        if (g == null) {
            return;
        }
        g = Geo.project(g, 4326, outSr);
        int id = nextId++;
        String type = Geo.typeOf(g);
        extents.computeIfAbsent(type, t -> new Envelope()).expandToInclude(g.getEnvelopeInternal());
        List<Object> list = byType.computeIfAbsent(type, t -> new ArrayList<>());
        list.add(Json.obj("attributes", Json.obj("OBJECTID", list.size() + 1, "id", id, "name", text(p, "name"),
                "description", text(p, "description")), "geometry", Geo.toJson(g, type)));
        infos.add(Json.obj("type", type, "id", id));
        for (Object f : folders) {
            if (Json.num(Json.map(f).get("id")) == folder) {
                Json.list(Json.map(f).get("featureInfos")).add(Json.obj("type", type, "id", id));
            }
        }
    }

    private static Coordinate[] coords(String text) {
        List<Coordinate> out = new ArrayList<>();
        for (String t : text.trim().split("\\s+")) {
            String[] v = t.split(",");
            // Altitude, the optional third value of a KML coordinate tuple, is dropped.
            out.add(new Coordinate(Double.parseDouble(v[0]), Double.parseDouble(v[1])));
        }
        return out.toArray(new Coordinate[0]);
    }

    private static String text(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getLocalName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }
}
