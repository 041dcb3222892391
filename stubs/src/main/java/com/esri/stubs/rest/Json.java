/*
 * Part of the stand-in for the REST services (see RestServer): small JSON helpers over
 * Jackson 1 maps and lists.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/** JSON read and write, and typed access to parsed maps and lists. */
final class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    static Object read(Path file) throws IOException {
        return MAPPER.readValue(file.toFile(), Object.class);
    }

    /** Parses a JSON text; a text that is no JSON is a 400 fault. */
    static Object parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return MAPPER.readValue(text, Object.class);
        } catch (IOException e) {
            throw new Call.Fault(400, "Invalid JSON: " + e.getMessage());
        }
    }

    static String write(Object value, boolean pretty) throws IOException {
        return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value)
                : MAPPER.writeValueAsString(value);
    }

    static void save(Path file, Object value) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, write(value, true));
    }

    /** A deep copy, so that answers never share state with the data. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> out.put(k, copy(v)));
            return (T) out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            ((List<Object>) value).forEach(v -> out.add(copy(v)));
            return (T) out;
        }
        return value;
    }

    /** Builds an ordered map from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
    }

    /** The map without the keys that start with "_" (the server's own notes in the data). */
    static Map<String, Object> pub(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> {
            if (!k.startsWith("_")) {
                out.put(k, copy(v));
            }
        });
        return out;
    }
}
