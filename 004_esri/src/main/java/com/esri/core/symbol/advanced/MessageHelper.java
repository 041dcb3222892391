package com.esri.core.symbol.advanced;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType;

import java.util.List;
import java.util.Map;

/**
 * 
 * Helper class to create common messages for use with the message processor.
 * These messages are designed to work with {@link MessageProcessor} using the
 * following data type(s): App6B, Mil2525C.
 * 
 */
public class MessageHelper {
	/* Hidden constructor */
	private MessageHelper() {
	}

	/**
	 * _id property name for messages.
	 */
	public static final String MESSAGE_ID_PROPERTY_NAME = "_id";

	/**
	 * _wkid property name for messages.
	 */
	public static final String MESSAGE_WKID_PROPERTY_NAME = "_wkid";

	/**
	 * _wkt property name for messages.
	 */
	public static final String MESSAGE_WKT_PROPERTY_NAME = "_wkt";

	/**
	 * _action property name for messages.
	 */
	public static final String MESSAGE_ACTION_PROPERTY_NAME = "_action";

	/**
	 * _type property name for messages.
	 */
	public static final String MESSAGE_2525C_TYPE_PROPERTY_NAME = "_type";

	/**
	 * _control_points property name for messages.
	 */
	public static final String MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME = "_control_points";

	/**
	 * Base internal message creation method.
	 * 
	 * @param ID
	 *            - ID of the message
	 * @param messageType
	 *            - type of the message
	 * @return a basic message
	 */
	private static Message createBaseMessage(String ID, String messageType) {
		// Every builder starts here, so each message carries its ID and the _type property before
		// an action is added.
		Message msg = new Message();
		msg.setID(ID);
		msg.setProperty(MESSAGE_2525C_TYPE_PROPERTY_NAME, messageType);
		return msg;
	}

	/**
	 * Creates a select message.
	 * 
	 * @param type
	 *            - DictionaryType of the message
	 * @param ID
	 *            - ID to be selected or unselected
	 * @param messageType
	 *            - messageType of the message
	 * @param highlight
	 *            - whether we are highlighting or removing the highlight
	 * @return select message
	 */
	public static Message createSelectMessage(DictionaryType type, String ID,
			String messageType, boolean highlight) {

		Message retVal = null;
		// A null type throws NullPointerException here. Any type without a case gets a null
		// message, so callers must check the result.
		switch (type) {
		case App6B:
		case Mil2525C:
			retVal = buildSelectMessage(ID, messageType, highlight);
			break;
		default:
			// Do nothing, no processor would process this message
			break;
		}
		return retVal;
	}

	/**
	 * Internal build select message.
	 * 
	 * @param ID
	 *            - ID to be selected or unselected
	 * @param messageType
	 *            - type of the message
	 * @param highlight
	 *            - whether we are highlighting or removing the highlight
	 * @return select message
	 */
	private static Message buildSelectMessage(String ID, String messageType,
			boolean highlight) {
		Message msg = createBaseMessage(ID, messageType);

		// The action value is "select" when highlighting and "un-select" when removing the
		// highlight.
		if (highlight) {
			msg.setProperty(MESSAGE_ACTION_PROPERTY_NAME, "select");
		} else {
			msg.setProperty(MESSAGE_ACTION_PROPERTY_NAME, "un-select");
		}
		return msg;
	}

	/**
	 * Create remove message.
	 * 
	 * @param type
	 *            - DictionaryType of the message
	 * @param ID
	 *            - ID to be removed
	 * @param messageType
	 *            - type of the message
	 * @return remove message
	 */
	public static Message createRemoveMessage(DictionaryType type, String ID,
			String messageType) {
		Message retVal = null;
		switch (type) {
		case App6B:
		case Mil2525C:
			retVal = buildRemoveMessage(ID, messageType);
			break;
		default:
			// Do nothing, no processor would process this message
			break;
		}
		return retVal;
	}

	/**
	 * Internal build remove message.
	 * 
	 * @param ID
	 *            - ID to be removed
	 * @param messageType
	 *            - type of the message
	 * @return remove message
	 */
	private static Message buildRemoveMessage(String ID, String messageType) {
		Message msg = createBaseMessage(ID, messageType);
		msg.setProperty(MESSAGE_ACTION_PROPERTY_NAME, "remove");
		return msg;
	}

	/**
	 * Creates an update message given the control points.
	 * 
	 * @param type
	 *            - DictionaryType of the message
	 * @param ID
	 *            - ID to be updated
	 * @param messageType
	 *            - message type to be updated
	 * @param controlPoints
	 *            - list of control points
	 * @return update message
	 */
	public static Message createUpdateMessage(DictionaryType type, String ID,
			String messageType, List<Point> controlPoints) {
		Message retVal = null;
		switch (type) {
		case App6B:
		case Mil2525C:
			retVal = buildUpdateMessage(ID, messageType, controlPoints);
			break;
		default:
			// Do nothing, no processor would process this message
			break;
		}
		return retVal;
	}

	/**
	 * Internal build the update message.
	 * 
	 * @param ID
	 *            - ID to be updated
	 * @param messageType
	 *            - type of the message
	 * @param controlPoints
	 *            - list of control points
	 * @return update message
	 */
	private static Message buildUpdateMessage(String ID, String messageType,
			List<Point> controlPoints) {
		Message msg = createBaseMessage(ID, messageType);
		msg.setProperty(MESSAGE_ACTION_PROPERTY_NAME, "update");
		StringBuilder point = new StringBuilder();

		// Points are encoded as "x,y" pairs joined by ";", with no separator after the last one.
		// For example (1.0, 2.0) and (3.0, 4.0) give "1.0,2.0;3.0,4.0". An empty list gives an
		// empty string, and a null list throws NullPointerException.
		int curIdx = 0;
		for (Point p : controlPoints) {
			// Add x and y parameters
			point.append(p.getX());
			point.append(",");
			point.append(p.getY());
			if (curIdx < controlPoints.size() - 1)
				point.append(";");
			curIdx++;
		}
		msg.setProperty(MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME,
				point.toString());
		return msg;
	}

	/**
	 * Create an update message with optional attributes. The message will not
	 * include a WKID.
	 * 
	 * @param type
	 *            - DictionaryType of the message
	 * @param ID
	 *            - ID to be updated
	 * @param messageType
	 *            - messageType to be updated
	 * @param controlPoints
	 *            - list of control points
	 * @param attributes
	 *            - optional list of property attributes
	 * @return update message
	 */
	public static Message createUpdateMessage(DictionaryType type, String ID,
			String messageType, List<Point> controlPoints,
			Map<String, Object> attributes) {
		// Unlike the three-argument overload, the caller's attributes are merged into the message.
		Message retVal = null;
		switch (type) {
		case App6B:
		case Mil2525C:
			retVal = buildUpdateMessageWithAttributes(ID, messageType,
					controlPoints, attributes);
			;
			break;
		default:
			// Do nothing, no processor would process this message
			break;
		}
		return retVal;
	}

	/**
	 * Internal method to create the message with attributes.
	 * 
	 * @param ID
	 *            - ID to be updated
	 * @param messageType
	 *            - messageType to be updated
	 * @param controlPoints
	 *            - list of control points
	 * @param attributes
	 *            - optional list of property attributes
	 * @return update message
	 */
	private static Message buildUpdateMessageWithAttributes(String ID,
			String messageType, List<Point> controlPoints,
			Map<String, Object> attributes) {
		// The attributes are added only after the ID, _type, _action and _control_points have been
		// set.
		Message msg = buildUpdateMessage(ID, messageType, controlPoints);
		msg.addProperties(attributes);
		return msg;
	}

	/**
	 * Create an update message with optional attributes. The message will
	 * include a WKID for the spatial reference of the geometry.
	 * 
	 * @param type
	 *            - DictionaryType of the message
	 * @param ID
	 *            - ID to be updated
	 * @param messageType
	 *            - messageType to be updated
	 * @param controlPoints
	 *            - list of control points
	 * @param attributes
	 *            - optional list of property attributes
	 * @param WKID
	 *            - spatial reference WKID for the provided geometry
	 * @return update message
	 */

	public static Message createUpdateMessage(DictionaryType type, String ID,
			String messageType, List<Point> controlPoints,
			Map<String, Object> attributes, int WKID) {

		// Same as the attributes overload, plus an integer _wkid property.
		Message retVal = null;
		switch (type) {
		case App6B:
		case Mil2525C:
			retVal = buildUpdateMessageWithWkid(ID, messageType, controlPoints,
					attributes, WKID);
			break;
		default:
			// Do nothing, no processor would process this message
			break;
		}
		return retVal;
	}

	/**
	 * Internal method to create the message with WKID.
	 * 
	 * @param ID
	 *            - ID to be updated
	 * @param messageType
	 *            - messageType to be updated
	 * @param controlPoints
	 *            - list of control points
	 * @param attributes
	 *            - optional list of property attributes
	 * @param WKID
	 *            - spatial reference WKID for the provided geometry
	 * @return update message
	 */
	private static Message buildUpdateMessageWithWkid(String ID,
			String messageType, List<Point> controlPoints,
			Map<String, Object> attributes, int WKID) {
		Message msg = buildUpdateMessageWithAttributes(ID, messageType,
				controlPoints, attributes);
		// The WKID is set last, after the attributes, and is stored as a boxed Integer.
		msg.setProperty(MESSAGE_WKID_PROPERTY_NAME, new Integer(WKID));
		return msg;
	}

	/**
	 * Create an update message with optional attributes. The message will
	 * include a WKT for the spatial reference of the geometry.
	 * 
	 * @param type
	 *            - DictionaryType of the message
	 * @param ID
	 *            - ID to be updated
	 * @param messageType
	 *            - messageType to be updated
	 * @param controlPoints
	 *            - list of control points
	 * @param attributes
	 *            - optional list of property attributes
	 * @param WKT
	 *            - well known text (WKT) for spatial reference for the provided
	 *            geometry
	 * @return update message
	 */
	public static Message createUpdateMessage(DictionaryType type, String ID,
			String messageType, List<Point> controlPoints,
			Map<String, Object> attributes, String WKT) {
		// Same as the attributes overload, plus a string _wkt property. These helpers never put
		// both _wkid and _wkt on one message.
		Message retVal = null;
		switch (type) {
		case App6B:
		case Mil2525C:
			retVal = buildUpdateMessageWithWkt(ID, messageType, controlPoints,
					attributes, WKT);
			break;
		default:
			// Do nothing, no processor would process this message
			break;
		}
		return retVal;
	}

	/**
	 * Builds an update message with attributes, then sets the WKT string as the _wkt property.
	 */
	private static Message buildUpdateMessageWithWkt(String ID,
			String messageType, List<Point> controlPoints,
			Map<String, Object> attributes, String WKT) {
		Message msg = buildUpdateMessageWithAttributes(ID, messageType,
				controlPoints, attributes);
		msg.setProperty(MESSAGE_WKT_PROPERTY_NAME, WKT);
		return msg;
	}
}
