package com.esri.core.internal.util;

import java.io.File;

/**
 * The native engine's queries on local geodatabase files: a query opens a cursor over the matching
 * features of a layer, which is read in batches (as feature set JSON) or one feature at a time
 * (as feature JSON) and then released.
 */
public final class LocalGDBUtil {

	static {
		NativeRuntime.getInstance().initialize();
	}

	private LocalGDBUtil() {
	}

	/** Whether the file is a local (runtime) geodatabase: a .geodatabase file. */
	public static boolean isLocalGdb(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith(".geodatabase");
	}

	/** A cursor over the features of the layer that the query (a query's JSON) finds; 0 if none. */
	public static native long nativeQuery(String path, int layerId, String queryJson);

	public static native int nativeCursorSize(long cursor);

	/** The next count features of the cursor as a feature set's JSON (geometryType may be null). */
	public static native String nativeNextFeaturesFromCursor(long cursor, int count, boolean returnGeometry,
			String shapeField, String geometryType);

	/** The next feature of the cursor as a feature's JSON, or null at its end. */
	public static native String nativeQueryNextFeature(long cursor);

	public static native void nativeReleaseCursor(long cursor);

	/**
	 * The rows related to a feature through a relationship of its layer, as a feature set's JSON;
	 * null if the layer has no such relationship.
	 */
	public static native String nativeQueryRelated(String path, int layerId, int relationshipId, long objectId,
			String definitionExpression, boolean returnGeometry);
}
