package com.esri.core.tasks.query.local;

import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;

/**
 * Represents a cursor to iterate through LocalQueryTask results in batches.
 */
public class FeatureSetIterator {

	/**
	 * Zero until initFromNative stores a pointer. Every call below passes this value to the native
	 * side unchanged.
	 */
	private long nativeCursorPtr = 0;
	private int size;
	private int currSize;
	private boolean returnGeometry = false;
	private String shapeField;
	private String geometryType;
	
	/**
	 * Returns whether the cursor has more features to return.
	 */
	public boolean hasNext() {
		// currSize counts features requested, not features returned. With size 10, three next(4)
		// calls give currSize 12, so hasNext turns false after the third call.
		return currSize < size;
	}
	
	/**
	   * Gets the next feature
	   * 
	   * @throws Exception if a problem happens during the query task execution.
	   */
	public FeatureSet next() throws Exception {
		return next(1);
	}
	
	/**
	 * Returns the total number of features in the cursor.
	 */
	public int size() {
		return size;
	}
	
	/**
	   * Gets the next specified number of features
	   * 
	   * @throws Exception if a problem happens during the query task execution.
	   */
	public FeatureSet next(int sz) throws Exception {
		// Zero or negative batch sizes are rejected before the native cursor is read.
		if(sz < 1) {
			throw new IllegalArgumentException("Input size should be positive.");
		}

		String jsonString = LocalGDBUtil.nativeNextFeaturesFromCursor(nativeCursorPtr, sz, returnGeometry, 
				shapeField, geometryType);
		JsonParser parser = JsonUtil.createParser(jsonString);

		FeatureSet ret = FeatureSet.fromJson(parser);
		parser.close();
		// The count advances only after parsing succeeds, so a failed fetch leaves hasNext
		// unchanged.
		currSize+= sz;
		return ret;
	}
	
	/**
	 * Releases the cursor.
	 */
	public void dispose() {
		LocalGDBUtil.nativeReleaseCursor(nativeCursorPtr);
	}
	
	
	/**
	 * currSize is not reset here, so it starts from its field default of 0.
	 */
	protected void initFromNative(long nativeCursorPtr, int size, boolean returnGeometry, String shapeField, String geometryType) {
		this.nativeCursorPtr = nativeCursorPtr;
		this.size = size;
		this.returnGeometry = returnGeometry;
		this.shapeField = shapeField;
		this.geometryType = geometryType;
	}
	
}
