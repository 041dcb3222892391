/*
 * Part of the stand-in for the REST services (see RestServer): the location trigger service that
 * the Android geotrigger service and GeotriggerTask call (POST /geotrigger/<operation>, a JSON
 * body, the token in an "Authorization: Bearer" header). Its devices are those registered through
 * the portal's OAuth device grant; a device's token names it. Devices keep tags, a tracking
 * profile, properties, a push registration id and their locations. A trigger has a condition (an
 * area: a circle {latitude, longitude, distance in metres}, or {arcjson: polygon or envelope} in
 * WGS84; a direction, enter or leave; an optional time window), tags, and an action. It watches
 * the devices that share a tag with it, or all devices when it has no tags. A location update
 * that enters or leaves a trigger's area fires it: the firing goes into the trigger history, the
 * action's notification is sent as a device message (kept in the device's outbox, as no push
 * service can be had here), and the action's tracking profile is set on the device, which the
 * next location update's answer hands back. A trigger with "times" is deleted after firing that
 * often. Callback URLs are not called. State is in memory.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.locationtech.jts.geom.Coordinate;

/** The trigger service: devices, their locations, triggers and the trigger history. */
final class Geotrigger {

    private final RestServer server;
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> triggers = new LinkedHashMap<>();
    private final List<Map<String, Object>> history = new ArrayList<>();

    Geotrigger(RestServer server) {
        this.server = server;
    }

    synchronized void handle(Call c, String operation) throws IOException {
        String user = server.signedIn(c, true);
        Map<String, Object> device = user.startsWith("device:") ? device(user.substring(7)) : null;
        Map<String, Object> in = c.body.length == 0 ? new LinkedHashMap<>()
                : Json.map(Json.parse(new String(c.body, StandardCharsets.UTF_8)));
        switch (operation) {
            case "device/list":
                c.json(Json.obj("devices", pub(select(devices, in, "deviceIds"))));
                break;
            case "device/update":
                own(device);
                tags(device, in);
                for (String key : new String[] {"trackingProfile", "properties", "gcmRegistrationId"}) {
                    if (in.containsKey(key)) {
                        device.put(key, in.get(key));
                    }
                }
                c.json(Json.obj("devices", pub(List.of(device))));
                break;
            case "device/message":
                own(device);
                boolean dryRun = Boolean.TRUE.equals(in.remove("dryRun"));
                if (!dryRun) {
                    send(device, in);
                }
                c.json(Json.obj("deviceIds", List.of(device.get("deviceId")), "message", in, "dryRun", dryRun));
                break;
            case "location/update":
                own(device);
                c.json(update(device, in));
                break;
            case "location/last":
                List<Object> last = new ArrayList<>();
                for (Map<String, Object> d : in.containsKey("tags") ? select(devices, in, null) : List.of(own(device))) {
                    List<Object> seen = Json.list(d.get("_locations"));
                    if (!seen.isEmpty()) {
                        Map<String, Object> l = Json.copy(Json.map(seen.get(seen.size() - 1)));
                        l.put("deviceId", d.get("deviceId"));
                        last.add(l);
                    }
                }
                c.json(Json.obj("locations", last));
                break;
            case "tag/list":
                TreeSet<String> tags = new TreeSet<>();
                for (Map<String, Object> m : all()) {
                    for (Object t : Json.list(m.get("tags"))) {
                        tags.add((String) t);
                    }
                    if (Boolean.TRUE.equals(in.get("includeDefaultTags")) && m.containsKey("deviceId")) {
                        tags.add("device:" + m.get("deviceId"));
                    }
                }
                if (in.containsKey("tags")) {
                    tags.retainAll(Json.list(in.get("tags")));
                }
                c.json(Json.obj("tags", new ArrayList<>(tags)));
                break;
            case "tag/delete":
                List<Object> gone = Json.list(in.get("tags"));
                for (Map<String, Object> m : all()) {
                    Json.list(m.get("tags")).removeAll(gone);
                }
                c.json(Json.obj("tags", gone));
                break;
            case "trigger/create":
                c.json(create(in));
                break;
            case "trigger/update":
                List<Map<String, Object>> changed = select(triggers, in, "triggerIds");
                for (Map<String, Object> t : changed) {
                    tags(t, in);
                    for (String key : new String[] {"condition", "action", "properties", "times", "rateLimit"}) {
                        if (in.containsKey(key)) {
                            t.put(key, key.equals("condition") ? condition(in) : in.get(key));
                        }
                    }
                }
                c.json(Json.obj("triggers", pub(changed)));
                break;
            case "trigger/list":
                c.json(Json.obj("triggers", pub(select(triggers, in, "triggerIds"))));
                break;
            case "trigger/run":
                List<Object> ran = new ArrayList<>();
                for (Map<String, Object> t : select(triggers, in, "triggerIds")) {
                    fire(t, own(device), Json.map(device.get("_last")), Instant.now().toString());
                    ran.add(t.get("triggerId"));
                }
                c.json(Json.obj("triggers", ran));
                break;
            case "trigger/delete":
                List<Object> deleted = new ArrayList<>();
                for (Map<String, Object> t : select(triggers, in, "triggerIds")) {
                    triggers.remove((String) t.get("triggerId"));
                    deleted.add(t.get("triggerId"));
                }
                c.json(Json.obj("triggers", deleted));
                break;
            case "trigger/history":
                c.json(Json.obj("logs", history(in)));
                break;
            default:
                throw new Call.Fault(404, "Not found: geotrigger/" + operation);
        }
    }

    /** The device of a device token, made on its first call. */
    private Map<String, Object> device(String id) {
        return devices.computeIfAbsent(id, k -> Json.obj("deviceId", k, "tags", new ArrayList<>(),
                "_locations", new ArrayList<>(), "_outbox", new ArrayList<>()));
    }

    /** The calling device; operations on the device itself need a device token. */
    private static Map<String, Object> own(Map<String, Object> device) {
        if (device == null) {
            throw new Call.Fault(400, "This operation needs a device's token.");
        }
        return device;
    }

    private List<Map<String, Object>> all() {
        List<Map<String, Object>> out = new ArrayList<>(devices.values());
        out.addAll(triggers.values());
        return out;
    }

    /** The entries named by their ids (under idKey) or sharing one of the tags; all when neither is given. */
    private static List<Map<String, Object>> select(Map<String, Map<String, Object>> from, Map<String, Object> in,
            String idKey) {
        List<Object> ids = idKey == null ? null : (List<Object>) in.get(idKey);
        List<Object> tags = (List<Object>) in.get("tags");
        List<Map<String, Object>> out = new ArrayList<>();
        from.forEach((id, m) -> {
            if (ids == null && tags == null || ids != null && ids.contains(id) || tags != null && shares(m, tags)) {
                out.add(m);
            }
        });
        return out;
    }

    /** Whether the entry has one of the tags (a device also has its default tag "device:<id>"). */
    private static boolean shares(Map<String, Object> m, List<Object> tags) {
        for (Object t : tags) {
            if (Json.list(m.get("tags")).contains(t) || t.equals("device:" + m.get("deviceId"))) {
                return true;
            }
        }
        return false;
    }

    private static void tags(Map<String, Object> m, Map<String, Object> in) {
        List<Object> tags = Json.list(m.get("tags"));
        if (in.containsKey("setTags")) {
            tags.clear();
            tags.addAll(Json.list(in.get("setTags")));
        }
        for (Object t : Json.list(in.get("addTags"))) {
            if (!tags.contains(t)) {
                tags.add(t);
            }
        }
        tags.removeAll(Json.list(in.get("removeTags")));
        m.put("tags", tags);
    }

    private static List<Object> pub(List<Map<String, Object>> list) {
        List<Object> out = new ArrayList<>();
        list.forEach(m -> out.add(Json.pub(m)));
        return out;
    }

    // ---- triggers

    private Map<String, Object> create(Map<String, Object> in) {
        String id = in.containsKey("triggerId") ? (String) in.get("triggerId") : Sharing.newId();
        if (triggers.containsKey(id)) {
            throw new Call.Fault(400, "A trigger with the id " + id + " exists.");
        }
        Map<String, Object> t = Json.obj("triggerId", id, "condition", condition(in), "action", Json.map(in.get("action")),
                "tags", new ArrayList<>(Json.list(in.get("setTags"))), "properties", in.get("properties"),
                "times", in.get("times"), "rateLimit", in.get("rateLimit"), "_fired", 0);
        triggers.put(id, t);
        return Json.pub(t);
    }

    /** The condition of a create or update; its area and direction are required. */
    private static Map<String, Object> condition(Map<String, Object> in) {
        Map<String, Object> condition = Json.map(in.get("condition"));
        Object direction = condition.get("direction");
        if (!condition.containsKey("geo") || !"enter".equals(direction) && !"leave".equals(direction)) {
            throw new Call.Fault(400, "A condition needs geo and a direction, enter or leave.");
        }
        inside(condition, 0, 0);
        return condition;
    }

    /** Whether the point lies in the condition's area. */
    private static boolean inside(Map<String, Object> condition, double latitude, double longitude) {
        Map<String, Object> geo = Json.map(condition.get("geo"));
        if (geo.containsKey("arcjson")) {
            return Geo.toJts(Json.map(geo.get("arcjson"))).covers(Geo.F.createPoint(new Coordinate(longitude, latitude)));
        }
        if (!geo.containsKey("distance")) {
            throw new Call.Fault(400, "A trigger's geo is a circle (latitude, longitude, distance) or arcjson.");
        }
        double lat1 = Math.toRadians(Json.num(geo.get("latitude")));
        double lat2 = Math.toRadians(latitude);
        double dLon = Math.toRadians(longitude - Json.num(geo.get("longitude")));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a)) <= Json.num(geo.get("distance"));
    }

    private static boolean within(Map<String, Object> window, String timestamp) {
        Instant at = Instant.parse(timestamp);
        Object from = window.get("fromTimestamp");
        Object to = window.get("toTimestamp");
        return (from == null || !at.isBefore(Instant.parse((String) from))) && (to == null || !at.isAfter(Instant.parse((String) to)));
    }

    // ---- locations

    /** Stores the locations in time order; each that enters or leaves a watching trigger's area fires it. */
    private Map<String, Object> update(Map<String, Object> device, Map<String, Object> in) {
        List<Object> locations = Json.list(in.get("locations"));
        locations.sort((a, b) -> Instant.parse((String) Json.map(a).get("timestamp"))
                .compareTo(Instant.parse((String) Json.map(b).get("timestamp"))));
        Map<String, Object> before = device.containsKey("_last") ? Json.map(device.get("_last")) : Json.map(in.get("previous"));
        for (Object o : locations) {
            Map<String, Object> now = Json.map(o);
            String at = (String) now.get("timestamp");
            for (Map<String, Object> t : new ArrayList<>(triggers.values())) {
                Map<String, Object> condition = Json.map(t.get("condition"));
                List<Object> tags = Json.list(t.get("tags"));
                if (!tags.isEmpty() && !shares(device, tags) || !within(condition, at)) {
                    continue;
                }
                boolean was = !before.isEmpty() && inside(condition, Json.num(before.get("latitude")), Json.num(before.get("longitude")));
                boolean is = inside(condition, Json.num(now.get("latitude")), Json.num(now.get("longitude")));
                if (is != was && is == "enter".equals(condition.get("direction"))) {
                    fire(t, device, now, at);
                }
            }
            Json.list(device.get("_locations")).add(now);
            device.put("_last", now);
            before = now;
        }
        device.put("lastSeen", Instant.now().toString());
        Map<String, Object> out = Json.obj("locations", locations.size());
        if (device.get("trackingProfile") != null) {
            out.put("trackingProfile", device.get("trackingProfile"));
        }
        return out;
    }

    private void fire(Map<String, Object> trigger, Map<String, Object> device, Map<String, Object> location, String at) {
        history.add(Json.obj("triggerId", trigger.get("triggerId"), "deviceId", device.get("deviceId"),
                "direction", Json.map(trigger.get("condition")).get("direction"), "timestamp", at,
                "location", Json.obj("latitude", location.get("latitude"), "longitude", location.get("longitude")),
                "_tags", new ArrayList<>(Json.list(trigger.get("tags")))));
        Map<String, Object> action = Json.map(trigger.get("action"));
        if (action.containsKey("notification")) {
            send(device, Json.map(action.get("notification")));
        }
        if (action.containsKey("trackingProfile")) {
            device.put("trackingProfile", action.get("trackingProfile"));
        }
        int fired = ((Number) trigger.get("_fired")).intValue() + 1;
        trigger.put("_fired", fired);
        if (trigger.get("times") != null && fired >= Json.num(trigger.get("times"))) {
            triggers.remove((String) trigger.get("triggerId"));
        }
    }

    /** A device message: kept in the device's outbox with the push registration id it would go to. */
    private static void send(Map<String, Object> device, Map<String, Object> message) {
        Map<String, Object> m = Json.copy(message);
        m.put("to", device.get("gcmRegistrationId"));
        Json.list(device.get("_outbox")).add(m);
    }

    private List<Object> history(Map<String, Object> in) {
        List<Object> ids = (List<Object>) in.get("triggerIds");
        List<Object> tags = (List<Object>) in.get("tags");
        List<Object> deviceIds = (List<Object>) in.get("deviceIds");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> log : history) {
            if ((ids == null || ids.contains(log.get("triggerId"))) && (deviceIds == null || deviceIds.contains(log.get("deviceId")))
                    && (tags == null || !Collections.disjoint(tags, Json.list(log.get("_tags"))))
                    && within(in, (String) log.get("timestamp"))) {
                out.add(Json.pub(log));
            }
        }
        int limit = in.containsKey("limit") ? (int) Json.num(in.get("limit")) : out.size();
        return out.subList(Math.max(0, out.size() - limit), out.size());
    }
}
