package com.esri.core.tasks.query;

import com.esri.core.internal.tasks.ags.f.RelatedRecordsQueryParams;

/**
 * Used to set parameters to be used for executing a query on related records.
 */
public abstract class QueryRelatedRecordsParameters {
  /**
   * All settings live in this object. The accessors keep no other state and only forward to it.
   */
  protected RelatedRecordsQueryParams _params;
  public QueryRelatedRecordsParameters()
  {
    _params = new RelatedRecordsQueryParams();
  }
  /**
   * Returns the held object itself, so changes made through it show up in these getters and in any
   * task it is passed to.
   */
  public RelatedRecordsQueryParams getParams() {
    return _params;
  }
  /**
   * Sets the objectIds used to query for related records.
   *
   * @param objectIds
   */
  public void setObjectIds(int[] objectIds){
    _params.setObjectIds(objectIds);
  }

  /**
   * Gets the objectIds used for querying.
   *
   * @return the objectIds used for querying
   */
  public int[] getObjectIds(){
    return _params.getIntObjectIds();
  }

  /**
   * Sets the ID of the relationship to be used.
   *
   * @param relationshipId
   */
  public void setRelationshipId(int relationshipId){
    _params.setRelationshipId(relationshipId);
  }

  /**
   * Gets the ID of the relationship to be used.
   *
   * @return the ID of the relationship
   */
  public int getRelationshipId(){
    return _params.getRelationshipId();
  }

  /**
   * Sets the fields that should be returned in the query.
   *
   * @param outFields
   */
  public void setOutFields(String[] outFields){
    _params.setOutFields(outFields);
  }

  /**
   * Gets the fields to be returned by the query.
   *
   * @return outFields of query
   */
  public String[] getOutFields(){
    return _params.getOutFields();
  }

	/**
	 * Sets whether feature geometries should be returned with the
	 * related records.
	 * 
	 * @param returnGeometry
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}

	/**
	 * Gets whether feature geometries should be returned with the
	 * related records.
	 * 
	 * @return whether feature geometries should be returned with the related
	 *         records
	 */
	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}

    /**
   * Sets the definition expression for the query.
   */
  public void setDefinitionExpression(String defintionExpression) {
    this._params.setDefinitionExpression(defintionExpression);
  }

  /**
   * Gets the definition expression set for the query.
   *
   * @return the definition expression used for the query.
   */
  public String getDefintionExpression() {
    return _params.getDefinitionExpression();
  }
}
