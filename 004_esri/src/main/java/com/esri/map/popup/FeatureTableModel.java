package com.esri.map.popup;

import com.esri.core.geodatabase.GeodatabaseFeature;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.table.TableException;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Provides table model for single feature attribute editor.
 */
class FeatureTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    /**
     * One row per shown attribute, in the attribute map's key order. Column 0 is the key and
     * column 1 is the value.
     */
    private ArrayList<String> rowKeys = new ArrayList<String>();
    private Map<String, Object> attributes;
    private Feature feature;
    private JTable table;

    /**
     * Constructor that accepts the presenting table.
     * @param table JTable used to present the feature in the PopupView
     */
    public FeatureTableModel(JTable table)
    {
    	this.table = table;
    }//end FeatureTableModel(JTable)

    /**
     * Sets the feature used as the basis for the model.
     * @param feature Feature/graphic that the model should be based on.
     * @param popup Popup configuration deciding which fields are shown.
     */
    public void setFeature(Feature feature, PopupInfo popup)
    {
        this.feature = feature;
        rowKeys.clear();
        
        //Only visible fields
        if(this.feature != null)
        {
            for (String key : this.feature.getAttributes().keySet())
            {
            	PopupFieldInfo fi = popup.getFieldInfo(key);
            	
            	if(fi != null)
            	{
                	if(fi.isVisible())
                	{
                        rowKeys.add(key);
                	}//end if
            	}//end if
            	//If there's no field-level popup config for the attribute
            	//try to show it anyway
            	else
            	{
            		// Attributes without a FieldInfo are shown too.
            		rowKeys.add(key);
            	}//end else
            }//end for
            
            attributes = this.feature.getAttributes();
        }//end if
        
        fireTableDataChanged();
    }//end setFeature(Feature, PopupInfo)

    public int getRowCount()
    {
    	int count = 0;
    	
        if (rowKeys != null)
        {
            count = rowKeys.size();
        }//end if
        
        return count;
    }//end getRowCount()

    public int getColumnCount()
    {
        return 2;
    }//end getColumnCount()

    public Object getValueAt(int rowIndex, int columnIndex)
    {
    	Object value = null;
    	
    	// An out-of-range row or column yields null.
    	if (rowIndex >= 0 && rowIndex < rowKeys.size())
        {
            String key = rowKeys.get(rowIndex);
            
            if (columnIndex == 0)
            {
                value = key;
            }//end if
            else if (columnIndex == 1)
            {
                value = attributes.get(key);
            }//end else
        }//end if
    	
        return value;
    }//end getValueAt(int, int)
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        if (rowIndex >= 0 && rowIndex < rowKeys.size() && columnIndex == 1)
        {
            String key = rowKeys.get(rowIndex);
            attributes.put(key, aValue);
        }//end if
    }//end setValueAt(Object, int, int)
    
    /**
     * Only the value column may be edited. The cell editor still decides when editing starts.
     */
    public boolean isCellEditable(int row, int col)
    {
        return col == 1;
    }//end isCellEditable(int, int)

    public Object getAttribute(String attrName)
    {
        return attributes.get(attrName);
    }//end getAttribute(String)

    /**
     * Commits any open edit first, so the editor's value reaches the attributes. Only a Graphic or
     * a GeodatabaseFeature is rebuilt; any other feature type gives null.
     */
    public Feature getFeature() throws TableException
    {
        Feature feature = null;
        
        if (table.isEditing())
        {
            table.getCellEditor().stopCellEditing();
        }//end if
        
        if(this.feature instanceof Graphic)
        {
            Graphic gr = (Graphic) this.feature;
            feature = new Graphic(this.feature.getGeometry(), gr.getSymbol(), attributes);
        }//end if
        else if(this.feature instanceof GeodatabaseFeature)
        {
            feature = new GeodatabaseFeature(attributes, this.feature.getGeometry(), (GeodatabaseFeatureTable)((GeodatabaseFeature)this.feature).getTable());
        }//end if
           
        return feature;
    }//end getFeature()
    
    /**
     * Reloads the attribute values. The row keys stay as they are.
     */
    public void refresh() 
    {
        if(feature != null)
        {
            attributes = feature.getAttributes();
            fireTableDataChanged();
        }//end if
    }//end refresh()
}//end class
