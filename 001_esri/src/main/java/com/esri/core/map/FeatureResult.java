package com.esri.core.map;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The result of a feature query: the features it found, or their object ids when only ids were
 * asked for.
 */
public class FeatureResult implements Iterable<Object> {

	private final Object[] items;

	public FeatureResult(FeatureSet featureSet) {
		Graphic[] graphics = featureSet.getGraphics();
		items = graphics != null && graphics.length > 0 || featureSet.getObjectIds() == null ? graphics
				: featureSet.getObjectIds();
	}

	/** The number of features (or ids) in the result. */
	public long featureCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public Iterator<Object> iterator() {
		return Arrays.asList(items == null ? new Object[0] : items).iterator();
	}
}
