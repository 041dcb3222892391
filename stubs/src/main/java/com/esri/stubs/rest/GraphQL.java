/*
 * Part of the stand-in for the REST services (see RestServer): a GraphQL endpoint
 * (<any path>/graphql, POST {"query":..,"variables":{..}}) answering a small query language over
 * its data: root fields items, item, groups, users and features, with arguments and selection
 * sets.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries such as {@code { items(owner: "alice", type: "Web Map") { id title } features(service:
 * "SampleWorld", layer: 0, where: "POP > 1000") { NAME POP } }}; {@code $name} takes a variable.
 */
final class GraphQL {

    /**
     * Only names, $variables, strings, numbers and the marks { } ( ) : , form tokens, so a query
     * with fragments (...), directives (@), list values, or non-null and list types in variable
     * definitions ([, ], !) stops with a 400 syntax error in the constructor.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+(?:\\.\\d+)?|[{}():,]|\\$?[A-Za-z_][A-Za-z0-9_]*)");

    private final List<String> toks = new ArrayList<>();
    private final Map<String, Object> variables;
    private int pos;

    private GraphQL(String query, Map<String, Object> variables) {
        String q = query.replaceAll("#[^\\n]*", "");
        Matcher m = TOKEN.matcher(q);
        int at = 0;
        while (at < q.length() && m.find(at) && m.start() == at) {
            toks.add(m.group(1));
            at = m.end();
        }
        if (!q.substring(at).isBlank()) {
            throw new Call.Fault(400, "Syntax error near: " + q.substring(at).trim());
        }
        this.variables = variables;
    }

    static void handle(Call c, RestServer server) throws IOException {
        String text = new String(c.body, StandardCharsets.UTF_8).trim();
        Map<String, Object> body = text.startsWith("{") ? Json.map(Json.parse(text)) : Json.obj();
        if (body.isEmpty()) {
            body = Json.obj("query", c.get("query"), "variables", Json.parse(c.get("variables", "{}")));
        }
        byte[] out;
        int status = 200;
        try {
            String query = Json.str(body.get("query"));
            if (query == null) {
                throw new Call.Fault(400, "No query given");
            }
            GraphQL q = new GraphQL(query, Json.map(body.get("variables")));
            // Because everything before the first { is skipped, the operation keyword and name are
            // ignored: a mutation runs as a query, variable default values never apply, and an
            // unset variable reads as null.
            while (q.pos < q.toks.size() && !q.toks.get(q.pos).equals("{")) {
                q.pos++; // "query Name($v: Type)" header
            }
            List<Object[]> fields = q.selection();
            Map<String, Object> data = new LinkedHashMap<>();
            String user = server.signedIn(c, false);
            for (Object[] f : fields) {
                data.put((String) f[0], select(root(server, user, (String) f[0], Json.map(f[1])), f[2]));
            }
            out = Json.write(Json.obj("data", data), false).replace("{base}", c.base).getBytes(StandardCharsets.UTF_8);
        } catch (Call.Fault f) {
            status = 400;
            String code = f.code == 498 || f.code == 499 ? "UNAUTHENTICATED" : "GRAPHQL_VALIDATION_FAILED";
            out = Json.write(Json.obj("errors", List.of(Json.obj("message", f.getMessage(), "extensions", Json.obj("code", code)))), false)
                    .getBytes(StandardCharsets.UTF_8);
        }
        c.send(status, "application/json", out);
    }

    /** { name(args) { ... } ... } as {name, args, sub-selection or null}. */
    private List<Object[]> selection() {
        expect("{");
        List<Object[]> out = new ArrayList<>();
        while (!peek().equals("}")) {
            String name = next();
            Map<String, Object> args = new LinkedHashMap<>();
            if (peek().equals("(")) {
                next();
                while (!peek().equals(")")) {
                    String arg = next();
                    expect(":");
                    args.put(arg, value());
                    if (peek().equals(",")) {
                        next();
                    }
                }
                next();
            }
            // A field alias (alias: field) is not read as one; the alias is taken as the field
            // name, so the query ends in an unknown-field fault.
            out.add(new Object[] {name, args, peek().equals("{") ? selection() : null});
            if (peek().equals(",")) {
                next();
            }
        }
        next();
        return out;
    }

    private Object value() {
        String t = next();
        if (t.startsWith("$")) {
            return variables.get(t.substring(1));
        }
        if (t.startsWith("\"")) {
            // Only \" is unescaped; other GraphQL string escapes, such as \n or \\, stay as
            // written.
            return t.substring(1, t.length() - 1).replace("\\\"", "\"");
        }
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            // Integers and floats both become Double, so the GraphQL distinction between Int and
            // Float is lost.
            return Double.valueOf(t);
        }
        return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null : t;
    }

    private String peek() {
        if (pos >= toks.size()) {
            throw new Call.Fault(400, "Unexpected end of query");
        }
        return toks.get(pos);
    }

    private String next() {
        String t = peek();
        pos++;
        return t;
    }

    private void expect(String t) {
        if (!next().equals(t)) {
            throw new Call.Fault(400, "Expected " + t + " at token " + pos);
        }
    }

    private static Object root(RestServer server, String user, String field, Map<String, Object> args) throws IOException {
        Sharing p = server.sharing();
        synchronized (p) {
            switch (field) {
                case "items":
                case "item": {
                    List<Object> out = new ArrayList<>();
                    Predicate<Map<String, Object>> q = SearchQuery.compile(Json.str(args.get("q")));
                    for (Map<String, Object> item : p.items.values()) {
                        if (p.canSee(item, user) && q.test(item) && matches(item, args, "q")) {
                            out.add(p.itemJson(item));
                        }
                    }
                    return field.equals("item") ? (out.isEmpty() ? null : out.get(0)) : out;
                }
                case "groups": {
                    List<Object> out = new ArrayList<>();
                    for (Map<String, Object> g : p.groups.values()) {
                        if (p.canSeeGroup(g, user) && matches(g, args)) {
                            Map<String, Object> j = p.groupJson(g);
                            j.put("members", Sharing.members(g));
                            out.add(j);
                        }
                    }
                    return out;
                }
                case "users": {
                    List<Object> out = new ArrayList<>();
                    for (Map<String, Object> u : p.users.values()) {
                        Map<String, Object> j = p.userJson(u, u.get("username").equals(user));
                        if (("public".equals(u.get("access")) || user != null) && matches(j, args)) {
                            out.add(j);
                        }
                    }
                    return out;
                }
                case "features": {
                    Services.Svc svc = server.services.service(Json.str(args.get("service")), Json.str(args.getOrDefault("type", "FeatureServer")));
                    if (Boolean.TRUE.equals(svc.info.get("_secured")) && user == null) {
                        throw new Call.Fault(499, "Token Required");
                    }
                    Services.Layer l = server.services.layer(svc, (int) Json.num(args.getOrDefault("layer", 0)));
                    Predicate<Map<String, Object>> where = Where.compile(Json.str(args.get("where")));
                    List<Object> out = new ArrayList<>();
                    synchronized (l) {
                        for (Map<String, Object> f : l.features) {
                            Map<String, Object> a = Query.filled(l, Json.map(f.get("attributes")));
                            if (where.test(a)) {
                                Map<String, Object> row = new LinkedHashMap<>(Json.copy(a));
                                row.put("geometry", Json.copy(f.get("geometry")));
                                out.add(row);
                            }
                        }
                    }
                    int limit = (int) Json.num(args.getOrDefault("first", out.size()));
                    return out.subList(0, Math.min(limit, out.size()));
                }
                default:
                    throw new Call.Fault(400, "Cannot query field \"" + field + "\" on type \"Query\".");
            }
        }
    }

    /** Whether each argument (other than the ignored ones) equals the field of that name. */
    private static boolean matches(Map<String, Object> m, Map<String, Object> args, String... ignored) {
        for (Map.Entry<String, Object> a : args.entrySet()) {
            if (List.of(ignored).contains(a.getKey()) || a.getKey().equals("first")) {
                continue;
            }
            Object v = m.get(a.getKey());
            Integer cmp = Where.compare(v, a.getValue());
            boolean listHas = v instanceof List && ((List<?>) v).contains(a.getValue());
            if (!listHas && (cmp == null || cmp != 0)) {
                return false;
            }
        }
        return true;
    }

    /** Keeps the selected fields of maps (in lists too); an unknown field is an error. */
    @SuppressWarnings("unchecked")
    private static Object select(Object value, Object selection) {
        if (selection == null || value == null) {
            return value;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object v : (List<Object>) value) {
                out.add(select(v, selection));
            }
            return out;
        }
        Map<String, Object> m = Json.map(value);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object[] f : (List<Object[]>) selection) {
            String name = (String) f[0];
            if (!m.containsKey(name)) {
                throw new Call.Fault(400, "Cannot query field \"" + name + "\".");
            }
            out.put(name, select(m.get(name), f[2]));
        }
        return out;
    }
}
