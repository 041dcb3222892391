/*
 * Part of the stand-in for the REST services (see RestServer): map images drawn from the
 * layers' features (tiles of a tiled map service, export of a dynamic map image, legend
 * swatches), and the exportTiles and estimateExportTilesSize jobs that cut a tile cache or tile
 * package from the tiles it serves.
 */
package com.esri.stubs.rest;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

/** Draws a map service's layers, and exports its tiles. */
final class Tiles {

    private final Services services;

    Tiles(Services services) {
        this.services = services;
    }

    /** The operations of a map service that draw: tile, export, legend, exportTiles, estimateExportTilesSize. */
    boolean handle(Call c, Services.Svc svc, List<String> op) throws IOException {
        switch (op.get(0)) {
            case "tile": {
                if (op.size() != 4 || !svc.info.containsKey("tileInfo")) {
                    throw new Call.Fault(404, "Tile not found");
                }
                if (svc.info.get("_tiles") instanceof Map) { // a published tile package
                    String key = String.format("_alllayers/L%02d/R%08x/C%08x.png", Integer.parseInt(op.get(1)),
                            Integer.parseInt(op.get(2)), Integer.parseInt(op.get(3)));
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) svc.info.get("_tiles")).entrySet()) {
                        if (e.getKey().toString().endsWith(key)) {
                            c.send(200, "image/png", (byte[]) e.getValue());
                            return true;
                        }
                    }
                    throw new Call.Fault(404, "Tile not found");
                }
                // Tiles of a service without a tile package are drawn from the layers' current
                // features on each request, whereas a real tiled service serves tiles cut
                // beforehand into its cache.
                c.send(200, "image/png", tile(svc, Integer.parseInt(op.get(1)), Integer.parseInt(op.get(2)), Integer.parseInt(op.get(3))));
                return true;
            }
            case "exportImage": // an image service's picture: its layers drawn as a map service's are
            case "export": {
                double[] b = nums(c.get("bbox"));
                double[] size = nums(c.get("size", "400,400"));
                Envelope e = new Envelope(b[0], b[2], b[1], b[3]);
                // The layers, bboxSR, imageSR, dpi and format parameters are not read: every layer
                // is drawn, the bbox is taken in the service's spatial reference, the image is
                // always PNG and the scale assumes 96 dpi, unlike a real export, which honours
                // them.
                byte[] png = png(draw(svc, e, (int) size[0], (int) size[1], services.layerIds(svc), c.get("time")));
                if ("image".equals(c.get("f"))) {
                    c.send(200, "image/png", png);
                } else {
                    String name = "map" + System.nanoTime() + ".png";
                    services.server.jobStore.output.put(name, png);
                    c.json(Json.obj("href", c.base + "/arcgis/rest/directories/arcgisoutput/" + name,
                            "width", (int) size[0], "height", (int) size[1],
                            "extent", Json.obj("xmin", b[0], "ymin", b[1], "xmax", b[2], "ymax", b[3],
                                    "spatialReference", svc.info.get("spatialReference")),
                            "scale", (b[2] - b[0]) / size[0] * 96 / 0.0254));
                }
                return true;
            }
            case "legend": {
                List<Object> layers = new ArrayList<>();
                for (int id : services.layerIds(svc)) {
                    Services.Layer l = services.layer(svc, id);
                    if (l.info.get("geometryType") == null) {
                        continue;
                    }
                    BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = img.createGraphics();
                    Map<String, Object> sym = symbol(l);
                    g.setColor(color(sym.get("color"), Color.GRAY));
                    g.fillRect(3, 3, 14, 14);
                    g.dispose();
                    // Each layer gets one swatch with an empty label, whereas a real legend gives
                    // one entry per renderer class with its label.
                    layers.add(Json.obj("layerId", id, "layerName", l.info.get("name"), "layerType", l.info.get("type"),
                            "minScale", 0, "maxScale", 0, "legend", List.of(Json.obj("label", "", "url", "swatch" + id,
                                    "imageData", Base64.getEncoder().encodeToString(png(img)), "contentType", "image/png",
                                    "height", 20, "width", 20))));
                }
                c.json(Json.obj("layers", layers));
                return true;
            }
            case "exportTiles":
            case "estimateExportTilesSize":
                if (op.size() > 1) {
                    services.server.jobStore.handle(c, op.subList(op.lastIndexOf("jobs"), op.size()));
                } else {
                    if (!Boolean.TRUE.equals(svc.info.get("exportTilesAllowed"))) {
                        throw new Call.Fault(400, "Export of tiles is not allowed for this service");
                    }
                    boolean estimate = op.get(0).equals("estimateExportTilesSize");
                    c.json(services.server.jobStore.submit(c.params, job -> export(c, svc, job, estimate)).resource(true));
                }
                return true;
            default:
                return false;
        }
    }

    private static double[] nums(String text) {
        if (text == null) {
            throw new Call.Fault(400, "Missing parameter");
        }
        String[] p = text.split(",");
        double[] v = new double[p.length];
        for (int i = 0; i < p.length; i++) {
            v[i] = Double.parseDouble(p[i].trim());
        }
        return v;
    }

    private static Map<String, Object> tileInfo(Services.Svc svc) {
        return Json.map(svc.info.get("tileInfo"));
    }

    private static double resolution(Services.Svc svc, int level) {
        for (Object lod : Json.list(tileInfo(svc).get("lods"))) {
            if ((int) Json.num(Json.map(lod).get("level")) == level) {
                return Json.num(Json.map(lod).get("resolution"));
            }
        }
        throw new Call.Fault(404, "Invalid level: " + level);
    }

    /** The service's full extent. */
    static Envelope fullExtent(Services.Svc svc) {
        Map<String, Object> e = Json.map(svc.info.get("fullExtent"));
        return new Envelope(Json.num(e.get("xmin")), Json.num(e.get("xmax")), Json.num(e.get("ymin")), Json.num(e.get("ymax")));
    }

    private static Envelope tileExtent(Services.Svc svc, int level, int row, int col) {
        Map<String, Object> ti = tileInfo(svc);
        double res = resolution(svc, level);
        double w = res * Json.num(ti.get("cols"));
        double h = res * Json.num(ti.get("rows"));
        double x0 = Json.num(Json.map(ti.get("origin")).get("x")) + col * w;
        double y1 = Json.num(Json.map(ti.get("origin")).get("y")) - row * h;
        return new Envelope(x0, x0 + w, y1 - h, y1);
    }

    byte[] tile(Services.Svc svc, int level, int row, int col) throws IOException {
        Map<String, Object> ti = tileInfo(svc);
        return png(draw(svc, tileExtent(svc, level, row, col), (int) Json.num(ti.get("cols")), (int) Json.num(ti.get("rows"))));
    }

    /** Draws the service's layers within the extent on a transparent image. */
    BufferedImage draw(Services.Svc svc, Envelope e, int width, int height) throws IOException {
        return draw(svc, e, width, height, services.layerIds(svc), null);
    }

    /** Draws the service's layers of those ids within the extent (and time, if given) on a transparent image. */
    BufferedImage draw(Services.Svc svc, Envelope e, int width, int height, List<Integer> ids, String time) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        AffineTransform t = new AffineTransform(width / e.getWidth(), 0, 0, -height / e.getHeight(),
                -e.getMinX() * width / e.getWidth(), e.getMaxY() * height / e.getHeight());
        for (int i = ids.size() - 1; i >= 0; i--) { // the first layer is drawn on top
            Services.Layer l = services.layer(svc, ids.get(i));
            if (l.info.get("geometryType") == null) {
                continue;
            }
            Map<String, Object> sym = symbol(l);
            Color fill = color(sym.get("color"), new Color(128, 128, 128, 128));
            Color line = color(Json.map(sym.get("outline")).get("color"), Color.DARK_GRAY);
            List<Map<String, Object>> features;
            synchronized (l) {
                features = Json.copy(l.features);
            }
            for (Map<String, Object> f : features) {
                Geometry geom = Geo.toJts(Json.map(f.get("geometry")));
                if (geom == null || !geom.getEnvelopeInternal().intersects(e) && geom.getDimension() > 0
                        || !Query.inTime(l, Json.map(f.get("attributes")), time)) {
                    continue;
                }
                if (geom.getDimension() == 0) {
                    double size = sym.containsKey("size") ? Json.num(sym.get("size")) : 8;
                    for (Coordinate p : geom.getCoordinates()) {
                        java.awt.geom.Point2D s = t.transform(new java.awt.geom.Point2D.Double(p.x, p.y), null);
                        g.setColor(fill);
                        g.fill(new Ellipse2D.Double(s.getX() - size / 2, s.getY() - size / 2, size, size));
                    }
                    continue;
                }
                Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
                for (int n = 0; n < geom.getNumGeometries(); n++) {
                    Geometry part = geom.getGeometryN(n);
                    List<Coordinate[]> rings = new ArrayList<>();
                    if (part instanceof Polygon) {
                        rings.add(((Polygon) part).getExteriorRing().getCoordinates());
                        for (int h = 0; h < ((Polygon) part).getNumInteriorRing(); h++) {
                            rings.add(((Polygon) part).getInteriorRingN(h).getCoordinates());
                        }
                    } else {
                        rings.add(part.getCoordinates());
                    }
                    for (Coordinate[] r : rings) {
                        for (int k = 0; k < r.length; k++) {
                            if (k == 0) {
                                path.moveTo(r[k].x, r[k].y);
                            } else {
                                path.lineTo(r[k].x, r[k].y);
                            }
                        }
                    }
                }
                Shape s = t.createTransformedShape(path);
                if (geom.getDimension() == 2) {
                    g.setColor(fill);
                    g.fill(s);
                    g.setColor(line);
                } else {
                    g.setColor(fill.getAlpha() == 0 ? line : fill);
                }
                g.setStroke(new BasicStroke(sym.containsKey("width") ? (float) Json.num(sym.get("width")) : 1f));
                g.draw(s);
            }
        }
        g.dispose();
        return img;
    }

    private static Map<String, Object> symbol(Services.Layer l) {
        // Only renderer.symbol is read, so every feature of a layer is drawn alike, unlike a real
        // service, which draws each class of a unique-value or class-breaks renderer with its own
        // symbol.
        return Json.map(Json.map(Json.map(Json.map(l.info.get("drawingInfo")).get("renderer")).get("symbol")));
    }

    private static Color color(Object rgba, Color dflt) {
        List<Object> c = Json.list(rgba);
        return c.size() < 3 ? dflt : new Color((int) Json.num(c.get(0)), (int) Json.num(c.get(1)), (int) Json.num(c.get(2)),
                c.size() > 3 ? (int) Json.num(c.get(3)) : 255);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Cuts the tiles of the levels within the export extent (exploded cache layout, Lnn/Rrrrrrrrr/
     * Ccccccccc.png with conf.xml and conf.cdi), as a folder or one .tpk zip file; or, for an
     * estimate, sums their sizes.
     */
    private void export(Call c, Services.Svc svc, Jobs.Job job, boolean estimate) throws IOException {
        Map<String, Object> ti = tileInfo(svc);
        String extentText = c.get("exportExtent", c.get("export_extent"));
        Envelope extent;
        if (extentText == null || extentText.equals("DEFAULT")) {
            extent = fullExtent(svc);
        } else {
            extent = inServiceSr(svc, extentText, Geo.param(extentText)).getEnvelopeInternal();
        }
        Geometry area = null;
        String aoi = c.get("areaOfInterest", c.get("area_of_interest"));
        if (aoi != null) {
            Map<String, Object> fs = Json.map(Json.parse(aoi));
            Object g = fs.containsKey("features") ? Json.map(Json.list(fs.get("features")).get(0)).get("geometry") : fs;
            area = Geo.toJts(Json.map(g));
            Object sr = Json.map(g).containsKey("spatialReference") ? Json.map(g).get("spatialReference") : fs.get("spatialReference");
            area = Geo.project(area, Geo.wkid(sr) == 0 ? 4326 : Geo.wkid(sr), Geo.wkid(svc.info.get("spatialReference")));
            extent = area.getEnvelopeInternal();
        }
        List<Integer> levels = new ArrayList<>();
        for (String part : c.get("levels", "0").replaceAll("[\\[\\]\\s]", "").split("[,;]")) {
            String[] r = part.split("-");
            for (int l = (int) Double.parseDouble(r[0]); l <= (int) Double.parseDouble(r[r.length - 1]); l++) {
                levels.add(l);
            }
        }
        Map<String, byte[]> files = new java.util.TreeMap<>();
        long total = 0;
        int count = 0;
        for (int level : levels) {
            double res = resolution(svc, level);
            double w = res * Json.num(ti.get("cols"));
            double h = res * Json.num(ti.get("rows"));
            double ox = Json.num(Json.map(ti.get("origin")).get("x"));
            double oy = Json.num(Json.map(ti.get("origin")).get("y"));
            for (int row = (int) Math.floor((oy - extent.getMaxY()) / h); row <= (int) Math.floor((oy - extent.getMinY()) / h); row++) {
                for (int col = (int) Math.floor((extent.getMinX() - ox) / w); col <= (int) Math.floor((extent.getMaxX() - ox) / w); col++) {
                    if (area != null && !Geo.F.toGeometry(tileExtent(svc, level, row, col)).intersects(area)) {
                        continue;
                    }
                    if (Thread.interrupted()) {
                        throw new InterruptedIOException();
                    }
                    byte[] png = tile(svc, level, row, col);
                    total += png.length;
                    count++;
                    files.put(String.format("_alllayers/L%02d/R%08x/C%08x.png", level, row, col), png);
                }
            }
        }
        job.message("esriJobMessageTypeInformative", "Tiles: " + count + ", " + total + " bytes.");
        if (estimate) {
            job.result("out_service_url", "GPString", Json.write(Json.obj("totalSize", total, "totalTilesToExport", count), false));
            return;
        }
        files.put("conf.xml", confXml(svc, levels).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        files.put("conf.cdi", String.format(java.util.Locale.ROOT, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<EnvelopeN>"
                + "<XMin>%s</XMin><YMin>%s</YMin><XMax>%s</XMax><YMax>%s</YMax></EnvelopeN>\n",
                extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String name = svc.name.substring(svc.name.lastIndexOf('/') + 1);
        String dir = job.id + "/";
        if (c.flag("tilePackage", c.flag("tile_package", false))) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                for (Map.Entry<String, byte[]> f : files.entrySet()) {
                    z.putNextEntry(new ZipEntry("v101/" + name + "/" + f.getKey()));
                    z.write(f.getValue());
                    z.closeEntry();
                }
            }
            services.server.jobStore.output.put(dir + name + ".tpk", zip.toByteArray());
        } else {
            files.forEach((k, v) -> services.server.jobStore.output.put(dir + "Layers/" + k, v));
        }
        job.result("out_service_url", "GPString", c.base + "/arcgis/rest/directories/arcgisoutput/" + job.id);
    }

    /** A geometry parameter projected from its own spatial reference (JSON) to the service's. */
    private static Geometry inServiceSr(Services.Svc svc, String text, Geometry g) {
        int to = Geo.wkid(svc.info.get("spatialReference"));
        int from = text.trim().startsWith("{") ? Geo.wkid(Json.map(Json.parse(text)).get("spatialReference")) : 0;
        return Geo.project(g, from == 0 ? to : from, to);
    }

    /** Thrown when a job's thread is interrupted (cancel). */
    private static final class InterruptedIOException extends IOException {
    }

    private static String confXml(Services.Svc svc, List<Integer> levels) {
        Map<String, Object> ti = tileInfo(svc);
        StringBuilder lods = new StringBuilder();
        for (Object o : Json.list(ti.get("lods"))) {
            Map<String, Object> lod = Json.map(o);
            if (levels.contains((int) Json.num(lod.get("level")))) {
                lods.append("<LODInfo><LevelID>").append(lod.get("level")).append("</LevelID><Scale>")
                        .append(lod.get("scale")).append("</Scale><Resolution>").append(lod.get("resolution")).append("</Resolution></LODInfo>");
            }
        }
        Map<String, Object> origin = Json.map(ti.get("origin"));
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CacheInfo><TileCacheInfo>"
                + "<SpatialReference><WKID>" + Geo.wkid(svc.info.get("spatialReference"))
                + "</WKID></SpatialReference><TileOrigin><X>" + origin.get("x") + "</X><Y>" + origin.get("y")
                + "</Y></TileOrigin><TileCols>" + ti.get("cols") + "</TileCols><TileRows>" + ti.get("rows") + "</TileRows><DPI>" + ti.get("dpi")
                + "</DPI><LODInfos>" + lods + "</LODInfos></TileCacheInfo>"
                + "<TileImageInfo><CacheTileFormat>PNG</CacheTileFormat><CompressionQuality>0</CompressionQuality></TileImageInfo>"
                + "<CacheStorageInfo><StorageFormat>esriMapCacheStorageModeExploded</StorageFormat></CacheStorageInfo></CacheInfo>\n";
    }
}
