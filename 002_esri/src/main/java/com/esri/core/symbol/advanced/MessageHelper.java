package com.esri.core.symbol.advanced;

import com.esri.core.geometry.Point;

import java.util.List;
import java.util.Map;

/**
 *<p> This class provides helper methods that create commonly used messages to process.
 * */

public class MessageHelper {

    /**
     * Message compares keys case-insensitively, so this key and Message's "_id" key address the
     * same entry.
     */
    public static final String MESSAGE_ID_PROPERTY_NAME = "_ID";

    /**
     * Value is stored as an Integer by the WKID overload of create2525CUpdateMessage.
     */
    public static final String MESSAGE_WKID_PROPERTY_NAME = "_WKID";

    public static final String MESSAGE_WKT_PROPERTY_NAME = "_WKT";

    public static final String MESSAGE_ACTION_PROPERTY_NAME = "_Action";

    public static final String MESSAGE_ACTION_VALUE_UPDATE = "update";

    public static final String MESSAGE_ACTION_VALUE_REMOVE = "remove";

    /**
     * The highlight actions use the values "select" and "un-select", which are the action names
     * MessageProcessor.processMessage documents.
     */
    public static final String MESSAGE_ACTION_VALUE_HIGHLIGHT = "select";

    public static final String MESSAGE_ACTION_VALUE_UNHIGHLIGHT = "un-select";

    public static final String MESSAGE_TYPE_PROPERTY_NAME = "_Type";

    public static final String MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME = "_Control_Points";

    /**
     * Sets the ID and adds _Type only when type is non-null. No _Action is set here.
     */
    private static Message createMessageWithType(String id, String type) {

        Message result = new Message();
        result.setID(id);

        if (type != null) {
            result.setProperty(MESSAGE_TYPE_PROPERTY_NAME, type);
        }

        return result;
    }

    /**
     * Creates a message to highlight or un-highlight an object.
     *
     * @param ID the message ID.
     * @param type the type of the message.
     * @param isHighlighted a Boolean value that indicates whether to highlight the
     * object (true) or to un-highlight the object (false).
     * @return the Message object.
     */
    public static Message create2525CHighlightMessage(String ID, String type,
                                               boolean isHighlighted) {

        Message result = createMessageWithType(ID, type);

        if (isHighlighted) {
            result.setProperty(MESSAGE_ACTION_PROPERTY_NAME, MESSAGE_ACTION_VALUE_HIGHLIGHT);
        } else {
            result.setProperty(MESSAGE_ACTION_PROPERTY_NAME, MESSAGE_ACTION_VALUE_UNHIGHLIGHT);
        }

        return result;
    }

    /**
     * Creates a Message object to remove the object that matches the type.
     *
     * @param ID the message ID.
     * @param type the type of the message.
     * @return the Message object.
     */
    public static Message create2525CRemoveMessage(String ID, String type) {

        Message result = createMessageWithType(ID, type);

        result.setProperty(MESSAGE_ACTION_PROPERTY_NAME, MESSAGE_ACTION_VALUE_REMOVE);

        return result;
    }

    /**
     * Creates a Message object to update object attributes.
     *
     * @param ID the message ID.
     * @param type the type of the message.
     * @param controlPoints a List of points that define the position of the
     * message in a map.
     * @param updateProperties object property values.
     * @return the Message object.
     */
    public static Message create2525CUpdateMessage(String ID, String type,
                                            List<Point> controlPoints, Map<String, Object> updateProperties) {

        Message result = createMessageWithType(ID, type);

        result.setProperty(MESSAGE_ACTION_PROPERTY_NAME, MESSAGE_ACTION_VALUE_UPDATE);

        // Builds "x,y;x,y;...". For example, points (1,2) and (3,4) give "1.0,2.0;3.0,4.0". An
        // empty list gives "", and a null list throws NullPointerException.
        StringBuilder controlPointsBuilder = new StringBuilder();

        int i = 0;
        for (Point point : controlPoints) {
            controlPointsBuilder.append(point.getX());
            controlPointsBuilder.append(",");
            controlPointsBuilder.append(point.getY());

            // The ";" separator goes only between points, never after the last one.
            if (i < controlPoints.size() - 1) {
                controlPointsBuilder.append(";");
            }
            i++;
        }
        result.setProperty(MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME,
            controlPointsBuilder.toString());

        // Update properties
        result.addProperties(updateProperties);

        return result;
    }

    /**
     * Creates a Message object to update a specific object attribute.
     *
     * @param ID the message ID.
     * @param propertyName the message property name.
     * @param propertyValue the message property value.
     * @return the Message object.
     */
    public static Message create2525CUpdateMessage(String ID, String propertyName,
                                            Object propertyValue) {

        // No _Type and no _Action are set. Only the ID and the single given property are present.
        Message result = createMessageWithType(ID, null);

        result.setProperty(propertyName, propertyValue);

        return result;
    }

    /**
     * Creates a Message object to update object attributes.
     *
     * @param ID the message ID.
     * @param updateProperties the message property values.
     * @return the Message object.
     */
    public static Message create2525CUpdateMessage(String ID, Map<String, Object> updateProperties) {

        // No _Type and no _Action are set. Only the ID and updateProperties are present.
        Message result = createMessageWithType(ID, null);

        // Update properties
        result.addProperties(updateProperties);

        return result;
    }

    /**
     * Creates a Message object to update an object with spatial reference WKID.
     *
     * @param ID the message ID.
     * @param type the type of the message.
     * @param controlPoints a List of points that define the position of the message.
     * @param updateProperties the message property values.
     * @param WKID the spatial reference ID for the controlPoints list.
     * @return the Message object.
     */
    public static Message create2525CUpdateMessage(String ID, String type,
                                            List<Point> controlPoints, Map<String, Object> updateProperties,
                                            int WKID) {

        // Builds the full update message first, then adds the spatial reference, so this value
        // overrides any _WKID given in updateProperties.
        Message result = create2525CUpdateMessage(ID, type, controlPoints, updateProperties);

        result.setProperty(MESSAGE_WKID_PROPERTY_NAME, Integer.valueOf(WKID));

        return result;
    }

    /**
     * Creates a Message object to update an object with spatial reference WKT.
     *
     * @param ID the message ID.
     * @param type the type of the message.
     * @param controlPoints the points defining the message.
     * @param updateProperties the message property values.
     * @param WKT the spatial reference WKT value.
     * @return the Message object.
     */
    public static Message create2525CUpdateMessage(String ID, String type,
                                            List<Point> controlPoints, Map<String, Object> updateProperties,
                                            String WKT) {

        Message result = create2525CUpdateMessage(ID, type, controlPoints, updateProperties);

        result.setProperty(MESSAGE_WKT_PROPERTY_NAME, WKT);

        return result;
    }

}
