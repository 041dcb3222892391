/*
 * Holds a message as one map of named values whose names match without regard to case, with the
 * identifier kept under a reserved key in the same map. A message is filled either through the
 * setters or from a flat JSON object, and getProperties exposes the map read-only.
 */
package com.esri.core.symbol.advanced;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines the Message class that contains values to render a message.
 */
public class Message {

    /**
     * Orders keys by their lower-cased form, so "Name" and "NAME" are the same key. A null name
     * reaches toLowerCase and throws NullPointerException.
     */
    private class CaseInsensitiveComparator implements Comparator {

        public int compareIgnoreCase(String lhsStringValue, String rhsStringValue) {
            return lhsStringValue.toLowerCase().compareTo(rhsStringValue.toLowerCase());
        }

        @Override
        public int compare(Object object1, Object object2) {
            String varName1 = (String) object1;
            String varName2 = (String) object2;

            return compareIgnoreCase(varName1, varName2);
        }
    }

    private static final String ID_KEY = "_id";

    /**
     * Because of the comparator, the "_ID" name used by MessageHelper and ID_KEY select the same
     * entry. The TreeMap keeps the spelling of the first key inserted and replaces only the value.
     */
    private Map<String, Object> properties = new TreeMap<String, Object>(new CaseInsensitiveComparator());

    /**
     * Creates an empty message.
     */
    public Message() {
    }

    /*
    * Creates a message parsed from JSON.
    */
    /**
     * @hide
     */
    public Message(JsonParser parser) {

        // On any exception the stack trace is printed, and the message keeps whatever fields were
        // read before the failure.
        try {
            if (JsonUtil.startsObject(parser)) {

                // parse the content
                while (parser.nextToken() != JsonToken.END_OBJECT) {

                    String name = parser.getCurrentName();
                    // Moves from the field name to its value, so getText returns the value and not
                    // the name.
                    parser.nextToken();

                    if (ID_KEY.equalsIgnoreCase(name)) {
                        setID(parser.getText());
                    } else {
                        setProperty(name, parser.getText());
                    }
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * Internal use only
    */
    /**
     * @hide
     */
    public Message(Message other) {
        properties.putAll(other.properties);
    }

    public String getID() {
        String id = null;
        Object value = properties.get(ID_KEY);
        if (value != null) {
            id = value.toString();
        }
        return id;
    }

    public void setID(String id) {
        properties.put(ID_KEY, id);
    }

    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public void setProperties(Map<String, Object> properties) {
        // Clearing first replaces the whole content. Names that differ only by case collapse:
        // {"Name":1,"name":2}, iterated in that order, leaves one entry under "Name" with value 2.
        this.properties.clear();
        this.properties.putAll(properties);
    }

    public void addProperties(Map<String, Object> properties) {
        this.properties.putAll(properties);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
    @Override
    public String toString() {
        return "Message [mID=" + properties.get(ID_KEY) + ", mProperties=" + properties
            + "]";
    }

}
