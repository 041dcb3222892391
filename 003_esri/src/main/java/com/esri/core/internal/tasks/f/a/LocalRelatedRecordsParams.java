package com.esri.core.internal.tasks.f.a;

/**
 * The parameters of a related records query on a local geodatabase layer.
 */
public class LocalRelatedRecordsParams extends com.esri.core.internal.tasks.ags.f.RelatedRecordsQueryParams {
}
