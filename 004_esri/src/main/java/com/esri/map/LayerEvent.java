package com.esri.map;

import java.awt.AWTEvent;
import java.util.Map;

public class LayerEvent extends AWTEvent {
	private static final long serialVersionUID = 1L;
	
	private Layer changedLayer;
	private Map<Integer, Layer> changedLayers;
	/**
	 * -1 means the index was never set for this event.
	 */
	private int layerIndex = -1;
	private int newIndex = -1;
	private int oldIndex = -1;
	
	/**
	 * First event ID for the LayerEvent
	 */
	public static final int LAYEREVENT_FIRST = 2000;
	/**
	 * Event ID fired when a layer is added to the arraylist.
	 */
	public static final int LAYEREVENT_LAYERADDED = 2000;
	/**
	 * Event ID fired when multiple layers are added to the arraylist.
	 */
	public static final int LAYEREVENT_MULTIPLELAYERSADDED = 2001;
	/**
	 * Event ID fired when a layer is removed from the arraylist.
	 */
	public static final int LAYEREVENT_LAYERREMOVED = 2002;
	/**
	 * Event ID fired when multiple layers are removed from the arraylist.
	 */
	public static final int LAYEREVENT_MULTIPLELAYERSREMOVED = 2003;
	/**
	 * Event ID fired when a layer is moved in the arraylist.
	 */
	public static final int LAYEREVENT_LAYER_MOVED = 2004;
	/**
	 * Final event ID for the LayerEvent
	 */
	public static final int LAYEREVENT_LAST = 2004;
	
    /**
     * Constructs a object with the specified source and id
     * 
	 * @param source LayerList that originated the event
	 * @param id Event id
     */
    public LayerEvent(LayerList source, int id){
    	// AWTEvent rejects a null source with IllegalArgumentException.
    	super(source, id);
    }

    /**
     * Constructs a object with the specified source and id
     * 
     * @param source LayerList that originated the event
     * @param sourceLayer Layer that is associated with this event
     * @param id Event id
     */
    public LayerEvent(LayerList source, Layer sourceLayer, int id){
    	super(source, id);
    	this.changedLayer = sourceLayer;
    }
    
    /**
     * Constructs a object with the specified source and id
     * 
     * @param source GroupLayerBase that originated the event
     * @param sourceLayer Layer that is associated with this event
     * @param id Event id
     */
    public LayerEvent(GroupLayerBase source, Layer sourceLayer, int id){
    	super(source, id);
    	this.changedLayer = sourceLayer;
    }
    /**
     * Constructs a object with the specified source, id and named map
     * 
     * @param source LayerList that originated the event
     * @param namedMap The named layers associated with this event
     * @param id Event ID
     */
    public LayerEvent(LayerList source, Map<Integer, Layer> namedMap, int id){
    	super(source,id);
    	// The map is stored as passed; later changes by the caller show through getChangedLayers.
    	this.changedLayers = namedMap;
    }
    
    //called when a layer is moved
    public LayerEvent(LayerList source, Layer layer, int oldLayerIndex, int newLayerIndex){
    	// Move events always carry LAYEREVENT_LAYER_MOVED, whatever ids the other constructors
    	// take.
    	super(source,LAYEREVENT_LAYER_MOVED);
    	this.changedLayer = layer;
    	this.setOldIndex(oldLayerIndex);
    	this.setNewIndex(newLayerIndex);
    }
    
  //called when a layer is moved
    public LayerEvent(GroupLayerBase source, Layer layer, int oldLayerIndex, int newLayerIndex){
    	super(source,LAYEREVENT_LAYER_MOVED);
    	this.changedLayer = layer;
    	this.setOldIndex(oldLayerIndex);
    	this.setNewIndex(newLayerIndex);
    }
    
    /**
     * If a specific layer is removed, returns the index of that layer when it was removed.
     * @return The index of the removed layer, or -1 if no layer specified.
     */
	public int getLayerIndex()
	{
		return layerIndex;
	}
	
	/**
	 * Sets the index of a layer that was removed.
	 * @param layerIndex The index of a layer that was removed.
	 */
	void setLayerIndex(int layerIndex)
	{
		// Only package code sets this. The constructors leave it at -1.
		this.layerIndex = layerIndex;
	}
	
	public int getOldIndex(){
		return this.oldIndex;
	}
	
	void setOldIndex(int oldIndex){
		this.oldIndex = oldIndex;
	}

	public int getNewIndex(){
		return this.newIndex;
	}
	
	public void setNewIndex(int newIndex){
		this.newIndex = newIndex;
	}
	
	/**
	 * When a single layer is added or removed from the LayerList, this will 
	 * return the layer that is associated with the event.
	 * @return The Layer associated with this event, or null if no layer is specified.
	 */
	public Layer getChangedLayer(){
		return this.changedLayer;
	}
	
	/**
	 * When A group of layers has been added or removed from the LayerList, this will
	 * return that list. 
	 * @return A Map of all layers that have been added or removed from the LayerList, 
	 * or null if none are specified.
	 */
	public Map<Integer, Layer> getChangedLayers(){
		return this.changedLayers;
	}
}
