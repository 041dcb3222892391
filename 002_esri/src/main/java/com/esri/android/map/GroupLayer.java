package com.esri.android.map;

import java.util.ArrayList;
import java.util.List;

import com.esri.android.map.event.OnStatusChangedListener;

/** A layer made of other layers, drawn in the order they were added. */
public class GroupLayer extends Layer {

  private final List<Layer> layers = new ArrayList<Layer>();

  public GroupLayer() {
    super(true);
  }

  @Override
  protected long create() {
    return nativeCreateLayer();
  }

  @Override
  protected void initLayer() {
    changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
  }

  public void addLayer(Layer layer) {
    layers.add(layer);
    layer.parent = this;
    nativeAddLayer(nativeHandle, layer.getID());
  }

  public Layer[] getLayers() {
    return layers.toArray(new Layer[layers.size()]);
  }

  /** The layer of this id in the group or in a group inside it, or null. */
  public Layer getLayerByID(long id) {
    for (Layer layer : layers) {
      if (layer.getID() == id) {
        return layer;
      }
      if (layer instanceof GroupLayer) {
        Layer found = ((GroupLayer) layer).getLayerByID(id);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  native long nativeCreateLayer();

  native void nativeAddLayer(long handle, long layer);
}
