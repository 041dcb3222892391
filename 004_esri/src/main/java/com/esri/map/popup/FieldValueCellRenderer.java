package com.esri.map.popup;

import com.esri.map.ArcGISPopupInfo;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a field value with the component that FieldEditorSupport builds for the field, so the
 * cell looks as it does while edited. A value without a visible FieldInfo is rendered as text.
 */
class FieldValueCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private FieldEditorSupport support = new FieldEditorSupport();

	public FieldValueCellRenderer(ArcGISPopupInfo popup, boolean readOnly)
	{
		support.configure(popup, readOnly);
	}//end FieldValueCellRenderer(ArcGISPopupInfo, boolean)

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		Component component = support.getEditorComponent(table, value, isSelected, false, row);
		return component != null ? component
				: super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}//end getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
}//end class
