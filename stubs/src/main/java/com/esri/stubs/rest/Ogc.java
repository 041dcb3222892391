/*
 * Part of the stand-in for the REST services (see RestServer): the OGC faces of a map service, a
 * WMS 1.3.0 (GetCapabilities, GetMap) at /arcgis/services/<name>/MapServer/WMSServer and, for a
 * tiled service, a RESTful WMTS 1.0.0 (capabilities and tiles) at
 * /arcgis/rest/services/<name>/MapServer/WMTS. Both offer the service's own coordinate system
 * only; maps and tiles are drawn from the service's features as its export and tile are.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;

/** WMS and WMTS over a map service. */
final class Ogc {

    private static final String WMTS_TILE = "{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png";
    private static final String MATRIX_SET = "default028mm";

    private Ogc() {
    }

    static void handle(Call c, RestServer server, String p) throws IOException {
        int at = p.indexOf("/MapServer/");
        Services.Svc svc = server.services.service(p.substring(p.indexOf("/services/") + "/services/".length(), at), "MapServer");
        server.signedIn(c, Boolean.TRUE.equals(svc.info.get("_secured")));
        String[] op = p.substring(at + "/MapServer/".length()).split("/");
        String self = c.base + p.substring(0, at) + "/MapServer/" + op[0];
        if (op[0].equals("WMSServer")) {
            wms(c, server.services, svc, self);
        } else {
            wmts(c, server.services, svc, self, op);
        }
    }

    private static void wms(Call c, Services services, Services.Svc svc, String self) throws IOException {
        // SERVICE and VERSION are never checked, though WMS 1.3.0 requires them; any REQUEST other
        // than GetCapabilities or GetMap gets the OperationNotSupported report.
        String request = param(c, "REQUEST");
        String crs = "EPSG:" + Geo.wkid(svc.info.get("spatialReference"));
        List<Integer> drawn = new ArrayList<>();
        for (int id : services.layerIds(svc)) {
            if (services.layer(svc, id).info.get("geometryType") != null) {
                drawn.add(id);
            }
        }
        if ("GetCapabilities".equalsIgnoreCase(request)) {
            Envelope full = Tiles.fullExtent(svc);
            String get = "<DCPType><HTTP><Get><OnlineResource xlink:href=\"" + esc(self) + "?\"/></Get></HTTP></DCPType>";
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
                    + "<Service><Name>WMS</Name><Title>" + esc(svc.name) + "</Title><OnlineResource xlink:href=\"" + esc(self) + "\"/></Service>"
                    + "<Capability><Request><GetCapabilities><Format>text/xml</Format>" + get + "</GetCapabilities>"
                    + "<GetMap><Format>image/png</Format>" + get + "</GetMap></Request><Exception><Format>XML</Format></Exception>"
                    + "<Layer><Title>" + esc(svc.name) + "</Title><CRS>" + crs + "</CRS>"
                    + "<BoundingBox CRS=\"" + crs + "\" minx=\"" + full.getMinX() + "\" miny=\"" + full.getMinY()
                    + "\" maxx=\"" + full.getMaxX() + "\" maxy=\"" + full.getMaxY() + "\"/>");
            for (int id : drawn) {
                x.append("<Layer><Name>").append(id).append("</Name><Title>")
                        .append(esc(Json.str(services.layer(svc, id).info.get("name")))).append("</Title></Layer>");
            }
            xml(c, x.append("</Layer></Capability></WMS_Capabilities>").toString());
        } else if ("GetMap".equalsIgnoreCase(request)) {
            String asked = param(c, "CRS") != null ? param(c, "CRS") : param(c, "SRS");
            if (!crs.equalsIgnoreCase(asked)) {
                exception(c, "InvalidCRS", "CRS not offered: " + asked);
                return;
            }
            if (!"image/png".equals(param(c, "FORMAT"))) {
                exception(c, "InvalidFormat", "Format not offered: " + param(c, "FORMAT"));
                return;
            }
            List<Integer> ids = new ArrayList<>();
            for (String name : String.valueOf(param(c, "LAYERS")).split(",")) {
                if (!name.matches("\\d+") || !drawn.contains(Integer.parseInt(name))) {
                    exception(c, "LayerNotDefined", "No layer " + name);
                    return;
                }
                ids.add(Integer.parseInt(name));
            }
            String[] b = String.valueOf(param(c, "BBOX")).split(",");
            // The box is always read as minx,miny,maxx,maxy, while WMS 1.3.0 orders BBOX by the
            // axes of the CRS, latitude first for EPSG:4326, so for a geographic service this stub
            // takes longitude first where a WMS 1.3.0 client sends latitude.
            Envelope e = new Envelope(Double.parseDouble(b[0]), Double.parseDouble(b[2]), Double.parseDouble(b[1]), Double.parseDouble(b[3]));
            // STYLES, which WMS 1.3.0 makes mandatory for GetMap, is never checked, and
            // TRANSPARENT and BGCOLOR are ignored.
            c.send(200, "image/png", Tiles.png(services.tiles.draw(svc, e,
                    Integer.parseInt(param(c, "WIDTH")), Integer.parseInt(param(c, "HEIGHT")), ids, null)));
        } else {
            exception(c, "OperationNotSupported", "Request not offered: " + request);
        }
    }

    private static void wmts(Call c, Services services, Services.Svc svc, String self, String[] op) throws IOException {
        Map<String, Object> ti = Json.map(svc.info.get("tileInfo"));
        String id = svc.name.replace('/', '_');
        if (ti.isEmpty()) {
            throw new Call.Fault(404, "Not a tiled service: " + svc.name);
        } else if (op.length == 3 && op[1].equals("1.0.0") && op[2].equals("WMTSCapabilities.xml")) {
            int wkid = Geo.wkid(svc.info.get("spatialReference"));
            String crs = "urn:ogc:def:crs:EPSG::" + wkid;
            Envelope full = Tiles.fullExtent(svc);
            double ox = Json.num(Json.map(ti.get("origin")).get("x")), oy = Json.num(Json.map(ti.get("origin")).get("y"));
            double cols = Json.num(ti.get("cols")), rows = Json.num(ti.get("rows"));
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\" version=\"1.0.0\">"
                    + "<ows:ServiceIdentification><ows:Title>" + esc(svc.name) + "</ows:Title><ows:ServiceType>OGC WMTS</ows:ServiceType>"
                    + "<ows:ServiceTypeVersion>1.0.0</ows:ServiceTypeVersion></ows:ServiceIdentification><Contents>"
                    + "<Layer><ows:Title>" + esc(svc.name) + "</ows:Title><ows:Identifier>" + esc(id) + "</ows:Identifier>"
                    + "<ows:BoundingBox crs=\"" + crs + "\"><ows:LowerCorner>" + full.getMinX() + " " + full.getMinY()
                    + "</ows:LowerCorner><ows:UpperCorner>" + full.getMaxX() + " " + full.getMaxY() + "</ows:UpperCorner></ows:BoundingBox>"
                    + "<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style><Format>image/png</Format>"
                    + "<TileMatrixSetLink><TileMatrixSet>" + MATRIX_SET + "</TileMatrixSet></TileMatrixSetLink>"
                    + "<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"" + esc(self + "/tile/1.0.0/" + id + "/" + WMTS_TILE) + "\"/>"
                    + "</Layer><TileMatrixSet><ows:Identifier>" + MATRIX_SET + "</ows:Identifier><ows:SupportedCRS>" + crs + "</ows:SupportedCRS>");
            for (Object o : Json.list(ti.get("lods"))) {
                Map<String, Object> lod = Json.map(o);
                double res = Json.num(lod.get("resolution"));
                // the standard rendering pixel is 0.28 mm
                x.append("<TileMatrix><ows:Identifier>").append((int) Json.num(lod.get("level"))).append("</ows:Identifier><ScaleDenominator>")
                        .append(res * Geo.metresPerUnit(wkid) / 0.00028).append("</ScaleDenominator><TopLeftCorner>").append(ox).append(' ').append(oy)
                        .append("</TopLeftCorner><TileWidth>").append((int) cols).append("</TileWidth><TileHeight>").append((int) rows)
                        .append("</TileHeight><MatrixWidth>").append((int) Math.ceil((full.getMaxX() - ox) / (cols * res)))
                        .append("</MatrixWidth><MatrixHeight>").append((int) Math.ceil((oy - full.getMinY()) / (rows * res)))
                        .append("</MatrixHeight></TileMatrix>");
            }
            xml(c, x.append("</TileMatrixSet></Contents></Capabilities>").toString());
        } else if (op.length == 9 && op[1].equals("tile") && op[2].equals("1.0.0") && op[3].equals(id) && op[4].equals("default")
                && op[5].equals(MATRIX_SET) && op[8].matches("\\d+\\.png")) {
            c.send(200, "image/png", services.tiles.tile(svc, Integer.parseInt(op[6]), Integer.parseInt(op[7]),
                    Integer.parseInt(op[8].substring(0, op[8].length() - 4))));
        } else {
            throw new Call.Fault(404, "Not found: " + String.join("/", op));
        }
    }

    /** A request parameter, its name in any case (OGC names are case-insensitive). */
    private static String param(Call c, String name) {
        // Only the name as given and its all-lower-case form are looked up, so a mixed-case name
        // such as Request is missed, unlike WMS, whose parameter names are case-insensitive.
        return c.get(name) != null ? c.get(name) : c.get(name.toLowerCase());
    }

    private static void exception(Call c, String code, String message) throws IOException {
        xml(c, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.3.0\" xmlns=\"http://www.opengis.net/ogc\">"
                + "<ServiceException code=\"" + code + "\">" + esc(message) + "</ServiceException></ServiceExceptionReport>");
    }

    private static void xml(Call c, String text) throws IOException {
        c.send(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
