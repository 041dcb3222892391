/*
 * Part of the stand-in for the REST services (see RestServer): the query operations of a
 * feature layer (query with where clause, geometry filter, ids, time, count, extent, order, paging
 * and statistics; queryRelatedRecords).
 */
package com.esri.stubs.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

/** Feature layer queries over a layer's features. */
final class Query {

    private Query() {
    }

    /** The spatial reference wkid of a layer: its extent's, else the service's. */
    static int wkid(Services.Svc svc, Services.Layer l) {
        int w = Geo.wkid(Json.map(l.info.get("extent")).get("spatialReference"));
        return w != 0 ? w : Geo.wkid(svc.info.get("spatialReference"));
    }

    /** The features that match the request's where, text, objectIds, time and geometry filter. */
    static List<Map<String, Object>> select(Call c, Services.Svc svc, Services.Layer l) {
        Predicate<Map<String, Object>> where = Where.compile(c.get("where"), l.info.get("fields") == null ? null : filled(l, Map.of()).keySet());
        String text = c.get("text");
        Set<Long> ids = idList(c.get("objectIds"));
        Geometry g = Geo.param(c.get("geometry"));
        int sr = wkid(svc, l);
        if (g != null) {
            Object gsr = c.get("geometry").trim().startsWith("{") ? Json.map(Json.parse(c.get("geometry"))).get("spatialReference") : null;
            int in = gsr != null ? Geo.wkid(gsr) : Geo.wkid(c.get("inSR"));
            g = Geo.project(g, in == 0 ? sr : in, sr);
        }
        String rel = c.get("spatialRel", "esriSpatialRelIntersects");
        String relation = c.get("relationParam");
        Geometry filter = g;
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (l) {
            for (Map<String, Object> f : l.features) {
                Map<String, Object> a = filled(l, Json.map(f.get("attributes")));
                if (ids != null && !ids.contains(l.oid(f)) || !where.test(a) || !inTime(l, a, c.get("time"))) {
                    continue;
                }
                if (text != null) {
                    Object v = a.get(String.valueOf(l.info.get("displayField")));
                    if (v == null || !v.toString().toLowerCase().contains(text.toLowerCase())) {
                        continue;
                    }
                }
                if (filter != null) {
                    Geometry fg = Geo.toJts(Json.map(f.get("geometry")));
                    if (fg == null || !relate(fg, filter, rel, relation)) {
                        continue;
                    }
                }
                Map<String, Object> copy = Json.copy(f);
                copy.put("attributes", Json.copy(a));
                out.add(copy);
            }
        }
        return out;
    }

    /**
     * Whether a feature's time (from its layer's timeInfo start, and end, time field) meets the
     * request's time ("t" or "start,end" in epoch ms, "null" for an open end); true without either.
     */
    static boolean inTime(Services.Layer l, Map<String, Object> attrs, String time) {
        Map<String, Object> info = Json.map(l.info.get("timeInfo"));
        if (time == null || time.isBlank() || info.get("startTimeField") == null) {
            return true;
        }
        String[] t = time.split(",");
        double from = t[0].trim().equals("null") ? Double.NEGATIVE_INFINITY : Double.parseDouble(t[0]);
        double to = t[t.length - 1].trim().equals("null") ? Double.POSITIVE_INFINITY : Double.parseDouble(t[t.length - 1]);
        Map<String, Object> a = filled(l, attrs);
        Object start = Where.field(a, Json.str(info.get("startTimeField")));
        Object end = info.get("endTimeField") == null ? null : Where.field(a, Json.str(info.get("endTimeField")));
        return start instanceof Number && ((Number) start).doubleValue() <= to
                && (end instanceof Number ? (Number) end : (Number) start).doubleValue() >= from;
    }

    /** The attributes with every field of the layer, null where the feature has no value. */
    static Map<String, Object> filled(Services.Layer l, Map<String, Object> attrs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object f : Json.list(l.info.get("fields"))) {
            out.put(Json.str(Json.map(f).get("name")), null);
        }
        out.putAll(attrs);
        return out;
    }

    private static boolean relate(Geometry feature, Geometry q, String rel, String relation) {
        switch (rel) {
            case "esriSpatialRelIntersects": return feature.intersects(q);
            case "esriSpatialRelEnvelopeIntersects":
            case "esriSpatialRelIndexIntersects":
                return feature.getEnvelopeInternal().intersects(q.getEnvelopeInternal());
            case "esriSpatialRelContains": return feature.contains(q);
            case "esriSpatialRelWithin": return feature.within(q);
            case "esriSpatialRelCrosses": return feature.crosses(q);
            case "esriSpatialRelTouches": return feature.touches(q);
            case "esriSpatialRelOverlaps": return feature.overlaps(q);
            case "esriSpatialRelRelation": return feature.relate(q, relation);
            default: throw new Call.Fault(400, "Invalid spatial relationship: " + rel);
        }
    }

    static Set<Long> idList(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (String s : text.replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (!s.isEmpty()) {
                ids.add((long) Double.parseDouble(s));
            }
        }
        return ids;
    }

    /** The layer's query operation. */
    static Map<String, Object> query(Call c, Services.Svc svc, Services.Layer l) {
        List<Map<String, Object>> found = select(c, svc, l);
        String oidField = l.oidField();
        if (c.get("outStatistics") != null) {
            return statistics(c, l, found);
        }
        if (c.flag("returnIdsOnly", false)) {
            return Json.obj("objectIdFieldName", oidField,
                    "objectIds", found.stream().map(l::oid).collect(Collectors.toList()));
        }
        if (c.flag("returnCountOnly", false) && !c.flag("returnExtentOnly", false)) {
            return Json.obj("count", found.size());
        }
        int sr = wkid(svc, l);
        int outSr = Geo.wkid(c.get("outSR"));
        outSr = outSr == 0 ? sr : outSr;
        Object outSrJson = c.get("outSR") == null ? l.info.containsKey("extent")
                ? Json.map(l.info.get("extent")).get("spatialReference") : svc.info.get("spatialReference")
                : Geo.srJson(c.get("outSR"));
        if (c.flag("returnExtentOnly", false)) {
            Envelope e = new Envelope();
            for (Map<String, Object> f : found) {
                Geometry g = Geo.project(Geo.toJts(Json.map(f.get("geometry"))), sr, outSr);
                if (g != null) {
                    e.expandToInclude(g.getEnvelopeInternal());
                }
            }
            Map<String, Object> ext = e.isNull() ? Json.obj("xmin", "NaN", "ymin", "NaN", "xmax", "NaN", "ymax", "NaN")
                    : Json.obj("xmin", e.getMinX(), "ymin", e.getMinY(), "xmax", e.getMaxX(), "ymax", e.getMaxY());
            ext.put("spatialReference", outSrJson);
            return Json.obj("count", found.size(), "extent", ext);
        }
        sort(found, c.get("orderByFields"), f -> Json.map(f.get("attributes")));
        int offset = c.num("resultOffset", 0);
        // A resultRecordCount above the layer's maxRecordCount is used as given in this stub,
        // unlike an ArcGIS feature service, which returns at most maxRecordCount records in one
        // page.
        int max = c.num("resultRecordCount", ((Number) l.info.getOrDefault("maxRecordCount", 1000)).intValue());
        boolean exceeded = found.size() > offset + max;
        found = found.subList(Math.min(offset, found.size()), Math.min(found.size(), offset + max));
        List<Map<String, Object>> fields = fields(l, c.get("outFields"));
        Set<String> names = fields.stream().map(f -> (String) f.get("name")).collect(Collectors.toSet());
        boolean geometry = c.flag("returnGeometry", true) && l.info.get("geometryType") != null;
        List<Object> features = new ArrayList<>();
        for (Map<String, Object> f : found) {
            features.add(feature(f, names, geometry, sr, outSr, (String) l.info.get("geometryType")));
        }
        Map<String, Object> out = Json.obj("objectIdFieldName", oidField, "globalIdFieldName", l.info.getOrDefault("globalIdField", ""));
        if (l.info.get("geometryType") != null) {
            out.put("geometryType", l.info.get("geometryType"));
            out.put("spatialReference", outSrJson);
        }
        out.put("fields", fields);
        out.put("features", features);
        if (exceeded) {
            out.put("exceededTransferLimit", true);
        }
        return out;
    }

    /** A feature with the named attributes, and its geometry when asked for. */
    static Map<String, Object> feature(Map<String, Object> f, Set<String> names, boolean geometry, int sr, int outSr, String type) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        Json.map(f.get("attributes")).forEach((k, v) -> {
            if (names.contains(k)) {
                attrs.put(k, v);
            }
        });
        Map<String, Object> out = Json.obj("attributes", attrs);
        if (geometry && f.get("geometry") != null) {
            out.put("geometry", outSr == sr ? f.get("geometry")
                    : Geo.toJson(Geo.project(Geo.toJts(Json.map(f.get("geometry"))), sr, outSr), type));
        }
        return out;
    }

    /** The field infos of the out fields ("*" or a comma list); the object id field always. */
    static List<Map<String, Object>> fields(Services.Layer l, String outFields) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object f : Json.list(l.info.get("fields"))) {
            all.add(Json.map(Json.copy(f)));
        }
        if (outFields == null || outFields.trim().equals("*")) {
            return outFields == null ? all.stream().filter(f -> f.get("name").equals(l.oidField())).collect(Collectors.toList()) : all;
        }
        Set<String> want = Arrays.stream(outFields.split(",")).map(s -> s.trim().toUpperCase()).collect(Collectors.toSet());
        return all.stream().filter(f -> want.contains(f.get("name").toString().toUpperCase()) || f.get("name").equals(l.oidField()))
                .collect(Collectors.toList());
    }

    /** Sorts by "FIELD [ASC|DESC], ..." over the attributes that the function gives. */
    static void sort(List<Map<String, Object>> list, String orderBy, java.util.function.Function<Map<String, Object>, Map<String, Object>> attrs) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<Map<String, Object>> one = (a, b) -> {
                Object x = Where.field(attrs.apply(a), p[0]);
                Object y = Where.field(attrs.apply(b), p[0]);
                Integer r = Where.compare(x, y);
                return r != null ? r : x == null ? (y == null ? 0 : -1) : 1;
            };
            if (p.length > 1 && p[1].equalsIgnoreCase("DESC")) {
                one = one.reversed();
            }
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        list.sort(cmp);
    }

    /**
     * The having parameter is not read in this stub, so every group becomes a row, unlike the
     * ArcGIS REST API, where having drops the groups whose statistics fail its condition.
     */
    private static Map<String, Object> statistics(Call c, Services.Layer l, List<Map<String, Object>> found) {
        List<Object> stats = Json.list(Json.parse(c.get("outStatistics")));
        List<String> groupBy = new ArrayList<>();
        if (c.get("groupByFieldsForStatistics") != null) {
            for (String s : c.get("groupByFieldsForStatistics").split(",")) {
                groupBy.add(s.trim());
            }
        }
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> f : found) {
            Map<String, Object> a = Json.map(f.get("attributes"));
            List<Object> key = new ArrayList<>();
            for (String g : groupBy) {
                key.add(Where.field(a, g));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(a);
        }
        if (groups.isEmpty() && groupBy.isEmpty()) {
            groups.put(List.of(), List.of());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object> fields = new ArrayList<>();
        for (String g : groupBy) {
            fields.add(Json.obj("name", g, "type", "esriFieldTypeString", "alias", g));
        }
        for (Object s : stats) {
            Map<String, Object> st = Json.map(s);
            String name = Json.str(st.getOrDefault("outStatisticFieldName", st.get("statisticType") + "_" + st.get("onStatisticField")));
            fields.add(Json.obj("name", name, "type", "esriFieldTypeDouble", "alias", name));
        }
        for (Map.Entry<List<Object>, List<Map<String, Object>>> e : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < groupBy.size(); i++) {
                row.put(groupBy.get(i), e.getKey().get(i));
            }
            for (Object s : stats) {
                Map<String, Object> st = Json.map(s);
                String field = Json.str(st.get("onStatisticField"));
                String type = Json.str(st.get("statisticType")).toLowerCase();
                String name = Json.str(st.getOrDefault("outStatisticFieldName", type + "_" + field));
                List<Double> vals = new ArrayList<>();
                int count = 0;
                for (Map<String, Object> a : e.getValue()) {
                    Object v = field.equals("*") || field.equals("1") ? 1 : Where.field(a, field);
                    if (v != null) {
                        count++;
                        if (v instanceof Number) {
                            vals.add(((Number) v).doubleValue());
                        }
                    }
                }
                row.put(name, stat(type, vals, count));
            }
            rows.add(row);
        }
        sort(rows, c.get("orderByFields"), r -> r);
        List<Object> features = rows.stream().map(r -> Json.obj("attributes", r)).collect(Collectors.toList());
        return Json.obj("displayFieldName", "", "fields", fields, "features", features);
    }

    private static Object stat(String type, List<Double> v, int count) {
        double sum = v.stream().mapToDouble(Double::doubleValue).sum();
        double avg = v.isEmpty() ? 0 : sum / v.size();
        double var = v.size() < 2 ? 0 : v.stream().mapToDouble(x -> (x - avg) * (x - avg)).sum() / (v.size() - 1);
        switch (type) {
            case "count": return count;
            case "sum": return sum;
            case "min": return v.isEmpty() ? null : v.stream().min(Double::compare).get();
            case "max": return v.isEmpty() ? null : v.stream().max(Double::compare).get();
            case "avg": return v.isEmpty() ? null : avg;
            case "var": return var;
            case "stddev": return Math.sqrt(var);
            // The percentile types (percentile_cont, percentile_disc) fall to this fault in this
            // stub, unlike the ArcGIS REST API, which computes them from the statisticParameters
            // of the statistic definition.
            default: throw new Call.Fault(400, "Invalid statistic type: " + type);
        }
    }

    /** queryRelatedRecords: for each object id, the related layer's records whose key matches. */
    static Map<String, Object> related(Call c, Services services, Services.Svc svc, Services.Layer l) throws java.io.IOException {
        String relId = c.get("relationshipId");
        Map<String, Object> rel = null;
        for (Object r : Json.list(l.info.get("relationships"))) {
            if (String.valueOf(Json.map(r).get("id")).equals(relId)) {
                rel = Json.map(r);
            }
        }
        if (rel == null) {
            throw new Call.Fault(400, "Invalid relationship id: " + relId);
        }
        Services.Layer other = services.layer(svc, (int) Json.num(rel.get("relatedTableId")));
        String key = Json.str(rel.get("keyField"));
        String otherKey = key;
        for (Object r : Json.list(other.info.get("relationships"))) {
            if (String.valueOf(Json.map(r).get("id")).equals(relId) && Json.map(r).get("keyField") != null) {
                otherKey = Json.str(Json.map(r).get("keyField"));
            }
        }
        // Without objectIds every feature of the layer is taken as an origin in this stub, unlike
        // the ArcGIS REST API, where queryRelatedRecords requires objectIds.
        Set<Long> ids = idList(c.get("objectIds"));
        Predicate<Map<String, Object>> def = Where.compile(c.get("definitionExpression"));
        List<Map<String, Object>> fields = fields(other, c.get("outFields"));
        Set<String> names = fields.stream().map(f -> (String) f.get("name")).collect(Collectors.toSet());
        int sr = wkid(svc, other);
        int outSr = Geo.wkid(c.get("outSR"));
        boolean geometry = c.flag("returnGeometry", true) && other.info.get("geometryType") != null;
        List<Object> groups = new ArrayList<>();
        List<Map<String, Object>> origins;
        synchronized (l) {
            origins = Json.copy(l.features);
        }
        for (Map<String, Object> f : origins) {
            long oid = l.oid(f);
            if (ids != null && !ids.contains(oid)) {
                continue;
            }
            Object kv = Where.field(filled(l, Json.map(f.get("attributes"))), key);
            List<Map<String, Object>> recs = new ArrayList<>();
            synchronized (other) {
                for (Map<String, Object> r : other.features) {
                    Map<String, Object> a = filled(other, Json.map(r.get("attributes")));
                    Integer cmp = Where.compare(kv, Where.field(a, otherKey));
                    if (cmp != null && cmp == 0 && def.test(a)) {
                        Map<String, Object> copy = Json.copy(r);
                        copy.put("attributes", Json.copy(a));
                        recs.add(copy);
                    }
                }
            }
            sort(recs, c.get("orderByFields"), r -> Json.map(r.get("attributes")));
            if (!recs.isEmpty()) {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> r : recs) {
                    out.add(feature(r, names, geometry, sr, outSr == 0 ? sr : outSr, (String) other.info.get("geometryType")));
                }
                groups.add(Json.obj("objectId", oid, "relatedRecords", out));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (other.info.get("geometryType") != null) {
            out.put("geometryType", other.info.get("geometryType"));
            out.put("spatialReference", outSr == 0 ? Json.obj("wkid", sr) : Geo.srJson(c.get("outSR")));
        }
        out.put("fields", fields);
        out.put("relatedRecordGroups", groups);
        return out;
    }
}
