package com.esri.core.gdb;

import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.TableException;

/**
 * A table of a local geodatabase, by its position in the geodatabase (from 0). Rows are read,
 * queried and edited as in the geodatabase's feature tables; edits are kept for the next sync.
 */
public class GdbFeatureTable extends GeodatabaseFeatureTable {

	GdbFeatureTable(int tableId, Geodatabase geodatabase) {
		super(nativeGetLayerId(geodatabase.getHandle(), tableId));
		try {
			open(nativeOpenTableAt(geodatabase.getHandle(), tableId));
		} catch (TableException e) {
			throw new RuntimeException("Table " + tableId + " could not be opened.", e);
		}
	}

	/** The field of that name (in any case), or null. */
	public Field getField(String name) {
		return info.getField(name.toLowerCase());
	}

	public Geometry.Type getGeometryType() {
		return info.getGeometryType();
	}

	/** The symbol that the table's renderer gives the feature, or null without a renderer. */
	@SuppressWarnings("unchecked")
	public Symbol getFeatureSymbol(Feature feature) {
		Renderer<Feature> renderer = info.getDrawingInfo() == null ? null : (Renderer<Feature>) info.getDrawingInfo().getRenderer();
		return renderer == null ? null : renderer.getSymbol(feature);
	}

	static native int nativeGetLayerId(long geodatabase, int tableId);

	static native long nativeOpenTableAt(long geodatabase, int tableId);
}
