/*
 * Part of the stand-in for the REST services (see RestServer): evaluates the SQL where
 * clauses of queries over a feature's attributes.
 */
package com.esri.stubs.rest;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A where clause: comparisons (=, <>, !=, <, >, <=, >=), LIKE, IN, BETWEEN, IS [NOT] NULL, NOT,
 * AND, OR and parentheses over field names, numbers, 'strings', DATE '..' and UPPER/LOWER.
 */
final class Where {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?|\\.\\d+)|(<>|!=|<=|>=|[=<>(),-])|([A-Za-z_][A-Za-z0-9_.]*)|(\"[^\"]*\"))");

    private final List<String> toks = new ArrayList<>();
    private final java.util.Collection<String> fields;
    private int pos;

    private Where(String text, java.util.Collection<String> fields) {
        this.fields = fields;
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            toks.add(m.group().trim());
            at = m.end();
        }
        if (!text.substring(at).isBlank()) {
            throw new Call.Fault(400, "Invalid where clause near: " + text.substring(at));
        }
    }

    /** Compiles a where clause; null or blank matches every feature. */
    static Predicate<Map<String, Object>> compile(String text) {
        return compile(text, null);
    }

    /** Compiles a where clause whose field names must be among the given ones (any, if null). */
    static Predicate<Map<String, Object>> compile(String text, java.util.Collection<String> fields) {
        if (text == null || text.isBlank()) {
            return a -> true;
        }
        Where w = new Where(text, fields);
        Predicate<Map<String, Object>> p = w.or();
        if (w.pos != w.toks.size()) {
            throw new Call.Fault(400, "Invalid where clause near: " + w.toks.get(w.pos));
        }
        return p;
    }

    private String peek() {
        return pos < toks.size() ? toks.get(pos) : "";
    }

    private boolean eat(String t) {
        if (peek().equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!eat(t)) {
            throw new Call.Fault(400, "Invalid where clause: expected " + t + " at " + peek());
        }
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> p = and();
        while (eat("OR")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> p = not();
        while (eat("AND")) {
            p = p.and(not());
        }
        return p;
    }

    private Predicate<Map<String, Object>> not() {
        if (eat("NOT")) {
            // A comparison that meets null is plain false here rather than unknown as in SQL, so
            // NOT over it is true: NOT POP > 3 matches a feature whose POP is null, where a
            // database would leave that feature out.
            return not().negate();
        }
        if (peek().equals("(")) {
            int save = pos;
            pos++;
            try {
                Predicate<Map<String, Object>> p = or();
                expect(")");
                return p;
            } catch (Call.Fault f) {
                pos = save; // a parenthesised value, e.g. (POP) > 3
            }
        }
        return comparison();
    }

    private Predicate<Map<String, Object>> comparison() {
        Function<Map<String, Object>, Object> left = value();
        boolean negate = eat("NOT");
        if (eat("IS")) {
            boolean not = eat("NOT");
            expect("NULL");
            return a -> (left.apply(a) == null) != not;
        }
        Predicate<Map<String, Object>> p;
        if (eat("LIKE")) {
            Function<Map<String, Object>, Object> pat = value();
            p = a -> {
                Object v = left.apply(a);
                Object pt = pat.apply(a);
                return v != null && pt != null && like(v.toString(), pt.toString());
            };
        } else if (eat("IN")) {
            expect("(");
            List<Function<Map<String, Object>, Object>> vals = new ArrayList<>();
            do {
                vals.add(value());
            } while (eat(","));
            expect(")");
            p = a -> {
                Object v = left.apply(a);
                return vals.stream().anyMatch(f -> compare(v, f.apply(a)) == 0);
            };
        } else if (eat("BETWEEN")) {
            Function<Map<String, Object>, Object> lo = value();
            expect("AND");
            Function<Map<String, Object>, Object> hi = value();
            p = a -> {
                Object v = left.apply(a);
                Integer c1 = compare(v, lo.apply(a));
                Integer c2 = compare(v, hi.apply(a));
                return c1 != null && c2 != null && c1 >= 0 && c2 <= 0;
            };
        } else {
            String op = peek();
            if (!List.of("=", "<>", "!=", "<", ">", "<=", ">=").contains(op)) {
                throw new Call.Fault(400, "Invalid where clause: expected an operator at " + op);
            }
            pos++;
            Function<Map<String, Object>, Object> right = value();
            p = a -> {
                Integer c = compare(left.apply(a), right.apply(a));
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case "=": return c == 0;
                    case "<>": case "!=": return c != 0;
                    case "<": return c < 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    default: return c >= 0;
                }
            };
        }
        // The NOT before LIKE or BETWEEN follows the same two-valued rule: a null value fails the
        // inner test, so NAME NOT LIKE 'A%' matches a feature whose NAME is null, which SQL would
        // not.
        return negate ? p.negate() : p;
    }

    private Function<Map<String, Object>, Object> value() {
        String t = peek();
        pos++;
        if (t.isEmpty()) {
            throw new Call.Fault(400, "Invalid where clause: unexpected end");
        }
        if (t.equals("-")) {
            Function<Map<String, Object>, Object> v = value();
            return a -> v.apply(a) instanceof Number ? -((Number) v.apply(a)).doubleValue() : null;
        }
        if (t.equals("(")) {
            Function<Map<String, Object>, Object> v = value();
            expect(")");
            return v;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1).replace("''", "'");
            return a -> s;
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
            Double d = Double.valueOf(t);
            return a -> d;
        }
        if (t.equalsIgnoreCase("NULL")) {
            return a -> null;
        }
        if ((t.equalsIgnoreCase("DATE") || t.equalsIgnoreCase("TIMESTAMP")) && peek().startsWith("'")) {
            String s = toks.get(pos++).replace("'", "").trim().replace(' ', 'T');
            long ms = s.contains("T") ? LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli()
                    : LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
            return a -> (double) ms;
        }
        if ((t.equalsIgnoreCase("UPPER") || t.equalsIgnoreCase("LOWER")) && eat("(")) {
            Function<Map<String, Object>, Object> v = value();
            expect(")");
            boolean up = t.equalsIgnoreCase("UPPER");
            return a -> {
                Object o = v.apply(a);
                return o == null ? null : up ? o.toString().toUpperCase() : o.toString().toLowerCase();
            };
        }
        String field = t.startsWith("\"") ? t.substring(1, t.length() - 1) : t;
        if (fields != null && fields.stream().noneMatch(field::equalsIgnoreCase)) {
            throw new Call.Fault(400, "Invalid field in where clause: " + field);
        }
        return a -> field(a, field);
    }

    /** The attribute value, its field name matched without regard to case. */
    static Object field(Map<String, Object> attrs, String name) {
        if (attrs.containsKey(name)) {
            return attrs.get(name);
        }
        for (Map.Entry<String, Object> e : attrs.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        throw new Call.Fault(400, "Invalid field in where clause: " + name);
    }

    /** Compares two values, numerically when both are numbers; null when either is null. */
    static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }
}
