package com.esri.core.internal.htmlpane;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.UIFactory;
import com.esri.core.map.CallbackListener;
import com.esri.map.LocationOnMap;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HtmlPaneFactory implements UIFactory{

	/**
	 * Creates JtextPane that displays HTML
	 * 
	 * @param HTMLText
	 *            HTML text to render in this Pane
	 * @param owner
	 *            Component to place this Pane in
	 * @param location
	 *            Location on map that will be converted to location on component provided
	 */

	public static JTextPane createHtmlPane(String HTMLText, JComponent owner, LocationOnMap location) {

		// The height of 30 is a default. The width follows the owner's current width, which is 0
		// if the owner has not been laid out yet.
		return createHtmlPaneSized(HTMLText, owner, location, new Dimension(owner.getWidth(), 30));

	}

	/**
	 * Creates and aligns JtextPane that displays HTML. Allows setting dimensions for the pane.
	 * 
	 * @param HTMLText
	 *            HTML text to render in this Pane
	 * @param owner
	 *            Component to place this Pane in
	 * @param location
	 *            Location on map that will be converted to location on component provided
	 * @param paneSizeAndLocation
	 *            Size of pane
	 */

	public static JTextPane createHtmlPaneSized(String HTMLText, final JComponent owner, LocationOnMap location,
			Dimension paneSizeAndLocation) {

		final JTextPane pane = new JTextPane();

		// Null text yields a blank pane with no size, position or link handling.
		if (HTMLText == null) {
			return pane;
		}
		// The content type must be set before setText, so the text is parsed as HTML rather than
		// shown as raw markup.
		pane.setContentType("text/html");

		// Swing's HTML kit fires hyperlink events only while the pane is not editable.
		pane.setEditable(false);
		// Transparent so that the map stays visible behind the text.
		pane.setOpaque(false);
		pane.setText(HTMLText);

		pane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e == null || e.getURL() == null) {
					return;
				}
				if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
					// Activating a link opens it. Hovering shows its address as a tooltip, and
					// leaving the link clears the tooltip.
					BrowserLauncher.openUrl(e.getURL().toString());
				} else if (HyperlinkEvent.EventType.ENTERED == e.getEventType()) {
					pane.setToolTipText(e.getURL().toString());
				} else if (HyperlinkEvent.EventType.EXITED == e.getEventType()) {
					pane.setToolTipText(null);
				}

			}

		});

		// Set the size before aligning, because alignment reads the pane's width and height.
		pane.setSize(paneSizeAndLocation);

		alignToComponent(pane, owner, location);

		return pane;
	}

	/**
	 * Aligns component on a map component
	 */

	public static void alignToComponent(JComponent paneToAlign, JComponent owner, LocationOnMap location) {

		// The position is computed once from the current sizes and does not follow later resizes
		// of the owner.
		paneToAlign.setLocation(LocationOnMap.getAbsoluteLocation(owner.getWidth(), owner.getHeight(),
				paneToAlign.getWidth(), paneToAlign.getHeight(), location));
	}


	@Override
	public TaskListener<?> getListener(CallbackListener<?> callback) {
		// Records whether this listener is being created on the Swing event dispatch thread.
		TaskListener<?> listener = new com.esri.core.tasks.CallbackTaskListener<Object>(
				(CallbackListener<Object>) callback, SwingUtilities.isEventDispatchThread());

		return listener;
	}

}
