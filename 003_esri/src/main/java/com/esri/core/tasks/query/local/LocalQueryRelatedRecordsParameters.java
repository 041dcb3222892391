package com.esri.core.tasks.query.local;

import com.esri.core.tasks.query.QueryRelatedRecordsParameters;

/**
 * Represents the input parameters for a related records query of a LocalQueryTask.
 */
public class LocalQueryRelatedRecordsParameters extends QueryRelatedRecordsParameters {
}
