package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.internal.util.JsonUtil;

import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Contains all the parameters for a device_message command. With a
 * device_message a short url, text and data can be sent to the device.
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class DeviceMessageParameters extends GeotriggerParametersBase {

	/**
	 * This is a boxed Boolean, so leaving it unset omits "dryRun" instead of sending false. The
	 * same holds for the other fields: any null field is left out.
	 */
	private Boolean dryRun;
	private String text;
	private String sound;
	private String icon;
	private String url;
	private JsonNode data;

	/**
	 * Constructs a new Device Message parameter object. This will set the text
	 * of the message sent to the device.
	 * 
	 * @param text
	 *            the required text to be set.
	 */
	@JsonCreator
	public DeviceMessageParameters(@JsonProperty("text") final String text) {
		// Only this constructor is the JSON creator. The url starts as null and is filled from
		// "url" afterwards if that key is present.
		this(text, null);
	}

	/**
	 * Constructs a new Device Message parameter object. This will set the text
	 * of the message sent to the device and a url which can be opened on the
	 * device.
	 * 
	 * @param text
	 *            the required text to be set
	 * @param url
	 *            the url which can be opened on the device
	 */
	public DeviceMessageParameters(final String text, final String url) {
		// The values go through the setters. A null url is allowed and is simply left out of the
		// JSON.
		setText(text);
		setUrl(url);
	}

	/**
	 * Creates a new Device Message parameters object. The parameters a text
	 * message, url and information which should be attached to the device.
	 * 
	 * @param text
	 *            the text to be displayed on the device
	 * @param url
	 *            the url which can be opened on the device
	 * @param data
	 *            the data to be attached to the device request
	 * @throws Exception
	 *             if the string data passed in cannot be converted to a
	 *             JsonNode object
	 */
	public DeviceMessageParameters(final String text, final String url, final String data)
			throws Exception {
		// The data is parsed after text and url are set. If parsing throws, construction fails and
		// no object is returned.
		this(text, url);
		setData(data);
	}

	/**
	 * Gets the dry run option of the request.
	 * 
	 * @return if dryrun is enabled
	 */
	public Boolean getDryRun() {
		return dryRun;
	}

	/**
	 * Set the dry run option of the request.
	 * 
	 * @param dryRun
	 *            the dry run option
	 */
	public void setDryRun(final Boolean dryRun) {
		this.dryRun = dryRun;
	}

	/**
	 * Gets the text message which will be sent to the device.
	 * 
	 * @return The text message that is to be sent to the device
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text message for the device.
	 * 
	 * @param text
	 *            Short description of what to display to a user
	 */
	public void setText(final String text) {
		this.text = text;
	}

	/**
	 * Gets the sound text to be sent to the device
	 * 
	 * @return gets the name of the sound to be sent from the server to the
	 *         device
	 */
	public String getSound() {
		return sound;
	}

	/**
	 * Sets the sound resource name to be returned with the request.
	 * 
	 * @param sound
	 *            The name of the sound resource present on the device
	 */
	public void setSound(final String sound) {
		this.sound = sound;
	}

	/**
	 * Gets the icon to be attached to a device message.
	 * 
	 * @return the icon to be included with the request
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * Sets the icon to be attached to a device message.
	 * 
	 * @param icon
	 *            the name of the icon resource
	 */
	public void setIcon(final String icon) {
		this.icon = icon;
	}

	/**
	 * Get the url to be attached to the device message.
	 * 
	 * @return The url that is set to be sent to the server.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set the url to be sent to the server.
	 * 
	 * @param url
	 *            the url that can be opened on the device.
	 */
	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * Gets the data that has been set to be sent to the server.
	 * 
	 * @return the data attached to the message
	 */
	public JsonNode getData() {
		return data;
	}

	/**
	 * Sets the data string which will be sent to the server.
	 * 
	 * @param data
	 *            the JSON string that will be converted to a JsonNode
	 *            object
	 * @throws Exception
	 *             if a mapping or in JSON parsing error occurs.
	 */
	public void setData(final String data) throws Exception {
		// Parse errors propagate to the caller. Because the assignment comes last, the previous
		// data stays in place when a call throws.
		this.data = JsonUtil.parseUnknownObject(JsonUtil.createParser(data));
	}

	/**
	 * Sets the JsonNode object data attribute of the request.
	 * 
	 * @param data
	 *            the data to be set
	 * @throws Exception
	 *             if there is an issue mapping the JsonNode
	 */
	@JsonProperty("data")
	public void setData(final JsonNode data) throws Exception {
		this.data = data;
	}

	/**
	 * Sets the data of a request from key value pairs. A null map leaves the
	 * data unchanged.
	 * 
	 * @param data
	 *            the map of the attributes to be set
	 * @throws Exception
	 *             if there is an error mapping the key value pairs.
	 */
	public void setData(final Map data) throws Exception {
		// A null map is ignored and does not clear the data. To clear it, call setData((JsonNode)
		// null). A bare null does not compile because three overloads match it.
		if (data != null) {
			// The map is first written to a JSON string with a new ObjectMapper, then goes through
			// the same createParser and parseUnknownObject calls as the String overload.
			this.data = JsonUtil.parseUnknownObject(JsonUtil.createParser(new ObjectMapper().writeValueAsString(data)));
		}
	}
	
	/**
	 * Generates an object based from a JSON string object
	 * representing loaded object properties.
	 * 
	 * @param json a string of JSON used to inflate the object
	 * @return a parameters object of this type
	 * @throws Exception
	 *             if the string cannot be mapped to an object
	 */
	public static DeviceMessageParameters fromJson(final String json) throws Exception {
		// Only "text" is passed to the creator. The other keys are applied through setters and
		// fields after construction.
		return new ObjectMapper().readValue(json, DeviceMessageParameters.class);
	}
}
