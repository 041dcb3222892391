package com.esri.client.local;

/**
 * Takes the local server's answer to a create-service request.
 */
interface ServiceCreatedHandler {

	void handleResponse(CreateServiceResponse response);
}
