package com.esri.core.tasks.ags.query;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.ags.query.QueryRelatedRecordsTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.runtime.ArcGISRuntime;

import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Provides access to query a map service or feature layer resource. Used to
 * access data by specifying criteria in a {@link Query}.
 */
@Deprecated
public class QueryTask {

  static {
    // The static block initializes the runtime before any constructor calls
    // ArcGISRuntime.isLicensed.
    ArcGISRuntime.initialize();
  }
  
  String url;
  UserCredentials credentials;

  /**
   * Creates a new QueryTask object.
   * 
   * @param url the URL of the service to task. Should include layer ID at the
   *        end of URL if applicable. Example: services url:
   *        http://services.arcgisonline.com/ArcGIS/rest/services/Demographics
   *        /USA_Average_Household_Size/ MapServer layer url:
   *        http://services.arcgisonline.com/ArcGIS/rest/services/Demographics
   *        /USA_Average_Household_Size/ MapServer / 3
   * 
   */
  public QueryTask(String url) {
    // When the runtime is not licensed, url stays null, so the task exists but has no service
    // address.
    if (ArcGISRuntime.isLicensed()) {
      this.url = url;
    }
  }

  /**
   * Creates a new QueryTask object.
   * 
   * @param url the URL of the service to task. Should include layer ID at the
   *        end of URL if applicable. Example: services url:
   *        http://services.arcgisonline.com/ArcGIS/rest/services/Demographics
   *        /USA_Average_Household_Size/ MapServer layer url:
   *        http://services.arcgisonline.com/ArcGIS/rest/services/Demographics
   *        /USA_Average_Household_Size/ MapServer / 3
   * @param credentials optional credentials to use for secure authentication of
   *        the service in case there are any restrictions
   * @exception EsriSecurityException if the credentials have a null username or
   *            password, or an invalid combination of username/password
   */
  public QueryTask(String url, UserCredentials credentials) throws EsriSecurityException {
    if (ArcGISRuntime.isLicensed()) {
      this.url = url;
      // A null credentials argument stays null. Otherwise the object returned by getCopy is stored
      // rather than the caller's instance.
      this.credentials = credentials == null ? null : credentials.getCopy();
    }
  }

  /**
   * Execute the query synchronously, so executing calling thread will block
   * while accessing host. You should not make this task call on the UI (e.g.
   * main android) thread.
   * 
   * @param query the query to execute.
   * @return the result set returned by the server.
   * @throws Exception if the result set could not be obtained for any reason
   */
  public FeatureSet execute(Query query) throws Exception {
    // This runs on the calling thread and blocks until the server answers or an exception is
    // thrown.
    com.esri.core.internal.tasks.ags.query.QueryTask qtr = new com.esri.core.internal.tasks.ags.query.QueryTask(query.getParams(), url, credentials);
    return qtr.execute();
  }

  /**
   * Execute the query asynchronously.
   * 
   * @param query the query to execute.
   * @param callback a listener to be notified if the query succeeded or
   *        failed. Success is reported with the result set from the server.
   */
  public void executeAsync(Query query, final CallbackListener<FeatureSet> callback) {
    // The event-dispatch-thread check runs here on the caller's thread. Inside the submitted task
    // it would see the pool thread instead.
    com.esri.core.internal.tasks.ags.query.QueryTask qtr = new com.esri.core.internal.tasks.ags.query.QueryTask(query.getParams(), url, credentials, new CallbackTaskListener<FeatureSet>(callback,
        SwingUtilities.isEventDispatchThread()));
    TaskExecutors.queryExecutor.submit(qtr);
  }

  /**
   * Executes relationship query synchronously, so the calling thread will block
   * while accessing host.
   * 
   * @param qrp the parameters specifying how the relationship query should
   *        execute.
   * @return a map of result feature sets.
   */
  public Map<Integer, FeatureSet> executeRelationshipQuery(
      QueryRelatedRecordsParameters qrp) throws Exception {
    // This blocks the calling thread in the same way as execute.
    QueryRelatedRecordsTask qtr = new QueryRelatedRecordsTask(qrp.getParams(), url, credentials);
    return qtr.execute();
  }

  /**
   * Executes relationship query asynchronously, notifying the callback
   * listener with the result when the query finishes successfully and
   * {@link CallbackListener#onError(Throwable)} if it fails.
   * 
   * @param qrp the QueryRelatedRecordsParameters specifying how the
   *        relationship query should execute.
   * @param result the callback listener to be notified with the result if
   *        the query finishes successfully
   */
  public void executeRelationshipQueryAsync(QueryRelatedRecordsParameters qrp,
      final CallbackListener<Map<Integer, FeatureSet>> result) {
    // The thread is checked before submission for the same reason as in executeAsync.
    boolean isDispatchThread = SwingUtilities.isEventDispatchThread();
    QueryRelatedRecordsTask qtr = new QueryRelatedRecordsTask(qrp.getParams(), url, credentials,
        new CallbackTaskListener<Map<Integer, FeatureSet>>(result, isDispatchThread));
    TaskExecutors.queryExecutor.submit(qtr);
  }
}
