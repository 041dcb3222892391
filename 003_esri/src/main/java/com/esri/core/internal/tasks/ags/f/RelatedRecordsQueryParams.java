package com.esri.core.internal.tasks.ags.f;

import com.esri.core.internal.tasks.ags.query.RelatedRecordsParams;

/**
 * The related records query parameters that the older query generation
 * (tasks.query.QueryRelatedRecordsParameters and its subclasses) holds: object ids as int.
 */
public class RelatedRecordsQueryParams extends RelatedRecordsParams {
	private static final long serialVersionUID = 1L;

	public void setObjectIds(int[] objectIds) {
		long[] ids = new long[objectIds.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = objectIds[i];
		setObjectIds(ids);
	}

	public int[] getIntObjectIds() {
		long[] ids = getObjectIds();
		int[] out = new int[ids == null ? 0 : ids.length];
		for (int i = 0; i < out.length; i++)
			out[i] = (int) ids[i];
		return ids == null ? null : out;
	}
}
