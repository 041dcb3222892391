package com.esri.map.popup;

import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.awt.ComponentOrientation;
import java.util.Locale;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a field name as the label configured in its FieldInfo object.
 */
class FieldValueRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private PopupInfo popup;
	
	/**
	 * Constructor that accepts popup information.
	 * @param popup Configuration for the PopupView.
	 */
	public FieldValueRenderer(PopupInfo popup)
	{
		this.popup = popup;
		// Follows the default locale, so right-to-left locales lay the cell text out
		// right-to-left.
		setComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
	}//end FieldValueRenderer()
	
	@Override
	protected void setValue(Object value)
	{
		// Shows the FieldInfo label in place of the field name. A hidden field shows an empty
		// string. A blank or whitespace-only label, or no FieldInfo, keeps the raw name.
		if(this.popup != null && value != null)
		{
			Object formattedValue = value;
			PopupFieldInfo fi = popup.getFieldInfo(value.toString());
			
			if(fi != null)
			{
				if(fi.isVisible())
				{
					String label = fi.getLabel();
					formattedValue = (label == null || label.trim().length() <= 0) ? value : label;
				}//end if
				else
				{
					formattedValue = "";
				}//end else
				
			}//end if
			
			super.setValue(formattedValue);
		}//end if
		else
		{
			super.setValue(value);
		}//end else
	}//end setValue(Object)
}//end class
