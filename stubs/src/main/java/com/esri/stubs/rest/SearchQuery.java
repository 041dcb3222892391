/*
 * Part of the stand-in for the REST services (see RestServer): the portal's search query
 * language (q of search, community/groups and community/users) over items, groups and users.
 */
package com.esri.stubs.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Terms (words, "phrases"), field terms (field:value, field:"phrase", field:[a TO b]), + and -
 * prefixes, NOT, AND, OR (AND binds tighter; terms side by side are ANDed) and parentheses.
 */
final class SearchQuery {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[()\\[\\]{}]|[+-](?=\\S)|[^\\s()\\[\\]{}\"]+)");
    private static final List<String> EXACT = List.of("id", "owner", "type", "group", "orgid", "access", "username",
            "typekeywords", "tags", "role", "isinvitationonly");

    private final List<String> toks = new ArrayList<>();
    private int pos;

    private SearchQuery(String q) {
        Matcher m = TOKEN.matcher(q);
        while (m.find()) {
            toks.add(m.group(1));
        }
    }

    static Predicate<Map<String, Object>> compile(String q) {
        if (q == null || q.isBlank()) {
            return m -> true;
        }
        SearchQuery s = new SearchQuery(q);
        Predicate<Map<String, Object>> p = s.or();
        while (s.pos < s.toks.size()) { // a stray ")" and what follows are ANDed
            s.pos++;
            p = p.and(s.or());
        }
        return p;
    }

    private String peek() {
        return pos < toks.size() ? toks.get(pos) : null;
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> p = and();
        while ("OR".equals(peek())) {
            pos++;
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> p = unary();
        while (peek() != null && !peek().equals(")") && !peek().equals("OR")) {
            if (peek().equals("AND")) {
                pos++;
            }
            p = p.and(unary());
        }
        return p;
    }

    private Predicate<Map<String, Object>> unary() {
        String t = peek();
        if (t == null) {
            return m -> true;
        }
        if (t.equals("-") || t.equals("NOT")) {
            pos++;
            return unary().negate();
        }
        if (t.equals("+")) {
            pos++;
            return unary();
        }
        if (t.equals("(")) {
            pos++;
            Predicate<Map<String, Object>> p = or();
            if (")".equals(peek())) {
                pos++;
            }
            return p;
        }
        pos++;
        int colon = t.startsWith("\"") ? -1 : t.indexOf(':');
        if (colon <= 0) {
            String v = unquote(t);
            return m -> {
                for (String f : new String[] {"title", "tags", "snippet", "description", "type", "owner", "name", "username", "fullName"}) {
                    if (matches(get(m, f), v, false)) {
                        return true;
                    }
                }
                return false;
            };
        }
        String field = t.substring(0, colon).toLowerCase();
        String value = t.substring(colon + 1);
        if (value.isEmpty() && peek() != null) {
            value = toks.get(pos++);
        }
        if (value.equals("[") || value.equals("{")) {
            String lo = toks.get(pos++);
            pos++; // TO
            String hi = toks.get(pos++);
            pos++; // ] or }
            // Braces are read as an inclusive range just like brackets, whereas in the query
            // syntax being imitated {a TO b} leaves out both ends; each bound must be a number or
            // *, and anything else makes Double.parseDouble throw.
            double a = lo.equals("*") ? Double.NEGATIVE_INFINITY : Double.parseDouble(lo);
            double b = hi.equals("*") ? Double.POSITIVE_INFINITY : Double.parseDouble(hi);
            return m -> {
                Object v = get(m, field);
                return v instanceof Number && ((Number) v).doubleValue() >= a && ((Number) v).doubleValue() <= b;
            };
        }
        String v = unquote(value);
        boolean exact = EXACT.contains(field);
        return m -> matches(get(m, field), v, exact);
    }

    private static String unquote(String t) {
        return t.startsWith("\"") ? t.substring(1, t.length() - 1).replace("\\\"", "\"") : t;
    }

    private static Object get(Map<String, Object> m, String field) {
        String key = field.equals("group") ? "_groups" : field.equals("uploaded") ? "created" : field;
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static boolean matches(Object value, String term, boolean exact) {
        if (value instanceof List) {
            return ((List<?>) value).stream().anyMatch(v -> matches(v, term, exact));
        }
        if (value == null) {
            return false;
        }
        String s = value.toString().toLowerCase();
        String t = term.toLowerCase();
        if (t.contains("*")) {
            String re = Pattern.quote(t).replace("*", "\\E.*\\Q");
            return s.matches(exact ? re : ".*\\b" + re + ".*");
        }
        return exact ? s.equals(t) : s.contains(t);
    }
}
