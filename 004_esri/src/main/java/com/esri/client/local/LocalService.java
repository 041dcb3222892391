/*
 * Manages the lifecycle of one service hosted by the local server: it starts the service by
 * posting a create request, records the resulting URL and endpoints, and stops it by posting a
 * delete request. A start first registers the service with the LocalServer singleton. It then
 * either creates the service at once, waits for the server to initialize, or fails with the
 * server's initialization error. Subclasses supply startService, startServiceSync and the create
 * parameters. The shared createService path parses the reply through CreateResponseHandler, which
 * sets status and error, and start and stop listeners are held as multicaster chains notified
 * after each attempt.
 */
package com.esri.client.local;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.value.ServiceError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

public abstract class LocalService {

  protected static final String CREATE_SERVICE_FILE_PATH = "filePath";
  protected static final String CREATE_SERVICE_NAME = "name";
  protected static final String CREATE_SERVICE_TYPE = "type";

  /**
   * Moves from NONE to STARTING, then to STARTED or STARTFAILED, and to STOPPED after a stop;
   * isBusy reads it to reject overlapping starts.
   */
  private LocalServiceStatus status = LocalServiceStatus.NONE;
  private String url;
  private String error = null;
  private String serviceName = null;
  private String serviceKey = null;
  /**
   * Null when no listener is registered; otherwise a single listener or a
   * LocalServiceEventMulticaster chain built by the add methods.
   */
  private LocalServiceStartCompleteListener startCompleteListener;
  private LocalServiceStopCompleteListener stopCompleteListener;
  private Map<String, String> endpoints = null;
  /**
   * Passed to CreateServiceResponse.getUrlPath to pick which path in the create reply forms this
   * service's URL.
   */
  protected String _serviceType = null;

  private void setUrl(String url) {
    this.url = url;
  }

  protected String getUrl() {
    return this.url;
  }
  
  abstract void startService(ServiceCreatedHandler handler);

  abstract LocalServiceStatus startServiceSync(ServiceCreatedHandler handler);

  abstract CreateServiceInfo generateCreateServiceInfo();

  public String getError() {
    return error;
  }

  public Map<String, String> getEndpoints() {
    return endpoints;
  }

  protected void setError(final String error) {
    this.error = error;
  }

  public LocalServiceStatus getStatus() {
    return status;
  }

  public void setStatus(LocalServiceStatus status) {
    this.status = status;
  }

  public String getDescription() {
    return "Local Service (status=" + getStatus() + ")";
  }

  /**
   * Runnable wrapper so createService can run on another thread with its info and handler fixed at
   * construction.
   */
  class ServiceStartTask implements Runnable {
    private CreateServiceInfo info;
    private ServiceCreatedHandler handler;

    public ServiceStartTask(CreateServiceInfo info, ServiceCreatedHandler handler) {
      this.info = info;
      this.handler = handler;
    }

    public void run() {
      createService(info, handler);
    }
  }

  public abstract void startAsync();

  public abstract LocalServiceStatus start();

  /**
   * Returns at once; the stop runs on a new thread, and its completion is reported only through
   * stop-complete listeners.
   */
  public void stopAsync() {
    new Thread(new StopServiceTask()).start();
  }

  /**
   * Runs the same stop steps on the caller's thread, so the returned status is the STOPPED value
   * set by finishStop.
   */
  public LocalServiceStatus stop() {
    new StopServiceTask().run();
    return getStatus();
  }

  class StopServiceTask implements Runnable {
    /**
     * Failures of the delete request are only printed, so finishStop still runs and the status
     * ends as STOPPED.
     */
    public void run() {
      // delete service
      deleteService(getServiceName());
      // finish
      finishStop(null);
    }
  }

  /**
   * STARTED counts as busy, so a running service must be stopped before it can be started again.
   */
  boolean isBusy() {
    return status == LocalServiceStatus.STARTED || status == LocalServiceStatus.STARTING || status == LocalServiceStatus.STOPPING;
  }

  /**
   * Turns the create reply into state: a null or empty reply, or a reply carrying an error, ends
   * in STARTFAILED with a message; otherwise the URL and endpoints are stored and the status
   * becomes STARTED.
   */
  class CreateResponseHandler implements ServiceCreatedHandler {
    
    public void handleResponse(CreateServiceResponse response) {
      
      if( response == null || response.isEmpty() ) {
        
        failStart("No response... is server running?");
        
      } else if( response.hasError() ) {
        
        failStart(response.getError());
        
      } else {
        
        LocalServer server = LocalServer.getInstance();
        
        // Plain concatenation with no separator added: server address "A" and path "/p" give
        // "A/p".
        setUrl(String.format("%s%s", server.getServerAddress(),
            response.getUrlPath(_serviceType)));

        endpoints = response.getEndpoints();

        setStatus(LocalServiceStatus.STARTED);
      }
    }
  }

  class LifetimeStartListener implements ServerLifetimeListener {
    public void serverLifetimeInitialized(ServerLifetimeEvent event) {
      // Removes itself first so it reacts to only one initialization notice.
      LocalServer.getInstance().removeServerLifetimeListener(this);
      // The callback arrives whether or not initialization succeeded, so the server status decides
      // between failing and sending the create request.
      if (LocalServer.getInstance().getStatus() != LocalServerStatus.INITIALIZED) {
        failStart(LocalServer.getInstance().getInitializationError());
        // No create request is sent on this branch, so the start-complete event has to be fired
        // here.
        fireLocalServiceStartCompleteEvent();
      } else {
        // otherwise, continue
        startService(new CreateResponseHandler());
      }
    }

    public void serverLifetimeShutdown(ServerLifetimeEvent event) {
    }
  }

  /**
   * A listener added after a start has already finished, with STARTED or STARTFAILED, is told at
   * once and is then kept for later starts; synchronized with the other add and remove methods so
   * concurrent changes to the chain are not lost.
   */
  public synchronized void addLocalServiceStartCompleteListener(LocalServiceStartCompleteListener l) {
    if (getStatus() == LocalServiceStatus.STARTED || getStatus() == LocalServiceStatus.STARTFAILED) {
      l.localServiceStartComplete(new LocalServiceStartCompleteEvent(this, LocalServiceStartCompleteEvent.LOCALSERVICESTARTCOMPLETE));
    }
    startCompleteListener = LocalServiceEventMulticaster.add(startCompleteListener, l);
  }

  public synchronized void removeLocalServiceStartCompleteListener(LocalServiceStartCompleteListener l) {
    startCompleteListener = LocalServiceEventMulticaster.remove(startCompleteListener, l);
  }

  public synchronized void addLocalServiceStopCompleteListener(LocalServiceStopCompleteListener l) {
    stopCompleteListener = LocalServiceEventMulticaster.add(stopCompleteListener, l);
  }

  public synchronized void removeLocalServiceStopCompleteListener(LocalServiceStopCompleteListener l) {
    stopCompleteListener = LocalServiceEventMulticaster.remove(stopCompleteListener, l);
  }

  /**
   * Setting doOutput makes an HTTP connection send the string as a request body (POST). Returns
   * the parser already advanced to its first token, or null if connecting, writing, reading or
   * parsing throws; the exception is only printed.
   */
  protected JsonParser sendRequest(URL af_url, String sendString) {
    JsonParser jsonParser = null;
    try {
      URLConnection urlConn = af_url.openConnection();
      urlConn.setDoOutput(true);
      OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());

      wr.write(sendString);
      // Closing the writer sends the body before the response stream is requested.
      wr.close();
      BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
      JsonFactory factory = new JsonFactory();
      jsonParser = factory.createJsonParser(reader);
      jsonParser.nextToken();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jsonParser;

  }

  protected void fireLocalServiceStartCompleteEvent() {
    if(startCompleteListener != null) {
      LocalServiceStartCompleteEvent event = new LocalServiceStartCompleteEvent(this,
          LocalServiceStartCompleteEvent.LOCALSERVICESTARTCOMPLETE);
      startCompleteListener.localServiceStartComplete(event);
    }
  }

  private void fireLocalServiceStopCompleteEvent() {
    if(stopCompleteListener != null) {
      LocalServiceStopCompleteEvent event = new LocalServiceStopCompleteEvent(this,
          LocalServiceStopCompleteEvent.LOCALSERVICESTOPCOMPLETE);
      stopCompleteListener.localServiceStopComplete(event);
    }
  }

  protected void failStart(String error) {
    this.setError(error);
    this.setStatus(LocalServiceStatus.STARTFAILED);
    // Unregistering keeps a failed service out of the server's registry.
    LocalServer.getInstance().unregisterService(this);
  }

  protected void failStart(ServiceError error) {
    // Joins message and details: "Bad input" with details "x" gives "Bad input: x"; without
    // details only the message is kept.
    this.setError(error.getMessage() + (error.hasDetails() ?
        ": " + error.getDetails() : ""));
    this.setStatus(LocalServiceStatus.STARTFAILED);
    LocalServer.getInstance().unregisterService(this);
  }

  String getServiceName() {
    return serviceName;
  }

  void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  void setServiceKey(String key) {
    serviceKey = key;
  }

  String getServiceKey() {
    return serviceKey;
  }

  protected void startAsyncInner() {

    // Rejects a start while the service is STARTING, STARTED or STOPPING.
    if (isBusy()) {
      failStart("The service is currently in progress and cannot be started.");
      return;
    }

    // Set before any server call, so a later start call sees the service as busy.
    this.setStatus(LocalServiceStatus.STARTING);

    LocalServer server = LocalServer.getInstance();

    // first assign unique name to the service
    server.assignUniqueName(this);

    // register the service (it isn't started yet, though)
    server.registerService(this);

    // okay, now we handle the server intricacies
    switch (server.getStatus()) {
    // The server is ready, so the create request goes out through the subclass's startService.
    case INITIALIZED:
      // if the server is already initialized, we're fine -- continue
      startService(new CreateResponseHandler());
      break;
    case INITIALIZE_FAILED:
      // if the server already failed, we already know --
      // cascade the error information
      failStart(server.getInitializationError());
      // Fired here because no create request runs on this branch to fire it.
      fireLocalServiceStartCompleteEvent();
      break;
    case INITIALIZING:
    case NOT_INITIALIZED:
      // if the server hasn't initialized yet, or is currently
      // initializing, we need to listen
      // and then try to start when the server is ready
      server.addServerLifetimeListener(new LifetimeStartListener());
      // This method returns before initialization ends; the listener added above resumes or fails
      // the start afterwards.
      server.initializeAsync();
      break;
    }

  }

  protected LocalServiceStatus startInner() {
    if (isBusy()) {
      failStart("The service is currently in progress and cannot be started.");
      return getStatus();
    }

    this.setStatus(LocalServiceStatus.STARTING);

    LocalServer server = LocalServer.getInstance();

    // first assign unique name to the service
    server.assignUniqueName(this);

    // register the service (it isn't started yet, though)
    server.registerService(this);

    // okay, now we handle the server intricacies
    switch (server.getStatus()) {
    case INITIALIZED:
      // if the server is already initialized, we're fine -- continue
      startServiceSync(new CreateResponseHandler());
      break;
    case INITIALIZE_FAILED:
      // if the server already failed, we already know --
      // cascade the error information
      failStart(server.getInitializationError());
      fireLocalServiceStartCompleteEvent();
      break;
    case INITIALIZING:
    case NOT_INITIALIZED:
      // if the server hasn't initialized yet, or is currently
      // initializing, initialize it synchronously
      // and then try to start when the server is ready
      LocalServerStatus serverStatus = server.initialize();
      if (serverStatus == LocalServerStatus.INITIALIZED)
        startServiceSync(new CreateResponseHandler());
      else {
        failStart(server.getInitializationError());
        fireLocalServiceStartCompleteEvent();
      }

      break;
    }
    return getStatus();
  }

  /**
   * Failures are printed and swallowed, so callers cannot tell whether the delete succeeded; the
   * reply is only closed, never read.
   */
  protected void deleteService(String serviceName) {
    JsonParser jsonParser = null;
    try {
      LocalServer server = LocalServer.getInstance();
      URL url = new URL(server.getServerAddress()
          + "/admin/deleteService");
      Map<String, String> params = new HashMap<String, String>();
      params.put("name", serviceName);
      // "f" selects the reply format, here pretty-printed JSON.
      params.put("f", "pjson");
      jsonParser = JsonRequestHandler.execute(url.toString(), params,
          false, null);

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (jsonParser != null)
        try {
          jsonParser.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
  }

  /**
   * The service leaves the registry and reaches STOPPED before listeners run, so they see the
   * final state; passing null clears any earlier error.
   */
  void finishStop(String error) {
    this.error = error;
    LocalServer.getInstance().unregisterService(this);
    setStatus(LocalServiceStatus.STOPPED);
    fireLocalServiceStopCompleteEvent();
  }

  /**
   * Empty hook for subclasses; createService calls it only after a start that left no error.
   */
  protected void completeStart() {
  }

  void createService(CreateServiceInfo info, ServiceCreatedHandler handler) {
    URL url = null;
    JsonParser jsonParser = null;
    try {
      url = new URL(LocalServer.getInstance().getServerAddress()
          + "/admin/createService");
      jsonParser = sendRequest(url, info.getParamsString());

      // Cleared so that the check below reflects only this response, since the handler's failStart
      // sets the error on failure.
      setError(null);
      handler.handleResponse( CreateServiceResponse.fromJson(jsonParser, url.toString()) );

      // For example, a null reply makes the handler set "No response... is server running?", so
      // completeStart and the registration are skipped.
      if (error == null || error.length() == 0) {
        completeStart();
        LocalServer.getInstance().registerService(this);
      }

    } catch (Exception e) {
      e.printStackTrace();
      // An exception anywhere, including inside the handler, marks the start failed with the
      // exception's message.
      failStart(e.getMessage());
    } finally {
      if (jsonParser != null)
        try {
          jsonParser.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

      // In finally, so every create attempt, whether it succeeds, fails or throws, notifies
      // start-complete listeners here.
      fireLocalServiceStartCompleteEvent();
    }
  }

}
