/*
 * Stand-in for com.procedural.coords.CoordSys (a coordinate system library that no registry
 * serves): a coordinate system known by its authority code.
 */
package com.procedural.coords;

public class CoordSys {
    private final String code;

    CoordSys(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
