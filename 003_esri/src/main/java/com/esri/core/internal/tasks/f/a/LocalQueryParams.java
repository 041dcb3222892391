package com.esri.core.internal.tasks.f.a;

import com.esri.core.internal.tasks.ags.query.QueryParams;

/**
 * The parameters of a query on a local geodatabase layer: those of a service query, of which the
 * local query reads the where clause, the geometry, the object ids and whether to return
 * geometries.
 */
public class LocalQueryParams extends QueryParams {
	private static final long serialVersionUID = 1L;
}
