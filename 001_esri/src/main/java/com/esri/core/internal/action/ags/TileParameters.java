/*
 * Identifies one tile by level, column and row, and compares by value so it can serve as a map or
 * set key. It builds no request parameters; generateRequestParams returns null and validate
 * returns false.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.Map;

public class TileParameters extends TaskParameters {

    private static final long serialVersionUID = 1L;
    public int level;
    public int row;
    public int col;

    /**
     * Arguments come in the order level, col, row, which differs from the order the fields are
     * declared in.
     */
    public TileParameters(int level, int col, int row) {
        this.level = level;
        this.row = row;
        this.col = col;
    }

    @Override
    public int hashCode() {
        // Folds col, level and row with multiplier 31; for col 1, level 2, row 3 this gives 32,
        // then 994, then 30817.
        final int prime = 31;
        int result = 1;
        result = prime * result + col;
        result = prime * result + level;
        result = prime * result + row;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so an instance of a subclass never equals a TileParameters.
        if (getClass() != obj.getClass()) return false;
        TileParameters other = (TileParameters) obj;
        if (col != other.col) return false;
        if (level != other.level) return false;
        if (row != other.row) return false;
        return true;
    }

    @Override
    public Map<String, String> generateRequestParams() {
        return null;
    }

    @Override
    public boolean validate() {
        return false;
    }

}
