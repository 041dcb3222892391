/*
 * Builds a Swing panel that shows one feature's popup, either read-only or as an editable
 * attribute form. The static factories create the view and obtain popup info, either from the
 * layer or built from a field schema, and pass it to setPopupInfo. That call sets the title, the
 * media and attachment visibility, the template formatter and the card to show: HTML description
 * or field table. setFeature or setGraphic must come after it, because showFeature fills the
 * title, description or table from that state, rebuilds the Cancel, Save and Zoom to buttons, and
 * starts an asynchronous attachment query. Saving writes the edited copy through the layer or the
 * geodatabase table, then notifies registered PopupViewListeners.
 */
package com.esri.map.popup;

import com.esri.core.geodatabase.GeodatabaseEditError;
import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.internal.htmlpane.BrowserLauncher;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupDateFormatValue;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.table.TableException;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.ArcGISPopupInfo;
import com.esri.map.FeatureLayer;
import com.esri.map.GraphicsLayer;
import com.esri.map.JMap;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PopupView extends JPanel {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the view from fields.
	 * 
	 * @param itemTitle
	 * @param feature
	 * @return Popup content view.
	 */
	public static PopupView createAttributesView(String itemTitle, Feature feature) {		
		// Each attribute key becomes a string-typed field used as both name and alias, so every
		// value is shown as text; a key whose Field construction throws is printed and skipped, so
		// the view still builds for the other keys.
		List<Field> fields = new ArrayList<Field>();
		for (Map.Entry<String, Object> entry : feature.getAttributes().entrySet()) {
			try {
				fields.add(new Field(entry.getKey(), entry.getKey(), "esriFieldTypeString"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return createAttributesView(itemTitle, fields.toArray(new Field[0]));
	}
	
	/**
	 * Creates the view from fields.
	 * 
	 * @param itemTitle
	 * @param fields
	 * @return Popup content view.
	 */
	public static PopupView createAttributesView(String itemTitle, Field[] fields) {
		// Passing false builds the read-only layout: the title is visible and the attachments list
		// and media panel are created.
		PopupView popupView = new PopupView(false);
		
		// The popup info is built from the schema with readOnly set to true. Setting the title
		// before setPopupInfo lets the label pick it up at once.
		ArcGISPopupInfo popupInfo = buildPopupInfo(fields, true);
		popupInfo.setTitle(itemTitle);
		popupView.setPopupInfo(popupInfo);
		
		return popupView;
	}
	
	/**
	 * Creates the view from an existing template.
	 * 
	 * @param itemTitle
	 * @param featureLayer
	 * @return New editable popup content view.
	 */
	public static PopupView createEditView(String itemTitle, ArcGISFeatureLayer featureLayer) {
		// Edit mode follows the layer's editability, so a non-editable layer gets the read-only
		// layout with attachments and media.
		PopupView popupView = new PopupView(featureLayer.isEditable());
		// The layer's popup info at index 0 is preferred; only when it is null is one built from
		// the layer's fields, read-only unless the layer is editable.
		ArcGISPopupInfo popupInfo = featureLayer.getPopupInfo(0);
		if (popupInfo == null) {
			popupInfo = buildPopupInfo(featureLayer.getFields(), !featureLayer.isEditable());
		}
		attachArcGISLayer(featureLayer, popupView, popupInfo);
		popupInfo.setTitle(itemTitle);
		
		return popupView;
	}
	
	/**
	 * Creates the view from field infos.
	 * 
	 * @param itemTitle
	 * @param featureLayer
	 * @param fieldsInfos
	 * @return New editable popup content view.
	 */
	public static PopupView createEditView(String itemTitle, ArcGISFeatureLayer featureLayer, Map<String, PopupFieldInfo> fieldsInfos) {
		// This overload always uses edit mode, whatever the layer's editability. The given field
		// infos are installed as the layer's popup info under key 0.
		PopupView popupView = new PopupView(true);
		PopupInfo info = new PopupInfo();
		info.setFieldInfos(fieldsInfos);
		attachArcGISLayer(featureLayer, popupView, new ArcGISPopupInfo(info));
		
		return popupView;
	}
	
	/**
	 * Creates the view from an existing template.
	 * 
	 * @param itemTitle
	 * @param featureLayer
	 * @return New editable popup content view.
	 */
	public static PopupView createEditView(String itemTitle, FeatureLayer featureLayer) {
		// The cast requires the layer's table to be a GeodatabaseFeatureTable; any other table
		// type throws ClassCastException here.
		GeodatabaseFeatureTable featureTable = (GeodatabaseFeatureTable) featureLayer.getFeatureTable();
		PopupView popupView = new PopupView(featureTable.isEditable());
		// Existing popup info is only set on the view, while built info is first installed on the
		// layer. Neither path stores the layer in _layer, so attachment queries and saves go
		// through the table later passed to setFeature.
		ArcGISPopupInfo popupInfo = featureLayer.getPopupInfo(0);
		if (popupInfo == null) {
			popupInfo = buildPopupInfo(featureTable.getFields().toArray(new Field[0]), !featureTable.isEditable());
			attachFeatureLayer(featureLayer, popupView, popupInfo);
		}
		else {
			popupView.setPopupInfo(popupInfo);
		}
		
		popupInfo.setTitle(itemTitle);
		
		return popupView;
	}
	
	/**
	 * Creates the view from field infos.
	 * 
	 * @param itemTitle
	 * @param featureLayer
	 * @param fieldsInfos
	 * @return New editable popup content view.
	 */
	public static PopupView createEditView(String itemTitle, FeatureLayer featureLayer, Map<String, PopupFieldInfo> fieldsInfos) {
		PopupView popupView = new PopupView(true);
		PopupInfo info = new PopupInfo();
		info.setFieldInfos(fieldsInfos);
		attachFeatureLayer(featureLayer, popupView, new ArcGISPopupInfo(info));
		
		return popupView;
	}
	
	/**
	 * Creates a new instance of this content view control.
	 * 
	 * @param forEditing - true if this view is used for editing; false otherwise.
	 */
	public PopupView(boolean forEditing) {		
		// The default locale's orientation aligns the title below and is applied to the whole
		// component tree at the end of the constructor.
		ComponentOrientation currentOrientation = ComponentOrientation.getOrientation(Locale.getDefault());

		this.forEditing = forEditing;
		setBackground(Color.WHITE);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		add(panel);
		panel.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBackground(Color.WHITE);
		scrollPane.setBorder(null);
		panel.add(scrollPane);
		
		JPanel panelFieldsPane = new JPanel();
		panelFieldsPane.setBackground(Color.WHITE);
		scrollPane.setViewportView(panelFieldsPane);
		panelFieldsPane.setLayout(new BoxLayout(panelFieldsPane, BoxLayout.Y_AXIS));
		
		JPanel panelTitleAndFields = new JPanel();
		panelTitleAndFields.setBackground(Color.WHITE);
		panelFieldsPane.add(panelTitleAndFields);
		panelTitleAndFields.setLayout(new BorderLayout(0, 0));
		
		JPanel panelTitle = new JPanel();
		panelTitle.setBackground(Color.WHITE);
		panelTitleAndFields.add(panelTitle, BorderLayout.NORTH);
		panelTitle.setLayout(new FlowLayout(currentOrientation.isLeftToRight() ? FlowLayout.LEFT : FlowLayout.RIGHT, 0, 5));
		
		titleLabel = new JLabel("Item Title");
		// The separator line under the title is drawn only while the label has text, so an empty
		// title leaves no stray rule.
		titleLabel.addPropertyChangeListener("text",
			new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent e) {
					String titleText = (String)e.getNewValue();
					if (titleText == null || titleText.isEmpty()) {
						panelTitle.setBorder(null);
					}
					else {
						panelTitle.setBorder(new CompoundBorder(new EmptyBorder(0, 10, 0, 10), new MatteBorder(0, 0, 1, 0, new Color(192, 192, 192))));
					}
				}
			}
		);

		panelTitle.add(titleLabel);

		// In edit mode the title row is hidden.
		panelTitle.setVisible(!forEditing);
		
		// The maximum height is capped at the preferred height while the width is unbounded, so
		// the vertical BoxLayout parent stretches the cards horizontally but gives them no extra
		// height.
		cardsPanel = new JPanel() {
			private static final long serialVersionUID = 1L;
			public Dimension getMaximumSize() {
		         Dimension pref = getPreferredSize();
		         pref.width = Short.MAX_VALUE;
		         return pref;
		    }
		};

		cardsPanel.setMinimumSize(new Dimension(60, 60));
		cardsPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		cardsPanel.setBackground(Color.WHITE);
		panelTitleAndFields.add(cardsPanel);
		// CardLayout holds two cards: the HTML description and the fields table. setPopupInfo
		// picks one. Until it does, the description card shows, because it is added first.
		cardsPanel.setLayout(new CardLayout(0, 0));
		
		panel_FeatureDescriptionText = new JPanel();
		panel_FeatureDescriptionText.setMinimumSize(new Dimension(60, 60));
		panel_FeatureDescriptionText.setBorder(new EmptyBorder(10, 0, 0, 0));
		panel_FeatureDescriptionText.setBackground(Color.WHITE);
		cardsPanel.add(panel_FeatureDescriptionText, FEATURE_DESCRIPTION_CARD);
		
		SpringLayout sl_panel_FeatureDescriptionText = new SpringLayout();
		panel_FeatureDescriptionText.setLayout(sl_panel_FeatureDescriptionText);
		
		JScrollPane scrollPane_FeatureDescriptionText = new JScrollPane();
		scrollPane_FeatureDescriptionText.setBorder(null);
		scrollPane_FeatureDescriptionText.setViewportBorder(null);
		// Pinning all four edges of the scroll pane to its panel makes the description fill the
		// card.
		sl_panel_FeatureDescriptionText.putConstraint(SpringLayout.NORTH, scrollPane_FeatureDescriptionText, 0, SpringLayout.NORTH, panel_FeatureDescriptionText);
		sl_panel_FeatureDescriptionText.putConstraint(SpringLayout.WEST, scrollPane_FeatureDescriptionText, 0, SpringLayout.WEST, panel_FeatureDescriptionText);
		sl_panel_FeatureDescriptionText.putConstraint(SpringLayout.SOUTH, scrollPane_FeatureDescriptionText, 0, SpringLayout.SOUTH, panel_FeatureDescriptionText);
		sl_panel_FeatureDescriptionText.putConstraint(SpringLayout.EAST, scrollPane_FeatureDescriptionText, 0, SpringLayout.EAST, panel_FeatureDescriptionText);
		panel_FeatureDescriptionText.add(scrollPane_FeatureDescriptionText);
		
		featureDescriptionText = new JTextPane();
		featureDescriptionText.setText("some text");
		scrollPane_FeatureDescriptionText.setViewportView(featureDescriptionText);
		featureDescriptionText.setMargin(new Insets(0, 0, 0, 0));
		// HTML content type lets description templates render markup. The placeholder text is
		// replaced in showFeature.
		featureDescriptionText.setContentType("text/html");
		featureDescriptionText.setEditable(false);
		
		JPanel panel_FeatureFields = new JPanel();
		panel_FeatureFields.setBackground(Color.WHITE);
		cardsPanel.add(panel_FeatureFields, FEATURE_FIELDS_CARD);
		panel_FeatureFields.setLayout(new BoxLayout(panel_FeatureFields, BoxLayout.X_AXIS));
		
		_tableFields = new JTable();
		_tableFields.setIntercellSpacing(new Dimension(3, 3));
		_tableFields.setRowSelectionAllowed(false);
		_tableFields.setShowVerticalLines(false);
		_tableFields.setShowHorizontalLines(false);
		_tableFields.setShowGrid(false);
		_tableFields.setModel(new FeatureTableModel(_tableFields));
		// Hover-driven editing: whenever the pointer enters, leaves, clicks or moves onto a
		// different cell, that cell is put into edit mode, so cell editors react without a prior
		// click.
		MouseAdapter cellEditingAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				editCellUnderMouse(e);
				super.mouseClicked(e);
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				editCellUnderMouse(e);
				super.mouseEntered(e);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				editCellUnderMouse(e);
				super.mouseExited(e);
			}
			
			@Override
			public void mouseMoved(MouseEvent e) {
				editCellUnderMouse(e);
				super.mouseMoved(e);
			}
			
			private void editCellUnderMouse(MouseEvent e) {
            	int row = _tableFields.rowAtPoint(e.getPoint());
            	int column = _tableFields.columnAtPoint(e.getPoint());
            	// Outside the table rowAtPoint and columnAtPoint return -1, which differs from any
            	// real editing cell, so the current edit is closed when the pointer leaves.
            	if (row != _tableFields.getEditingRow() || column != _tableFields.getEditingColumn()) { // if editing needs to start on a new cell
            		if (_tableFields.isEditing()) {
            			TableCellEditor editor = _tableFields.getCellEditor();
            			// A FieldCellEditor that refuses to commit is cancelled so the new cell
            			// can be edited. An editor of another type that stays active blocks the
            			// new edit through the isEditing check below.
            			if (editor instanceof FieldCellEditor && !editor.stopCellEditing()) { // a field editor that cannot stop is cancelled
            				editor.cancelCellEditing();
            			}
            		}
    				if (! _tableFields.isEditing() && row != -1 && column != -1) {
    					Object value = _tableFields.getValueAt(row, column);
    					// Cells whose value is null never enter edit mode. The value is wrapped as
    					// the event source for editCellAt.
    					if (value != null) { // if we move from a previous selected cell to a new one, which is not empty, start editing it
    						EventObject eventObject = new EventObject(value);
							_tableFields.editCellAt(row, column, eventObject);
    					} 
    				}
            	}
			}
		};
		// Both registrations are needed because mouseMoved is delivered only to motion listeners.
		_tableFields.addMouseListener(cellEditingAdapter);
		_tableFields.addMouseMotionListener(cellEditingAdapter);
		
		panel_FeatureFields.add(_tableFields);
		
		// Only the read-only layout builds the attachments and media parts; in edit mode these
		// fields stay null, which is why setPopupInfo and showFeature guard their use with
		// forEditing.
		if (!forEditing) {
			panelAttachments = new JPanel() {
				private static final long serialVersionUID = 1L;
				public Dimension getMaximumSize() {
			         Dimension pref = getPreferredSize();
			         pref.width = Short.MAX_VALUE;
			         return pref;
			    }
			};
			panelAttachments.setBorder(new EmptyBorder(0, 10, 0, 10));
			panelAttachments.setBackground(Color.WHITE);
			panelFieldsPane.add(panelAttachments);
			panelAttachments.setLayout(new BorderLayout(0, 0));
			
			JLabel lblNewLabel = new JLabel("Attachments:");
			lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
			panelAttachments.add(lblNewLabel, BorderLayout.NORTH);
			
			_listAttachments = new JList<AttachmentInfo>();
			_listAttachments.setCellRenderer(new AttachmentsListCellRenderer());
			// Reacts only to a finished selection of a non-null entry. For a feature layer the
			// attachment URL is built from the current feature and the attachment id, then opened
			// in the browser.
			_listAttachments.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting() && _listAttachments.getSelectedValue() != null) {
						AttachmentInfo attachment = (AttachmentInfo) _listAttachments.getSelectedValue();
						String urlString = "";
						if (isFeatureLayer(_layer)) {
							urlString = ((ArcGISFeatureLayer)_layer).getAttachmentURL((Graphic)_feature, attachment.getId());
						}
						else if (_featureTable != null) {
						}
						BrowserLauncher.launch(urlString);
					}
				}
			});
			
			panelAttachments.add(_listAttachments);
			
			JPanel panelMediaContent = new JPanel();
			panelMediaContent.setBorder(new EmptyBorder(10, 0, 0, 0));
			panelMediaContent.setBackground(Color.WHITE);
			panelFieldsPane.add(panelMediaContent);
			panelMediaContent.setLayout(new BoxLayout(panelMediaContent, BoxLayout.X_AXIS));
			
			mediaView = new PopupMediaView();
			panelMediaContent.add(mediaView);
		}
		
		// The toolbar sits below the scroll pane, and showFeature refills its buttons for each
		// feature.
		toolBar = new JToolBar();
		toolBar.setBorder(new EmptyBorder(0, 0, 0, 0));
		toolBar.setBackground(Color.WHITE);
		toolBar.setFloatable(false);
		panel.add(toolBar, BorderLayout.SOUTH);
		
		applyComponentOrientation(currentOrientation);
	}
	
	/**
	 * Must run before setFeature or setGraphic, since showFeature reads popupInfo and popupFields.
	 * A null popupInfo throws at getTitle.
	 */
	public void setPopupInfo(ArcGISPopupInfo popupInfo) {
		this.popupInfo = popupInfo;
		titleLabel.setText(this.popupInfo.getTitle());
		if (!forEditing) {
			mediaView.setPopupInfo(popupInfo);
			showAttachments = popupInfo.isShowAttachments();
			panelAttachments.setVisible(showAttachments);
		}
		// The formatter built from the field infos substitutes attribute values into the title and
		// description templates.
		this.popupFields = new TemplateFormatter(popupInfo.getFieldInfos());
		CardLayout layout = (CardLayout)(cardsPanel.getLayout());
		// A description counts as present only if it is non-null and not the literal text "null".
		showDescription = popupInfo.getDescription() != null && !popupInfo.getDescription().equals("null");
		// Only the read-only view shows the description card. If fields are hidden and there is no
		// description, neither card is selected and the previous one stays visible.
		if (showDescription && !forEditing)
			layout.show(cardsPanel, FEATURE_DESCRIPTION_CARD);
		else if (!fieldsHidden) {
			layout.show(cardsPanel, FEATURE_FIELDS_CARD);
			// Column 0 shows labels and column 1 shows values. Only column 1 gets an editor, and
			// the renderers are rebuilt for each new popup info.
			TableColumnModel columnModel = _tableFields.getColumnModel();
			TableColumn col0 = columnModel.getColumn(0);
			col0.setCellRenderer(new FieldValueRenderer(popupInfo));
			TableColumn col1 = columnModel.getColumn(1);
			col1.setCellRenderer(new FieldValueCellRenderer(popupInfo, forEditing));
			col1.setCellEditor(new FieldCellEditor(popupInfo, forEditing));
		}
		invalidate();
	}
	
	/**
	 * Sets the feature to display its properties in this popup view.
	 * 
	 * @param map
	 * @param feature
	 */ 
	public void setFeature(JMap map, Feature feature) {
		// Delegates with a null table, which clears any previously stored feature table.
		this.map = map;
		setFeature(map, null, feature);
	}
	
	public boolean hideFields() {
		return fieldsHidden;
	}
	
	/**
	 * Can be set to true, to hide the fields part.
	 * 
	 * @param hideFields
	 */
	public void setHideFields(boolean hideFields) {
		this.fieldsHidden = hideFields;
	}
	
	/**
	 * Sets the feature which is in the {@code graphicsLayer} to display its properties in this popup view.
	 * 
	 * @param graphicsLayer
	 * @param feature
	 */ 
	public void setGraphic(GraphicsLayer graphicsLayer, Graphic feature) {
		// The layer is cleared first so a null argument leaves no stale layer. The map is replaced
		// only when a layer is given.
		_layer = null;
		if (graphicsLayer != null) {
			this._layer = graphicsLayer;
			map = graphicsLayer.getMap();
		}
		showFeature(feature);	
	}
	
	/**
	 * Sets the {@code feature} which is in the {@code featureTable} to display its properties in this popup view.
	 * 
	 * @param map
	 * @param featureTable
	 * @param feature
	 */ 
	public void setFeature(JMap map, GeodatabaseFeatureTable featureTable, Feature feature) {
		// The table is cleared first. The map is stored only when a table is given.
		_featureTable = null;
		if (featureTable != null) {
			_featureTable = featureTable;
			this.map = map;
		}
		showFeature(feature);	
	}
	
	/**
	 * Adds the specified PopupViewListener to receive PopupViewEvents from this popup view.
	 * 
	 * @param listener
	 */
	public void addPopupViewListener(PopupViewListener listener) {
		listenerList.add(PopupViewListener.class, listener);
	}

	/**
	 * Removes the specified PopupViewListener so that it no longer receives PopupViewEvents from this popup view.
	 * 
	 * @param listener
	 */
	public void removePopupViewListener(PopupViewListener listener) {
		listenerList.remove(PopupViewListener.class, listener);
	}
	
	/**
	 * Sets the specified callback listener to listen to apply edits response callback.
	 * 
	 * @param callback
	 */
	public void setEditCallbackListener(CallbackListener<FeatureEditResult[][]> callback) {
		editCallback = callback;
	}
	
	/**
	 * Sets callback method to be called when "Zoom to" popup view button is clicked.
	 * 
	 * @param zoomToCallback
	 */
	public void setZoomToGraphicCallback(ZoomToGraphicCallback zoomToCallback) {
		zoomCallback = zoomToCallback;
	}
	
	/**
	 * Without a user callback, a new default is made on each call. It ignores success and shows
	 * errors in a dialog, posted with invokeLater because the callback may arrive off the event
	 * thread.
	 */
	protected CallbackListener<FeatureEditResult[][]> getEditCallback() {
		CallbackListener<FeatureEditResult[][]> callback = editCallback;
		if (callback == null) callback = new CallbackListener<FeatureEditResult[][]>() {
			
			@Override
			public void onError(final Throwable throwable) {
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						JOptionPane.showMessageDialog(PopupView.this, throwable.getMessage(), "", JOptionPane.ERROR_MESSAGE);
					}
				});
			}
			
			@Override
			public void onCallback(FeatureEditResult[][] objs) {
			}
		};
		return callback;
	}
	
	protected void setupAttachmentsListData() {
		// The results can arrive after the list is shown, so an empty result is skipped until they
		// are stored.
		if (_attachmentInfos != null)
		_listAttachments.setListData(_attachmentInfos);
	}	
	
	/**
	 * Priority: the user zoom callback first. Otherwise a map found from the stored map or the
	 * layer; with no map nothing happens. With an anchor provider, the anchor's screen point is
	 * converted to map-component coordinates and the map zooms by 0.5 around it. Without one, it
	 * zooms to the feature's envelope.
	 */
	protected void handleZoomToGraphicEvent() {
		if (zoomCallback != null)
			zoomCallback.zoomToGraphic(_feature);
		else {
			if (map == null) map = (_layer == null ? null : _layer.getMap());
			if (map == null) return;
			if (anchorProvider != null) {
				// With several pages, the anchor is moved to the current feature before its
				// location is read.
				if (anchorProvider.hasMultiplePages())
					anchorProvider.setFeature(_feature);
				Point pt = anchorProvider.getScreenLocation();
				SwingUtilities.convertPointFromScreen(pt, map);
				map.zoom(0.5, map.toMapPoint(pt.x, pt.y));
			}
			else {
				Envelope env = new Envelope();
				_feature.getGeometry().queryEnvelope(env);
				map.zoomTo(env);
			}
		}
	}
	
	protected void changeAnchorGraphic() {
		// Requires setAnchorProvider to have been called; otherwise anchorProvider is null.
		anchorProvider.setFeature(_feature);
	}
	
	protected void fireOnCancelEditEvent() {
	
		// EventListenerList stores class and listener pairs, so stepping back by 2 visits each
		// listener in reverse order of registration. For two listeners the array length is 4 and i
		// takes 2 then 0.
		Object[] listeners = listenerList.getListenerList();
		
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PopupViewListener.class) {
				((PopupViewListener) listeners[i + 1]).onCancelEdit(new PopupViewEvent(this, PopupViewEvent.POPUPVIEWEVENT_CANCEL_EDIT), _feature);
			}
		}
	}

	protected void fireOnCommitEditEvent() {
		
		Object[] listeners = listenerList.getListenerList();
		
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PopupViewListener.class) {
				((PopupViewListener) listeners[i + 1]).onCommitEdit(new PopupViewEvent(this, PopupViewEvent.POPUPVIEWEVENT_COMMIT_EDIT), _feature);
			}
		}
	}
	
	private void showFeature(Feature feature) {
		if (!forEditing) mediaView.setGraphic(feature);
		
		// Buttons are rebuilt per feature; the leading glue pushes them to the trailing edge.
		toolBar.removeAll();
		toolBar.add(Box.createHorizontalGlue());
		// _feature is stored before the table refresh and the buttons, which read it.
		this._feature = feature;		
		//set title
		titleLabel.setText(popupFields.applyTemplate(feature, popupInfo.getTitle()));
		
		if (showDescription && !forEditing) {
			String descrpiton = popupFields.applyTemplate(feature, popupInfo.getDescription());
			// An empty expanded description hides the description panel instead of showing a blank
			// area.
			if (descrpiton != null && descrpiton.length() > 0) {
				panel_FeatureDescriptionText.setVisible(true);
				featureDescriptionText.setText(descrpiton);
			} else
				panel_FeatureDescriptionText.setVisible(false);
		} else {
			// In edit mode Cancel and Save share the table's model, so both act on the same edited
			// values.
			refreshFieldsTable();
			if (forEditing) {
				FeatureTableModel model = (FeatureTableModel) _tableFields.getModel();
				toolBar.add(createLinkButton(new CancelEditAction(model)));
				toolBar.add(createLinkButton(new SaveEditAction(model)));
			}
		}
		// Zoom to is added for every feature, in both modes.
		toolBar.add(createLinkButton(new ZoomToAction()));
		
		// showAttachments is set only in the read-only branch of setPopupInfo, so edit views never
		// query attachments.
		if (showAttachments)
		// query for attachments
		queryAttachments(feature);
	}
	
	private static void attachArcGISLayer(ArcGISFeatureLayer featureLayer, PopupView popupView, ArcGISPopupInfo popupInfo) {
		// A non-null popup info becomes the layer's only popup info entry, under key 0. The view
		// then receives whatever the layer returns for index 0, and keeps the layer for saves and
		// attachment queries.
		if (popupInfo != null) {
			Map<Integer, ArcGISPopupInfo> infos = new HashMap<Integer, ArcGISPopupInfo>();
			infos.put(0, popupInfo);
			featureLayer.setPopupInfos(infos);
		}
		popupView._layer = featureLayer;
		popupView.setPopupInfo(featureLayer.getPopupInfo(0));
	}	
	
	private static void attachFeatureLayer(FeatureLayer featureLayer, PopupView popupView, ArcGISPopupInfo popupInfo) {
		// Same installation as for the feature-layer overload, but the layer itself is not stored
		// on the view.
		if (popupInfo != null) {
			Map<Integer, ArcGISPopupInfo> infos = new HashMap<Integer, ArcGISPopupInfo>();
			infos.put(0, popupInfo);
			featureLayer.setPopupInfos(infos);
		}
		popupView.setPopupInfo(featureLayer.getPopupInfo(0));
	}
	
	/**
	 * The object id is cast to Integer for a feature layer and to Long for a table; another
	 * attribute type throws ClassCastException. Results arrive later through the callback classes
	 * below.
	 */
	private void queryAttachments(Feature feature) {
		if (feature != null) {
			if (isFeatureLayer(_layer)) {
				ArcGISFeatureLayer featureLayer = (ArcGISFeatureLayer)_layer;
				featureLayer.queryAttachmentInfos((Integer) feature.getAttributeValue(featureLayer.getObjectIdField()), new AttachmentInfoCallback());
			}
			else if (_featureTable != null){
				Long oid = (Long) feature.getAttributeValue(_featureTable.getObjectIdField());
				_featureTable.queryAttachmentInfos(oid, new AttachmentInfoListCallback());
			}
		}
	}
	
	/**
	 * Loads the feature into the model, then measures every row of both columns to find the widest
	 * rendered cell of each.
	 */
	private void refreshFieldsTable() {
		FeatureTableModel model = (FeatureTableModel) _tableFields.getModel(); 
		int maxWidth0 = 0;
		int maxWidth1 = 0;
		model.setFeature(_feature, popupInfo);
		for ( int i = 0; i < model.getRowCount(); i++ ) {
			maxWidth0 = measureColumnWidth(i, 0, maxWidth0);
			maxWidth1 = measureColumnWidth(i, 1, maxWidth1);
		}
		sizeColumn(0, maxWidth0, true);
		sizeColumn(1, maxWidth1, false);
	}
	
	private int measureColumnWidth(int row, int column, int oldWidth) {			
		// If prepareRenderer yields null, the result is 0 rather than the old maximum.
		int width = 0;
		TableCellRenderer rendererFieldValue = _tableFields.getCellRenderer(row, column);
		Component c0 = _tableFields.prepareRenderer(rendererFieldValue, row, column);
		if (c0 != null) {
			width = Math.max(oldWidth, c0.getPreferredSize().width);
		}
		return width;
	}
	
	/**
	 * The width is the larger of content and current preferred width, plus 10 for border and
	 * spacing. Example: content 80 with preferred 75 gives 90. Because the preferred width is fed
	 * back in, it never shrinks between features. Column 0 is also capped, so spare width goes to
	 * the values column.
	 */
	private void sizeColumn(int columnIndex, int contentWidth, boolean specific) {
		int width = contentWidth;
		TableColumn col = _tableFields.getColumnModel().getColumn(columnIndex);
		int cellWidth = Math.max(width, col.getPreferredWidth());
		cellWidth += 1 + 3 + 3 + 3;
		col.setPreferredWidth(cellWidth);
		if (specific) col.setMaxWidth(cellWidth);
	}
	
	private static ArcGISPopupInfo buildPopupInfo(Field[] schema, boolean readOnly) {
		PopupInfo popupInfo = new PopupInfo();
		Map<String, PopupFieldInfo> fieldMap = new HashMap<String, PopupFieldInfo>();
		for (Field field: schema) {
			PopupFieldInfo fieldInfo = new PopupFieldInfo();
			fieldInfo.setFieldName(field.getName());
			fieldInfo.setLabel(field.getAlias());
			// A field is editable only when the schema allows it and the view is not read-only.
			// Date fields get a short-date, 24-hour-time format.
			fieldInfo.setEditable(field.isEditable() && !readOnly);
			fieldInfo.setVisible(true);
			// 50 is the date field type
			if (field.getFieldType() == Field.esriFieldTypeDate) {
				PopupDateFormatValue date = new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.SHORTDATESHORTTIME24);
				fieldInfo.setFormat(date);
			}
			fieldMap.put(field.getName(), fieldInfo);
		}
		popupInfo.setFieldInfos(fieldMap);

		// The returned popup info is constructed directly from the schema and the readOnly flag.
		ArcGISPopupInfo popUp = new ArcGISPopupInfo(schema, readOnly);

		return popUp;
	}
	
	private JButton createLinkButton(Action action) {
	    // Styles the action as a hyperlink: blue, unfilled, borderless, with an underline
	    // attribute added to the button's own font.
	    JButton button = new JButton(action);
	    button.setForeground(new Color(30, 144, 255, 255));
	    button.setContentAreaFilled(false);
	    button.setBorderPainted(false);
	    Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>(); 
	    attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON); 
	    button.setFont(button.getFont().deriveFont(attributes));
	    return button;
	}
	
	/**
	 * A callback method to get the zoom-to feature in order to apply the needed zoom.
	 * 
	 */
	public interface ZoomToGraphicCallback {
		/**
		 * Called when zoom-to button is clicked.
		 * @param feature
		 * 
		 */
		public void zoomToGraphic(Feature feature);
	}
	
	/**
	 * Toolbar action that delegates to handleZoomToGraphicEvent.
	 */
	class ZoomToAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		/**
		 * Create the action.
		 */
		public ZoomToAction() {
			super("Zoom to");
			
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			handleZoomToGraphicEvent();
		}
	}
	
	/**
	 * Refreshes the shared model, then notifies listeners of the cancel. It does nothing when
	 * built with a null model.
	 */
	class CancelEditAction extends AbstractAction {

		private static final long serialVersionUID = 1L;
		private FeatureTableModel model;
		
		/**
		 * Create the action.
		 * @param model 
		 */
		public CancelEditAction(FeatureTableModel model) {
			super("Cancel");
			this.model = model;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (model != null) {
				model.refresh();
				fireOnCancelEditEvent();
			}
		}
	}
	
	class SaveEditAction extends AbstractAction {

		private static final long serialVersionUID = 1L;
		private FeatureTableModel model;
		
		/**
		 * Create the action.
		 */
		public SaveEditAction(FeatureTableModel model) {
			super("Save");
			this.model = model;
		}

		@Override
		public void actionPerformed(ActionEvent e) {			
			// The id is taken before _feature is replaced by the edited copy, so updateFeature
			// targets the original row. If the edited copy cannot be built, the save is abandoned.
			long fid = -1L;
			// For a feature layer, the edited graphic is sent as the single element of the third
			// applyEdits array, with the user or default callback.
			if (model != null) {
				try {
					fid = _feature.getId();
					_feature = model.getFeature();
				} catch (TableException e1) {
					e1.printStackTrace();
					return;
				}
				if (isFeatureLayer(_layer)) {
					((ArcGISFeatureLayer)_layer).applyEdits(null, null, new Graphic[] {(Graphic)_feature}, getEditCallback());
				} else if (_featureTable != null){
					try {
						_featureTable.updateFeature(fid, _feature);
						// After the local update, a feature service table also pushes its edits to
						// the service asynchronously. Errors show in a dialog on the event thread,
						// and success is ignored.
						if (_featureTable instanceof GeodatabaseFeatureServiceTable) ((GeodatabaseFeatureServiceTable)_featureTable).applyEdits(new CallbackListener<List<GeodatabaseEditError>>() {

							@Override
							public void onError(final Throwable e) {
								SwingUtilities.invokeLater(new Runnable() {
									
									@Override
									public void run() {
										JOptionPane.showMessageDialog(PopupView.this, e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
									}
								});
							}
							
							@Override
							public void onCallback(List<GeodatabaseEditError> objs) {
								
							}
						});
					} catch (TableException e1) {
						e1.printStackTrace();
						return;
					}
				}
				// Fires only when the local update did not throw.
				fireOnCommitEditEvent();
			}
		}
	}
	
	/**
	 *
	 * Renders the (1xN) attachments list cell.
	 * 
	 */
	public class AttachmentsListCellRenderer extends JLabel implements ListCellRenderer {
		/**
		 * Shows only the attachment's name; the selection and focus flags are ignored, so every
		 * row looks the same.
		 */
		private static final long serialVersionUID = 1L;

		public AttachmentsListCellRenderer() {
			super();
			setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.blue));
			setBackground(Color.white);
			setForeground(Color.blue);
		}

		public Component getListCellRendererComponent(JList jlist,
				Object obj, int i, boolean bln, boolean bln1) {
			AttachmentInfo attachmentInfo = (AttachmentInfo) obj;
			setText(attachmentInfo.getName());
			return this;
		}
	}
	
	/**
	 *
	 * gets the attachments details for an attachment id (feature layer).
	 * 
	 */
	public class AttachmentInfoCallback implements CallbackListener<AttachmentInfo[]> {

		/**
		 * After an error, later results from this query are ignored. Each query uses a new
		 * instance, so one failure does not block the next feature.
		 */
		private boolean cancelled;
		
		@Override
		public void onCallback(AttachmentInfo[] objs) {
			if (!cancelled) {
				// The array is stored on the callback thread; the list is updated on the event
				// thread.
				_attachmentInfos = objs;
				SwingUtilities.invokeLater(new Runnable() {						
					@Override
					public void run() {
						setupAttachmentsListData();
					}
				});
			}
		}

		@Override
		public void onError(Throwable e) {
			cancelled = true;
		}
	}
	
	/**
	 *
	 * gets the attachments details for an attachment id (feature table).
	 * 
	 */
	public class AttachmentInfoListCallback implements CallbackListener<List<AttachmentInfo>> {

		private boolean cancelled;
		
		@Override
		public void onCallback(List<AttachmentInfo> objs) {
			if (!cancelled) {
				// The list is turned into an array so both query paths share
				// setupAttachmentsListData.
				_attachmentInfos = objs.toArray(new AttachmentInfo[0]);
				SwingUtilities.invokeLater(new Runnable() {						
					@Override
					public void run() {
						setupAttachmentsListData();
					}
				});
			}
		}

		@Override
		public void onError(Throwable e) {
			cancelled = true;
		}
	}
	
	/**
	 * Computed in setPopupInfo and read by showFeature to choose between the description and the
	 * table.
	 */
	private boolean showDescription;
	private boolean showAttachments;
	/**
	 * Fixed at construction; it decides which components exist and which buttons are added.
	 */
	private boolean forEditing;
	private boolean fieldsHidden = false;
	
	/**
	 * Keys for the two CardLayout cards.
	 */
	private static final String FEATURE_FIELDS_CARD = "FeatureFields";
	private static final String FEATURE_DESCRIPTION_CARD = "FeatureDescription";
	private JLabel titleLabel;
	private JPanel cardsPanel;
	protected JTable _tableFields;
	private PopupMediaView mediaView;
	private JPanel panelAttachments;
	
	private PopupInfo popupInfo;
	private TemplateFormatter popupFields;
	protected Feature _feature;
	protected GeodatabaseFeatureTable _featureTable;
	protected AttachmentInfo[] _attachmentInfos;
	protected JList _listAttachments;
	private JToolBar toolBar;
	private CallbackListener<FeatureEditResult[][]> editCallback;
	private EventListenerList listenerList = new EventListenerList();
	private ZoomToGraphicCallback zoomCallback;
	/**
	 * Set only through setAnchorProvider; while null, zoom falls back to the feature envelope.
	 */
	private PopupController anchorProvider;
	private JPanel panel_FeatureDescriptionText;
	private JTextPane featureDescriptionText;
	protected GraphicsLayer _layer;
	private JMap map;	
	
	/**
	 * True only for an ArcGISFeatureLayer. This selects the layer path over the table path for
	 * attachments and saves.
	 */
	boolean isFeatureLayer(GraphicsLayer layer) {
		return layer == null ? false : layer instanceof ArcGISFeatureLayer;
	}
	
	void setAnchorProvider(PopupController popupController) {
		anchorProvider = popupController;
	}	
}
