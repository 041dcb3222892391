/*
 * Builds the Swing components that show or edit one attribute value in the two-column popup table,
 * and converts what the user entered back into the field's type. A cell editor first calls
 * configure and setCellEditor. getEditorComponent then reads the field name from column 0 of the
 * row, picks a component by field type, domain and text length, and records the starting value and
 * field type. Listeners on the created combo box, spinner, calendar, text field or text area write
 * each change into the shared value field, and some of them call stopEditing to commit at once.
 * getValue passes that value through parseValue, which converts it using the recorded field type.
 */
package com.esri.map.popup;

import com.esri.core.internal.htmlpane.BrowserLauncher;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupFormatValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.map.ArcGISPopupInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;

/**
 * Creates the components used to show and edit attribute values in the
 * popup table.
 */
class FieldEditorSupport
{
    /**
     * Strings longer than this many characters (101 or more) get a wrapping three-row text area in
     * a scroll pane instead of a label or single-line field.
     */
    private final static int TEXT_AREA_THRESHOLD = 100;

	private boolean readOnly;
	private ArcGISPopupInfo popupInfo;
	/**
	 * Shared by getEditorComponent, the component listeners and parseValue. It starts as the
	 * cell's value and each edit overwrites it, so getValue returns the latest input rather than
	 * the model's stored value.
	 */
	protected Object value;
    private TableCellEditor cellEditor;

	//Number of clicks that start the editor.
	private int clickCount = 1;

	// Type of the field being edited, -1 until a component was created.
	private int fieldType = -1;

    /**
     * Link text turns this gray while the pointer is over it and goes back to linkColor when the
     * pointer leaves.
     */
    private Color hoverColor = new Color(160,160,160);
    private Color linkColor = Color.BLUE;
    
	public FieldEditorSupport()
	{
	}// end FieldEditorSupport()

    /**
     * FieldCellEditor registers itself here, so listeners can end editing through stopEditing.
     */
    public void setCellEditor(TableCellEditor tableCellEditor)
    {
        this.cellEditor = tableCellEditor;
    }//end setCellEditor(TableCellEditor)
    
	Object getValue()
	{
		// A failure makes the result null instead of reaching the table, e.g. a ParseException for
		// "abc" in a numeric field. "12abc" still parses as 12, because NumberFormat stops at the
		// first character it cannot use.
		try
		{
			return parseValue();
		} // end try
		catch (Exception e)
		{
			return null;
		} // end catch
	}// end getValue()

	/**
	 * Must run before getEditorComponent or shouldStartEditing, since both read popupInfo.
	 */
	void configure(ArcGISPopupInfo popupInfo, boolean readOnly)
	{
		this.popupInfo = popupInfo;
		this.readOnly = readOnly;
	}// end configure(ArcGISPopupInfo, boolean)

	Component getEditorComponent(JTable table, Object value,
			boolean isSelected, boolean isEditable, int row)
	{
		// Column 0 of the same row holds the attribute name, because FeatureTableModel returns the
		// key there. That name selects the field info and the field.
		Object attrNameObj = table.getValueAt(row, 0);
		Component editorComp = null;

		if (attrNameObj != null)
		{
			String fieldName = attrNameObj.toString();
			PopupFieldInfo fi = popupInfo.getFieldInfo(fieldName);

			// Missing or hidden field info leaves editorComp null, so the cell gets no component
			// and its row height stays as it is.
			if (fi != null && fi.isVisible())
			{
				// Values are shown as labels unless the field may be edited.
				boolean displayOnly = !readOnly || fi == null || !fi.isEditable();
				Field field = popupInfo.getField(fieldName);
				this.value = value;
				// Recorded so parseValue can convert the edited value back. A field unknown to
				// the popup records -1.
				fieldType = field != null ? field.getFieldType() : -1;

				// displayOnly goes into the parameter named isEditable. In the create methods a
				// true flag yields a JLabel or a non-typable text area, and false yields an input
				// control.
				editorComp = createEditorComponent(table, value, field, fi,
						isSelected, displayOnly, isEditable);

				// The row takes the component's preferred height, which gives a text area or
				// spinner room. A null component gives 0 and skips the resize, and setRowHeight
				// runs only when the height differs.
				int rowHeight = editorComp != null ? editorComp.getPreferredSize().height : 0;

				if (rowHeight > 0 && table.getRowHeight(row) != rowHeight)
					table.setRowHeight(row, rowHeight);
			}// end if
		}// end if
		
		if(editorComp != null)
		{
			// Orientation follows the default locale, e.g. right-to-left for a Hebrew or Arabic
			// locale.
			editorComp.setComponentOrientation(
					ComponentOrientation.getOrientation(Locale.getDefault()));
		}//end if

		return editorComp;
	}// end getEditorComponent(JTable, Object, boolean, boolean, int)

	private Component createEditorComponent(JTable table, Object value,
			Field field, PopupFieldInfo fi, boolean isSelected, boolean isEditable,
			boolean readOnlyField)
	{
		Component editor = null;
		// Precondition: the model is a FeatureTableModel, whose getAttribute is used by findDomain
		// for the type-id lookup.
		FeatureTableModel tableModel = (FeatureTableModel) table.getModel();
		
		//Shortcut if there's no backing field.  We don't have enough
		//to describe the UI accurately.
		if(field == null)
		{
			// With no field, findDomain is skipped and a plain text component results. A null
			// value shows as empty text.
			editor = createDomainFieldComponent(field, 
					(value == null ? "" : value), tableModel, fi, isEditable);
		}//end if
		else
		{
			PopupFormatValue format = (fi == null) ? null : fi.getFormat();
			
			switch (field.getFieldType())
			{
				// numeric fields
				case Field.esriFieldTypeInteger:
				case Field.esriFieldTypeSmallInteger:
				case Field.esriFieldTypeDouble:
				case Field.esriFieldTypeSingle:
					// Numeric types get a domain control when findDomain finds a domain, and
					// otherwise text produced by the popup format.
					editor = createFieldComponent(format, field, value,
							tableModel, isEditable);
					break;
				// date fields
				case Field.esriFieldTypeDate:
					// Date values are epoch milliseconds; see createDateComponent.
					editor = createDateComponent(format, value, isEditable);
					break;
				case Field.esriFieldTypeString:
				case Field.esriFieldTypeGlobalID:
				case Field.esriFieldTypeGUID:
				case Field.esriFieldTypeXML:
				{
					editor = createDomainFieldComponent(field, value, tableModel, fi,
							isEditable);
					break;
				}//end case
				case Field.esriFieldTypeOID:
					// Object IDs always get a label: the display flag is forced to true, and a
					// read-only format replaces a missing one.
					if (format == null)
						format = PopupFormatValue.readOnlyFormat();
					
					editor = createFieldComponent(format, field, value, tableModel,
							true);
					break;
				// Other types are edited as plain text, mirrored into value.
				default:
					editor = createTextField(value != null ? value.toString()
							: "", false);
			}// end switch
		}// end else
		return editor;
	}// end createEditorComponent(JTable, Object, Field, PopupFieldInfo,
		// boolean, boolean, boolean)

	private Component createDateComponent(PopupFormatValue format, Object value,
			boolean isEditable)
	{
		Component editor = null;

		// True shows the formatted date as a label. False shows a PopupCalendar, which needs a
		// Long value when the value is non-null and opens at the current time for null.
		if (isEditable)
		{
			editor = new JLabel();
			((JLabel) editor).setText(formatValue(format, value));
		}// end if
		else
		{
			editor = new PopupCalendar(new PopupCalendar.DateFormatCallback()
			{

				@Override
				public String formatDate(long dateMillis)
				{
					// With a null format, formatValue uses DateFormat.getInstance(), which formats
					// the Long millis as a date and time.
					return formatValue(null, dateMillis);
				}
			}, new PopupCalendar.DateSetCallback()
			{

				@Override
				public void dateSet(long dateMillis)
				{
					// The chosen date replaces value as a Long and editing stops at once, so the
					// date case of parseValue returns it unchanged.
					FieldEditorSupport.this.value = new Long(dateMillis);
					java.util.Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis((Long) FieldEditorSupport.this.value);
					stopEditing();
				}
			});
			((PopupCalendar) editor)
					.setDateMillis(value != null ? ((Long) value)
							.longValue() : System.currentTimeMillis());
		}// end else

		return editor;
	}// end createDateComponent(PopupFormatValue, Object, boolean)

	private Component createDomainFieldComponent(Field field, Object value,
			FeatureTableModel tableModel, PopupFieldInfo fi, boolean isEditable)
	{
		Component editor = null;
		// A CodedValueDomain gives a combo box or label. Other domain types get null from
		// createCodedComponent, and no domain gives a text component.
		Domain domain = field != null ? findDomain(field, tableModel) : null;

		if (domain != null)
			editor = createCodedComponent(value, domain, isEditable);
		else
			editor = createTextComponent(value, isEditable);
		return editor;
	}// end createDomainFieldComponent(Field, Object, FeatureTableModel, PopupFieldInfo, boolean)

    private Component createTextComponent(Object value, boolean isEditable)
    {
        Component editor = null;
        String textValue = (value == null) ? "" : value.toString();

        // Example: a 150-character note exceeds the threshold of 100 and gets a text area, while a
        // 40-character one gets a label or text field.
        if (textValue.length() > TEXT_AREA_THRESHOLD)
        {
            final JTextArea ta = new JTextArea(textValue);
            ta.setRows(3);
            ta.setLineWrap(true);
            ta.setWrapStyleWord(true);

            // Ctrl+Enter commits, since a plain Enter inserts a newline in a JTextArea.
            ta.registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    stopEditing();
                }//end actionPerformed(ActionEvent)
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK),
            JComponent.WHEN_FOCUSED);

            // Every insert, removal or attribute change copies the whole text into value, so
            // getValue sees typed text even when the table, not Ctrl+Enter, ends editing.
            ta.getDocument().addDocumentListener(new DocumentListener()
            {
                @Override
                public void removeUpdate(DocumentEvent e)
                {
                    updateValue();
                } //end removeUpdate(DocumentEvent)

                @Override
                public void insertUpdate(DocumentEvent e)
                {
                    updateValue();
                }//end insertUpdate(DocumentEvent)

                @Override
                public void changedUpdate(DocumentEvent e)
                {
                    updateValue();
                }//end changedUpdate(DocumentEvent)

                private void updateValue()
                {
                    FieldEditorSupport.this.value = ta.getText();
                }// end updateValue()
            });

            editor = new JScrollPane(ta);

            // In the display case the area stays scrollable but cannot be typed into, and is drawn
            // borderless, white and bold. shouldStartEditing still lets rows rendered as a
            // JScrollPane start editing.
            if (isEditable)
            {
                ta.setEditable(false);
                ta.setBorder(null);
                ta.setBackground(Color.white);
                ta.setFont(ta.getFont().deriveFont(Font.BOLD));
                ((JScrollPane) editor).setBorder(null);

                styleAsLink(ta, textValue);
            }// end if
        }// end if
        else if (isEditable)
        {
            editor = new JLabel();
            ((JLabel) editor).setText(textValue);

            styleAsLink(editor, textValue);
        }// end else if
        else
        {
            // Link styling also applies to this input, so URL text in it responds to clicks.
            editor = createTextField(textValue, false);
            styleAsLink(editor, textValue);
        }// end else
        return editor;
    }// end createTextComponent(Object, boolean)

	private JComponent createCodedComponent(Object value, Domain domain,
			boolean isEditable)
	{
		JComponent editor = null;

		// Only coded value domains produce a component here; any other domain type returns null.
		if (domain instanceof CodedValueDomain)
		{
			Map<String, String> data = ((CodedValueDomain) domain)
					.getCodedValues();

			if (isEditable)
			{
				editor = new JLabel();
				((JLabel) editor).setText(value != null ? data.get(value) : "");
			}// end if
			else
				editor = createCodedComboBox(data, value);
		}// end if
		return editor;
	}// end createCodedComponent(Object, Domain, boolean)
    
    private void styleAsLink(final Component editor, final String textValue)
    {
        // The check is a plain substring search, and a click passes the whole cell text, not only
        // the address part, to BrowserLauncher.openUrl.
        if (textValue.contains("http://") || textValue.contains("https://"))
        {
            editor.setForeground(linkColor);
            Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
            fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            // deriveFont keeps the current font and only adds underlining.
            editor.setFont(editor.getFont().deriveFont(fontAttributes));           

            editor.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseEntered(MouseEvent arg0)
                {
                    editor.setForeground(hoverColor);
                    editor.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }//end mouseEntered(MouseEvent)
                
                @Override
                public void mouseExited(MouseEvent arg0)
                {
                    editor.setForeground(linkColor);
                    editor.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }//end mouseExited(MouseEvent)
                
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    BrowserLauncher.openUrl(textValue);
                }//end mouseClicked(MouseEvent)
            });
        }//end if
    }//end styleAsLink(Component, String)
    
    private Component createTextField(String textValue, boolean isEditable)
	{
		String fieldValue = textValue == null ? "" : textValue;

		JTextField tf = new JTextField(fieldValue);

		// Each document change copies the text into value. Unlike the combo box, spinner and
		// calendar, nothing here calls stopEditing, so the table decides when the edit commits.
		tf.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				updateValue();
			} // end removeUpdate(DocumentEvent)

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				updateValue();
			}// end insertUpdate(DocumentEvent)

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				updateValue();
			}// end changedUpdate(DocumentEvent)

			private void updateValue()
			{
				FieldEditorSupport.this.value = tf.getText();
			}// end updateValue()
		});

		return tf;
	}// end createTextField(String, boolean)

	/**
	 * Stops editing through the table's cell editor, if one is set.
	 * 
	 * @return the result of stopCellEditing, or true if no cell editor
	 *         is set.
	 */
	protected boolean stopEditing()
	{
		boolean isValid = true;
	    if (cellEditor != null)
        {
            // stopCellEditing lets the table read getCellEditorValue and store the result. It
            // returns false if the editor refuses to stop.
            isValid = cellEditor.stopCellEditing();
        }//end if
	    
	    return isValid;
	}// end stopEditing()

	protected void cancelEditing()
	{
	    if (cellEditor != null)
	    {
	        cellEditor.cancelCellEditing();
	    }//end if
	}// end cancelEditing()

	private Component createFieldComponent(PopupFormatValue format, Field field,
			Object value, FeatureTableModel tableModel, boolean isEditable)
	{
		// Without a popup format the default format is used, so createFormattedComponent always
		// receives one.
		if (format == null)
			format = PopupFormatValue.defaultFormat();
		
		Component editor = null;
		Domain domain = field != null ? findDomain(field, tableModel) : null;
		if (domain != null)
			editor = createDomainComponent(value, domain, isEditable);
		else
			editor = createFormattedComponent(format, value, isEditable);
		return editor;
	}// end createFieldComponent(PopupFormatValue, Field, Object,
		// FeatureTableModel, boolean)

	private Component createFormattedComponent(PopupFormatValue format,
			Object value, boolean isEditable)
	{
		Component editor = null;
		String textValue = null;
		try
		{
			// Any formatting exception returns a null component, which getEditorComponent treats
			// as having no editor.
			textValue = format.formattedValue(value);
		} // end try
		catch (Exception e)
		{
			return editor;
		} // end catch

		// True shows the formatted text as a label. False gives a text field seeded with it, which
		// parseValue later reads with the default-locale NumberFormat, e.g. "1,234.5" becomes
		// 1234.5 in an English locale.
		if (isEditable)
		{
			editor = new JLabel();
			((JLabel) editor).setText(textValue);
		} // end if
		else
			editor = createTextField(textValue, true);
		return editor;
	} // end createFormattedComponent(PopupFormatValue, Object, boolean)

	private JComponent createDomainComponent(Object value, Domain domain,
			boolean isEditable)
	{
		JComponent editor = null;
		// Codes are looked up by value.toString(), so an Integer code 3 finds the entry stored
		// under "3".
		if (domain instanceof CodedValueDomain)
		{
			Map<String, String> data = ((CodedValueDomain) domain)
					.getCodedValues();
			if (isEditable)
			{
				editor = new JLabel();
				((JLabel) editor).setText(value != null ? data.get(value.toString()) : "");
			}// end if
			else
				editor = createCodedComboBox(data, value);
		}// end if
		else if (domain instanceof RangeDomain)
		{
			if (isEditable)
			{
				editor = new JLabel();
				((JLabel) editor).setText(value != null ? value.toString() : "");
			}// end if
			else
			{
				// A non-null value must be a Number. Null starts at the domain
				// minimum.
				RangeDomain range = (RangeDomain) domain;
				double startVal = Double.NaN;
				if (value != null)
					startVal = ((Number) value).doubleValue();
				else
					startVal = range.getMinValue();
				// SpinnerNumberModel throws IllegalArgumentException when the start value lies
				// outside the domain's minimum and maximum.
				editor = createRangeSpinner(range, startVal);
			}// end else
		}// end else if
		return editor;
	}// end createDomainComponent(Object, Domain, boolean)

	private JComboBox createCodedComboBox(final Map<String, String> data, Object value)
	{
		// Items are the domain's display names (the map values); the codes themselves are not
		// listed.
		final JComboBox comboBox = new JComboBox(data.values().toArray(
				new String[0]));

		// The listener is added before the initial setSelectedItem below, and JComboBox notifies
		// action listeners from that call. The handler can therefore also run for the preset
		// selection.
		comboBox.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent event)
			{
				// Maps the chosen name back to its code by scanning the entries. If two codes
				// share a name, the first in iteration order wins. The code string becomes value
				// and editing stops.
				String selectedOption = (String) ((JComboBox) event.getSource())
						.getSelectedItem();
				Iterator<Entry<String, String>> iter = data.entrySet()
						.iterator();
				while (iter.hasNext())
				{
					Entry<String, String> entry = iter.next();
					if (entry.getValue().equals(selectedOption))
					{
						FieldEditorSupport.this.value = entry.getKey();
						stopEditing();
						break;
					}
				}// end while
			}
		});
		// The value for a coded value domain may be null.
		if (value != null)
			comboBox.setSelectedItem(data.get(value.toString()));
		// end if
		return comboBox;
	}// end createCodedComboBox(Map<String, String>,Object)

	private JSpinner createRangeSpinner(RangeDomain range, double value)
	{
		// Step 1: e.g. a 0 to 10 range starting at 4.0 steps to 5.0 or 3.0.
		SpinnerNumberModel model = new SpinnerNumberModel(value,
				range.getMinValue(), range.getMaxValue(), 1d);

		final JSpinner spinner = new JSpinner(model);

		spinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent event)
			{
				SpinnerNumberModel spinModel = (SpinnerNumberModel) ((JSpinner) event
						.getSource()).getModel();
				// Each change commits at once, so one arrow click ends editing with a Double. For
				// an integer field, parseValue turns 5.0 into 5.
				FieldEditorSupport.this.value = spinModel.getValue();
				stopEditing();
			}// end stateChanged(ChangeEvent)
		});

		return spinner;
	}// end createRangeSpinner(RangeDomain, double)

	private Domain findDomain(Field field, FeatureTableModel tableModel)
	{
		Domain domain = null;
		// A type-specific domain takes precedence over the field's own. With type-id attribute
		// value 2, getType("2") supplies the domain stored under this field's name.
		String typeId = popupInfo.getTypeIdField();
		if (typeId != null && typeId.length() > 0)
		{
			Object obj = tableModel.getAttribute(typeId);
			if (obj != null)
			{
				String typ = obj.toString();
				FeatureType featuretype = popupInfo.getType(typ);

				if (featuretype != null)
				{
					domain = featuretype.getDomains().get(field.getName());
					// An InheritedDomain is treated as none, so the field's own domain is used
					// below.
					if (domain instanceof InheritedDomain)
						domain = null;
				}// end if
			}// end if
		}// end if
		if (domain == null)
			domain = field.getDomain();
		return domain;
	}// end findDomain(Field, FeatureTableModel)

	/*
	 * Formats a value with the given field format, or as a date when no
	 * format is given.
	 */
	private String formatValue(PopupFormatValue format, Object obj)
	{
		// Starts as toString, so a ParseException leaves readable text; null becomes an empty
		// string.
		String strValue = obj != null ? obj.toString() : "";
		try
		{
			if (format != null)
				strValue = format.formattedValue(obj);
			else if (obj != null)
				strValue = DateFormat.getInstance().format(obj);
		} // end try
		catch (ParseException e)
		{
			e.printStackTrace();
		} // end catch

		return strValue;
	}// end formatValue(PopupFormatValue, Object)

	public boolean shouldStartEditing(EventObject event)
	{
        boolean click = false;
        boolean mayEdit = false;
        
        if(event instanceof MouseEvent)
        {
            MouseEvent mouseEvent = (MouseEvent)event;
            // With clickCount 1 any single click counts. Events that are not mouse events never
            // start editing here.
            click = mouseEvent.getClickCount() >= clickCount;
            //Table should be reference to containing table.
            JTable table = (JTable)event.getSource();
            int row = table.rowAtPoint(mouseEvent.getPoint());
            // The field comes from the name in column 0 of the clicked row. Editing is allowed for
            // editable fields, or for rows whose column-1 renderer is a JScrollPane.
            Field field = popupInfo.getField(table.getValueAt(row, 0).toString());
            mayEdit = field != null && field.isEditable();
            
            if (!mayEdit)
            {
                Object comp = 
                        table.prepareRenderer(table.getCellRenderer(row, 1), row, 1);
                
                // Long values are shown in a scroll pane, which may be
                // edited as well.
                mayEdit = comp instanceof JScrollPane;
            }//end if
        }//end if
        
		return click && mayEdit;
	}//end shouldStartEditing(EventObject)

	private Object parseValue() throws ParseException
	{
		Object parsedVal = null;
		// Null stays null. Otherwise the value is converted according to the fieldType recorded by
		// getEditorComponent.
		if (value != null)
		{
			String currentValStr = this.value.toString();
			switch (fieldType)
			{
				case Field.esriFieldTypeInteger:
				{
					// A value already of the field's boxed type passes through. Others are parsed
					// with the default-locale NumberFormat and narrowed, e.g. "42" becomes Integer
					// 42.
					if (this.value instanceof Integer)
						parsedVal = this.value;
					else
						parsedVal = NumberFormat.getNumberInstance()
								.parse(currentValStr).intValue();
					break;
				}// end case
				case Field.esriFieldTypeSmallInteger:
					if (this.value instanceof Short)
						parsedVal = this.value;
					else
						parsedVal = NumberFormat.getNumberInstance()
								.parse(currentValStr).shortValue();
					break;
				case Field.esriFieldTypeDouble:
				{
					if (this.value instanceof Double)
						parsedVal = this.value;
					else
						parsedVal = NumberFormat.getNumberInstance()
								.parse(currentValStr).doubleValue();
					break;
				}// end case
				case Field.esriFieldTypeSingle:
				{
					if (this.value instanceof Float)
						parsedVal = this.value;
					else
						parsedVal = NumberFormat.getNumberInstance()
								.parse(currentValStr).floatValue();
					break;
				}// end case
				case Field.esriFieldTypeDate:
				{
	                // Calendar picks arrive as Long; other text is parsed as a millisecond count.
	                if (this.value instanceof Long)
	                {
	                    parsedVal = this.value;
	                }//end if
	                else
	                {
	                    parsedVal = NumberFormat.getNumberInstance()
	                            .parse(currentValStr).longValue();
	                }//end else
					break;
				}// end case
				// Strings, GUIDs, XML, unknown fields (-1) and other types keep their text form.
				default:
					parsedVal = currentValStr;
			}// end switch
		}// end if
		return parsedVal;
	}// end parseValue()
}// end class
