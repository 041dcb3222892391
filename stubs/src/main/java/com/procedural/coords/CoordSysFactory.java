/*
 * Stand-in for com.procedural.coords.CoordSysFactory (a coordinate system library that no
 * registry serves): reads the code of a coordinate system from its WKT, the authority of the
 * outermost element, e.g. AUTHORITY["EPSG","4326"] closing a GEOGCS.
 */
package com.procedural.coords;

public class CoordSysFactory {

    public enum Format { WKT }

    /** Null when the WKT names no authority code for the whole system. */
    public static CoordSys getCoordinateSystem(Format format, String wkt) {
        String code = null;
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < wkt.length(); i++) {
            char c = wkt.charAt(i);
            if (c == '"')
                quoted = !quoted;
            else if (!quoted && (c == '[' || c == '('))
                depth++;
            else if (!quoted && (c == ']' || c == ')'))
                depth--;
            else if (!quoted && depth == 1 && wkt.startsWith("AUTHORITY", i)) {
                String[] parts = wkt.substring(wkt.indexOf('[', i) + 1, wkt.indexOf(']', i)).split(",");
                code = parts[parts.length - 1].replace("\"", "").trim();
            }
        }
        return code == null ? null : new CoordSys(code);
    }
}
