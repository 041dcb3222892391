package com.esri.map.popup;

import com.esri.map.ArcGISPopupInfo;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor that delegates component creation and the decision
 * to start editing to a FieldEditorSupport instance.
 */
class FieldCellEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private FieldEditorSupport delegate;
	
    /**
     * The support reads the popup and readOnly settings, and calls back into this editor to stop
     * or cancel editing.
     */
    public FieldCellEditor(ArcGISPopupInfo popup, boolean readOnly) {
        delegate = new FieldEditorSupport();
        delegate.configure(popup, readOnly);
        delegate.setCellEditor(this);
    }
      
    public Object getCellEditorValue()
    {
    	return delegate.getValue();
    }//end getCellEditorValue()

    //Implements the CellEditor API method.
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row, int column)
    {
       // The editing path always passes true as isEditable.
       return delegate.getEditorComponent(table, value, isSelected, true, row);
    }//end getTableCellEditorComponent(JTable, Object, boolean, int, int)
    
    /**
     * If we are inspecting a hyperlink, starts editing on mouse down.
     * Otherwise accept the default start editing behavior.
     */
	@Override
	public boolean isCellEditable(EventObject event) 
	{
        boolean mayStartEditing = false;
        
        if ((event != null) && (event.getSource() != null) && (event.getSource() instanceof String))
        {
            String value = (String)event.getSource();
            mayStartEditing = (value.contains("http://") || value.contains("https://"));
        }
        
        if (!mayStartEditing)
        {
            // Otherwise the support decides from the mouse click count and whether the field is
            // editable.
            mayStartEditing = delegate.shouldStartEditing(event);
        }
        
		return mayStartEditing;
	} 	
}//end class
