package com.esri.core.internal.tasks.f.a;

import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.query.local.FeatureSetIterator;

/**
 * Queries a layer of a local geodatabase (where clause, geometry's box, object ids) through a
 * native cursor: all the features at once, or an iterator over the cursor.
 */
public class LocalQueryFeaturesTask extends AbstractTask<FeatureSet> {
	private static final long serialVersionUID = 1L;

	private final String path;
	private final int layerId;

	public LocalQueryFeaturesTask(LocalQueryParams params, String path, int layerId, TaskListener<FeatureSet> listener) {
		super(params, listener);
		this.path = path;
		this.layerId = layerId;
	}

	private long open() throws Exception {
		long cursor = LocalGDBUtil.nativeQuery(path, layerId, ((LocalQueryParams) actionInput).toJson());
		if (cursor == 0)
			throw new Exception("Layer " + layerId + " of " + path + " could not be queried.");
		return cursor;
	}

	/** All the features that the query finds. */
	public FeatureSet queryFeatures() throws Exception {
		FeatureSetIterator iterator = queryIterator();
		try {
			return iterator.next(Math.max(1, iterator.size()));
		} finally {
			iterator.dispose();
		}
	}

	/** An iterator over the features that the query finds. */
	public FeatureSetIterator queryIterator() throws Exception {
		final long cursor = open();
		final int size = LocalGDBUtil.nativeCursorSize(cursor);
		final boolean returnGeometry = ((LocalQueryParams) actionInput).isReturnGeometry();
		return new FeatureSetIterator() {
			{
				initFromNative(cursor, size, returnGeometry, null, null);
			}
		};
	}

	@Override
	public FeatureSet execute() throws Exception {
		return queryFeatures();
	}
}
