/*
 * Holds one layer's pending edits (added and updated objects of type T plus ids to delete)
 * together with the per-edit results a server reports, and moves them to and from JSON with
 * Jackson. Subclasses supply createNew, writeObject and readObject, which fix how a single T is
 * built and written; this class drives the lists, the batching and the parsing. toJson drains this
 * instance one batch at a time into a new instance, so calling it until adds, updates and
 * deleteIds are empty sends every edit. The static readers build an instance through an
 * IUpdateFactory, or fill a given one, from a request or a response.
 */
package com.esri.core.extensions;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public abstract class AbstractUpdate<T> implements Cloneable {
    
    /**
     * Supplies the concrete subclass for a layer id when a static reader meets an id key; the
     * reader then sets layerId on what it returns.
     */
    public static interface IUpdateFactory {
        public AbstractUpdate<?> createUpdate(int layerId);
    }
    
    /**
     * One entry of addResults, updateResults or deleteResults; fields missing from the JSON keep
     * their Java defaults, so a missing success reads as false and a missing objectId as 0.
     */
    public static class UpdateResult {
        public long objectId;
        public UUID globalId;
        public boolean success;
        public int code;
        public String description;
    }
    
    /**
     * Stays -1 when the protected constructor is used and nothing sets it later.
     */
    private int layerId = -1;
    private List<T> adds;
    private List<T> updates;
    private List<String> deleteIds;
    private List<UpdateResult> addResults;
    private List<UpdateResult> updateResults;
    private List<UpdateResult> deleteResults;
    
    /**
     * These are immutable empty lists, so adding to them throws UnsupportedOperationException;
     * clone and the JSON readers replace lists wholesale and still work here, but mergeResults
     * into such an instance fails once the other update has results.
     */
    protected AbstractUpdate() {
        adds = Collections.emptyList();
        updates = Collections.emptyList();
        deleteIds = Collections.emptyList();
        addResults = Collections.emptyList();
        updateResults = Collections.emptyList();
        deleteResults = Collections.emptyList();
    }
    
    public AbstractUpdate(int layerId) {
        this.layerId = layerId;
        
        adds = new ArrayList<T>();
        updates = new ArrayList<T>();
        deleteIds = new ArrayList<String>();
        addResults = new ArrayList<UpdateResult>();
        updateResults = new ArrayList<UpdateResult>();
        deleteResults = new ArrayList<UpdateResult>();
    }
    
    public int getLayerId() {
        return layerId;
    }
    
    /**
     * The getters hand out the live lists, so changes made through them change this update.
     */
    public List<T> getAdds() {
        return adds;
    }
    
    public List<T> getUpdates() {
        return updates;
    }
    
    public List<String> getDeleteIds() {
        return deleteIds;
    }
    
    public List<UpdateResult> getAddResults() {
        return addResults;
    }
    
    public List<UpdateResult> getUpdateResults() {
        return updateResults;
    }
    
    public List<UpdateResult> getDeleteResults() {
        return deleteResults;
    }
    
    /**
     * Appends the other update's results after this one's and shares the same UpdateResult
     * objects; the other update's edit lists and layerId are not used.
     */
    public void mergeResults(AbstractUpdate<?> update1) {
        addResults.addAll(update1.addResults);
        updateResults.addAll(update1.updateResults);
        deleteResults.addAll(update1.deleteResults);
    }

    /**
     * Builds the copy with createNew instead of Object.clone and gives it new ArrayLists with the
     * same elements, so list changes on either side stay apart while the T and UpdateResult
     * objects stay shared.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AbstractUpdate<T> clone() throws CloneNotSupportedException {
        AbstractUpdate<T> update1 = createNew();
        update1.layerId = layerId;
        
        update1.adds = new ArrayList<T>(adds);
        update1.updates = new ArrayList<T>(updates);
        update1.deleteIds = new ArrayList<String>(deleteIds);
        update1.addResults = new ArrayList<UpdateResult>(addResults);
        update1.updateResults = new ArrayList<UpdateResult>(updateResults);
        update1.deleteResults = new ArrayList<UpdateResult>(deleteResults);
        return update1;
    }

    /**
     * Results count as content too, so an update whose edits have all been sent but which still
     * holds results is not empty.
     */
    public boolean isEmpty() {
        return adds.isEmpty() && updates.isEmpty() && deleteIds.isEmpty()
            && addResults.isEmpty() && updateResults.isEmpty() && deleteResults.isEmpty();
    }
    
    protected abstract AbstractUpdate<T> createNew();
    protected abstract void writeObject(JsonGenerator jsonGenerator, T update) throws IOException;
    protected abstract T readObject(JsonParser jsonParser) throws Exception;
    
    /**
     * Writes one batch of edits; written items are moved from this update into the returned one.
     * Only one kind of edit (adds, then updates, then deletes) is written per call.
     */
    public AbstractUpdate<T> toJson(JsonGenerator jsonGenerator, boolean writeFeatures, int maxEdits, int maxMessageSize) throws Exception {
        // The new update receives exactly the items written in this call, so the caller knows
        // which edits this message carries.
        AbstractUpdate<T> update1 = createNew();
        update1.layerId = layerId;
 
        jsonGenerator.writeStartObject();
        
        jsonGenerator.writeNumberField("id", layerId);
        if (writeFeatures)
            jsonGenerator.writeObjectFieldStart("features");
        
        // Deletes go under deleteIds inside the features object, and under deletes when written at
        // the top level.
        String key1 = writeFeatures ? "deleteIds" : "deletes";
        update1.adds = writeObjectList(jsonGenerator, "adds", adds, false, maxEdits, maxMessageSize);
        // The size is read after adds were drained, so when every add fit into this batch, updates
        // are written in the same call with a fresh count. Example: maxEdits 10, 3 adds and 20
        // updates writes 3 adds and 10 updates; 10 updates remain, so deletes get an empty array.
        if (adds.size() == 0)
            update1.updates = writeObjectList(jsonGenerator, "updates", updates, false, maxEdits, maxMessageSize);
        else writeEmptyArray(jsonGenerator, "updates");
        // Deletes are written only once no adds or updates remain; otherwise an empty array keeps
        // the key present.
        if (adds.size() == 0 && updates.size() == 0)
            update1.deleteIds = writeObjectList(jsonGenerator, key1, deleteIds, true, maxEdits, maxMessageSize);
        else writeEmptyArray(jsonGenerator, key1);

        if (writeFeatures)
            jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
        
        return update1;
    }
    
    /**
     * The list named remaining collects the items written, each one removed from aList as it goes.
     */
    private <U> List<U> writeObjectList(JsonGenerator jsonGenerator, String name, List<U> aList, boolean justStrings, int maxEdits, int maxMessageSize) throws Exception {
        List<U> remaining = new ArrayList<U>();
        jsonGenerator.writeArrayFieldStart(name);
        int count = 0;
        if (aList != null) {
            for (Iterator<U> i = aList.iterator(); i.hasNext();) {
                U object = i.next();
                if (justStrings)
                    jsonGenerator.writeString(object.toString());
                else writeObject(jsonGenerator, (T) object);
                i.remove();
                remaining.add(object);
                // The limit is checked after writing, so each non-empty list writes at least one
                // item even when maxEdits is 0 or less, and the output can pass maxMessageSize by
                // one item. maxEdits counts per list, while the size covers the whole document
                // written so far.
                if (++count >= maxEdits || getSize(jsonGenerator) > maxMessageSize) break;
            }
        }
        jsonGenerator.writeEndArray();
        return remaining;
    }
    
    private void writeEmptyArray(JsonGenerator jsonGenerator, String name) throws IOException {
        jsonGenerator.writeArrayFieldStart(name);
        jsonGenerator.writeEndArray();
    }
    
    /**
     * Only a StringWriter target is measured; any other target gives -1, which is never above a
     * non-negative maxMessageSize, so then only maxEdits limits the batch.
     */
    private int getSize(JsonGenerator jsonGenerator) throws IOException {
        Object o = jsonGenerator.getOutputTarget();
        if (o instanceof StringWriter) {
            StringWriter sw = (StringWriter) o;
            StringBuffer sb = sw.getBuffer();
            // Flushes the characters the generator still buffers, so the size is current.
            jsonGenerator.flush();
            return sb.length();
        }
        return -1;
    }
    
    /**
     * Expects the parser on the array start and readObject to leave it on each element's last
     * token; a value that is not an array still replaces the list with an empty one.
     */
    private void readObjectList(JsonParser jsonParser, boolean isAdd) throws Exception {
        List<T> aList = new ArrayList<T>();
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                T update = readObject(jsonParser);
                aList.add(update);
            }
        }
        
        if (isAdd)
            adds = aList;
        else updates = aList;
    }
    
    /**
     * Expects the parser on an object's start token and returns null otherwise, or when no id key
     * comes. The id key has to come before features, because features are read into the update
     * that id created.
     */
    public static AbstractUpdate<?> fromJson(JsonParser jsonParser, IUpdateFactory factory) throws Exception {
        AbstractUpdate<?> update = null;
        
        JsonToken token = jsonParser.getCurrentToken();
        if (token == JsonToken.START_OBJECT) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String name = jsonParser.getCurrentName();
                jsonParser.nextToken();
                
                if (name.equals("id")) {
                    int id = jsonParser.getValueAsInt();
                    update = factory.createUpdate(id);
                    update.layerId = id;
                } else if (name.equals("features")) {
                    if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                        update.readObjectList(jsonParser, true);
                    } else while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                        String featureName = jsonParser.getCurrentName();
                        jsonParser.nextToken();
                        if (featureName.equals("adds"))
                            update.readObjectList(jsonParser, true);
                        else if (featureName.equals("updates"))
                            update.readObjectList(jsonParser, false);
                        else if (featureName.equals("deleteIds")) {
                            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                                update.deleteIds = new ArrayList<String>();
                                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                                    // getText keeps each id as its JSON text, so numeric and
                                    // string ids both become strings.
                                    String valueAsString = jsonParser.getText();
                                    update.deleteIds.add(valueAsString);
                                }
                            }
                        } else readResults(jsonParser, update, featureName);
                    }
                } else {
                    // Top-level keys other than id and features, including adds, updates and
                    // deletes, are skipped together with their contents.
                    jsonParser.skipChildren();
                }
            }
        }
        
        return update;
    }
    
    /**
     * Reads a response whose result lists sit at the top level beside id; as in fromJson, id has
     * to come first.
     */
    public static AbstractUpdate<?> fromJsonApplyEdits(JsonParser jsonParser, IUpdateFactory factory) throws Exception {
        AbstractUpdate<?> update = null;
        
        JsonToken token = jsonParser.getCurrentToken();
        if (token == JsonToken.START_OBJECT) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String name = jsonParser.getCurrentName();
                jsonParser.nextToken();
                
                if (name.equals("id")) {
                    int id = jsonParser.getValueAsInt();
                    update = factory.createUpdate(id);
                    update.layerId = id;
                } else readResults(jsonParser, update, name);
            }
        }
        
        return update;
    }

    /**
     * Reads the results into the given update; always returns null.
     */
    public static AbstractUpdate<?> fromJsonDeleteFeatures(JsonParser jsonParser, AbstractUpdate<?> update) throws Exception {
        JsonToken token = jsonParser.getCurrentToken();
        if (token == JsonToken.START_OBJECT) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String name = jsonParser.getCurrentName();
                jsonParser.nextToken();
                
                readResults(jsonParser, update, name);
            }
        }
        
        return null;
    }
    
    /**
     * Each named list replaces the update's current one; any other key is skipped, which for an
     * object or array also skips its contents.
     */
    static void readResults(JsonParser jsonParser, AbstractUpdate<?> update, String name) throws IOException {
        if (name.equals("addResults")) 
            update.addResults = readResultList(jsonParser);
        else if (name.equals("updateResults")) 
            update.updateResults = readResultList(jsonParser);
        else if (name.equals("deleteResults")) 
            update.deleteResults = readResultList(jsonParser);
        else jsonParser.skipChildren();
    }
    
    /**
     * Elements that are not objects give null from readUpdateResult and are dropped; a value that
     * is not an array yields an empty list.
     */
    static List<UpdateResult> readResultList(JsonParser jsonParser) throws IOException {
        List<UpdateResult> aList = new ArrayList<UpdateResult>();
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                UpdateResult addResult = readUpdateResult(jsonParser);
                if (addResult != null)
                    aList.add(addResult);
            }
        }
        
        return aList;
    }
    
    private static UpdateResult readUpdateResult(JsonParser jsonParser) throws IOException {
        UpdateResult result = null;
        
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            result = new UpdateResult();
            
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String name = jsonParser.getCurrentName();
                jsonParser.nextToken();
                
                // objectId and success use the parser's value conversions, and a JSON null
                // globalId stays null instead of going through JsonUtil.parseGlobalID.
                if (name.equals("objectId"))
                    result.objectId = jsonParser.getValueAsLong();
                else if (name.equals("globalId"))
                    result.globalId = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : JsonUtil.parseGlobalID(jsonParser.getText());
                else if (name.equals("success"))
                    result.success = jsonParser.getValueAsBoolean();
                else if (name.equals("error") && jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
                    // Only code and description are taken from the error object; an error value
                    // that is not an object is skipped.
                    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                        name = jsonParser.getCurrentName();
                        jsonParser.nextToken();
                        
                        if (name.equals("code"))
                            result.code = jsonParser.getValueAsInt();
                        else if (name.equals("description"))
                            result.description = jsonParser.getText();
                    }
                } else jsonParser.skipChildren();
            }
        }
        
        return result;
    }
}
