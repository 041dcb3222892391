/*
 * The public operations mostly pass a parameters object to call, which turns it into the request
 * body and reports any exception to the listener. post does the HTTP exchange and decides between
 * success, one token renewal and an error. Each method blocks until the reply is read, and results
 * reach the listener rather than a return value. The credentials object is shared and changed in
 * place, so a renewed token is seen by later calls and by anything else holding the same object.
 */
package com.esri.core.internal.tasks.ags.geotrigger;

import com.esri.core.internal.io.handler.DeviceCredentials;
import com.esri.core.internal.io.handler.HttpHandler;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.tasks.ags.geotrigger.GeotriggerListener;
import com.esri.core.tasks.ags.geotrigger.params.CreateTriggerParameters;
import com.esri.core.tasks.ags.geotrigger.params.DeleteTriggerParameters;
import com.esri.core.tasks.ags.geotrigger.params.DeviceListParameters;
import com.esri.core.tasks.ags.geotrigger.params.DeviceMessageParameters;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParametersBase;
import com.esri.core.tasks.ags.geotrigger.params.LastLocationParameters;
import com.esri.core.tasks.ags.geotrigger.params.RemoveTagParameters;
import com.esri.core.tasks.ags.geotrigger.params.RunTriggerParameters;
import com.esri.core.tasks.ags.geotrigger.params.TagListParameters;
import com.esri.core.tasks.ags.geotrigger.params.TriggerHistoryParameters;
import com.esri.core.tasks.ags.geotrigger.params.TriggerListParameters;
import com.esri.core.tasks.ags.geotrigger.params.UpdateDeviceParameters;
import com.esri.core.tasks.ags.geotrigger.params.UpdateLocationParameters;
import com.esri.core.tasks.ags.geotrigger.params.UpdateTriggerParameters;
import com.esri.core.tasks.oauth.RefreshTokenTaskParameters;

import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The trigger service's REST calls, each on the calling thread: the parameters go as JSON to
 * {@code <service URL>/<operation>} with the device's access token, and the listener gets the
 * reply's text, or the service's error as an {@link EsriServiceException}. An expired token (498)
 * is renewed once through the token service with the device's refresh token, and the call made
 * again. The service URL is the system property {@code esri.geotrigger.url}.
 */
public class GeotriggerApiTask {

	/**
	 * Held by reference; post stores a renewed access token into it.
	 */
	private final DeviceCredentials credentials;
	/**
	 * Read once per instance, when the task is constructed.
	 */
	private final String serviceUrl = System.getProperty("esri.geotrigger.url");

	public GeotriggerApiTask(DeviceCredentials credentials) {
		this.credentials = credentials;
	}

	public void createTrigger(CreateTriggerParameters params, GeotriggerListener<String> listener) {
		call("trigger/create", params, listener);
	}

	public void updateTrigger(UpdateTriggerParameters params, GeotriggerListener<String> listener) {
		call("trigger/update", params, listener);
	}

	public void deleteTrigger(DeleteTriggerParameters params, GeotriggerListener<String> listener) {
		call("trigger/delete", params, listener);
	}

	public void deleteTriggersByIdsAndTags(String[] triggerIds, String[] tags, GeotriggerListener<String> listener) {
		// DeleteTriggerParameters is built before call's try block, so an exception from its
		// constructor reaches the caller rather than the listener.
		deleteTrigger(new DeleteTriggerParameters(triggerIds, tags), listener);
	}

	public void getTriggerList(TriggerListParameters params, GeotriggerListener<String> listener) {
		call("trigger/list", params, listener);
	}

	public void getTriggerHistory(TriggerHistoryParameters params, GeotriggerListener<String> listener) {
		call("trigger/history", params, listener);
	}

	public void runTrigger(RunTriggerParameters params, GeotriggerListener<String> listener) {
		call("trigger/run", params, listener);
	}

	public void getDeviceList(DeviceListParameters params, GeotriggerListener<String> listener) {
		call("device/list", params, listener);
	}

	public void updateDevice(UpdateDeviceParameters params, GeotriggerListener<String> listener) {
		call("device/update", params, listener);
	}

	/** Gives the service the device's push registration id, to which it sends device messages. */
	public void updatePushToken(String pushToken, GeotriggerListener<String> listener) {
		try {
			// Here the body is built in place rather than from a parameters class: it is a JSON
			// object with the single field gcmRegistrationId, for example
			// {"gcmRegistrationId":"abc"}.
			post("device/update", new ObjectMapper().writeValueAsString(
					Collections.singletonMap("gcmRegistrationId", pushToken)), listener, true);
		} catch (Exception e) {
			listener.onError(e);
		}
	}

	public void sendDeviceMessage(DeviceMessageParameters params, GeotriggerListener<String> listener) {
		call("device/message", params, listener);
	}

	public void updateLocation(UpdateLocationParameters params, GeotriggerListener<String> listener) {
		call("location/update", params, listener);
	}

	public void getLastLocation(LastLocationParameters params, GeotriggerListener<String> listener) {
		call("location/last", params, listener);
	}

	public void getTagList(TagListParameters params, GeotriggerListener<String> listener) {
		call("tag/list", params, listener);
	}

	public void removeTags(String[] tags, GeotriggerListener<String> listener) {
		// RemoveTagParameters is likewise built before call runs, outside its exception handling.
		call("tag/delete", new RemoveTagParameters(tags), listener);
	}

	/**
	 * All the parameter-based operations go through here. The parameters' JSON becomes the body,
	 * one renewal is allowed, and any exception from serializing, sending or parsing goes to
	 * listener.onError.
	 */
	private void call(String operation, GeotriggerParametersBase params,
			GeotriggerListener<String> listener) {
		try {
			post(operation, params.toJson(), listener, true);
		} catch (Exception e) {
			listener.onError(e);
		}
	}

	/**
	 * renew is true on the first attempt and false on the retry, so the recursion goes at most one
	 * level deep.
	 */
	private void post(String operation, String body, GeotriggerListener<String> listener, boolean renew)
			throws Exception {
		HttpPost request = new HttpPost(serviceUrl + "/" + operation);
		// The token is read at each attempt, so the retry carries the renewed one.
		request.setHeader("Authorization", "Bearer " + credentials.getToken());
		request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		HttpResponse response = HttpHandler.execute(request);
		// The whole reply is read as UTF-8 text. The HTTP status is not checked; only the JSON
		// body decides between success and error.
		String reply = EntityUtils.toString(response.getEntity(), "UTF-8");
		// Success means the top-level JSON has no error field. A reply that is not valid JSON
		// throws here and reaches the listener through the caller's catch.
		if (!new ObjectMapper().readTree(reply).has("error")) {
			listener.onSuccess(reply);
			return;
		}
		EsriServiceException error = EsriServiceException.fromGeotriggerJson(reply);
		// For example, an error code of 498 on the first attempt leads to one token request and
		// one repeat of the same operation and body. Any other code, or 498 again on the repeat,
		// goes to onError.
		if (error.getCode() == 498 && renew) {
			// The refresh request uses the device's client secret, client id and refresh token at
			// its token service URL. Its result replaces the stored access token before the retry
			// reads it.
			credentials.setToken(new GetTokenTask(new RefreshTokenTaskParameters(credentials.getClientSecret(),
					credentials.getClientId(), credentials.getRefreshToken()), credentials.getTokenServiceUrl(), null)
					.execute());
			post(operation, body, listener, false);
		} else {
			listener.onError(error);
		}
	}
}
