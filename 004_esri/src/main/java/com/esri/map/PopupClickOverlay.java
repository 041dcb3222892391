package com.esri.map;

import com.esri.core.map.Graphic;
import com.esri.map.popup.PopupDialog;
import com.esri.map.popup.PopupView;

import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * PopupClickOverlay handles mouse click events for displaying popups.
 */
class PopupClickOverlay extends MapOverlay
{
	private static final long serialVersionUID = -5956937673344593535L;
	
	/** The MarkerLayer to which this overlay belongs. */
	private MarkerLayer owner	= null;
	
	/** The PopupDialog for this overlay. */
	private PopupDialog popupDialog	= null;
	
	/** Constructor */
	PopupClickOverlay(MarkerLayer owner)
	{
		this.owner	= owner;
	}
	
	/**
	 * Any exception is printed and swallowed, and the finally block always passes the click on to
	 * the base overlay.
	 */
	@Override
	public void onMouseClicked(MouseEvent e)
	{
		try
		{
			// Find out the IDs of graphics that intersect with the mouse click.
			final int[] graphicIDs = owner.getGraphicIDs(e.getX(), e.getY(), 0);
			// No hit means no popup and no change to an existing dialog.
			if (graphicIDs == null || graphicIDs.length < 1)
				return;

			// Collect the graphics for the hit IDs. 
			final Graphic[] graphics = new Graphic[graphicIDs.length];
			for (int i = 0; i < graphicIDs.length; i++)
			{
				Graphic graphic	= owner.getGraphic(graphicIDs[i]);
		    	graphics[i]	= graphic;
			}

	    	// Show a popup populated with the graphics.
			showPopup(owner, graphics, e.getPoint());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			super.onMouseClicked(e);
		}
	}
	
	/**
     * Shows a popup anchored by the current mouse cursor location, populated with the supplied
     * graphics.
	 */
	private void showPopup(final MarkerLayer marker, final Graphic[] graphics, Point anchorPoint)
	{
		if (graphics.length < 1)
		{
			return;
		}		
		
		// Create a new popup view for each selected graphic and connect it to the image marker layer.
		JComponent[] components = new JComponent[graphics.length];
		for (int i = 0; i < graphics.length; i++)
		{
			final Graphic graphic	= graphics[i];
			
			PopupView popupView = marker.createPopupView(graphic.getAttributes());

	    	// Update the popup title to reflect the shown graphic's title.
			popupView.addComponentListener(new ComponentListener() {
				
				// Each listener captures its own graphic, but it reads popupDialog when the event
				// fires, so it always retitles the most recently created dialog.
				@Override
				public void componentShown(ComponentEvent e) {
					if(popupDialog != null) {
						popupDialog.setTitle(marker.getTitle(graphic.getAttributes()));
					}
				}
				
				@Override
				public void componentResized(ComponentEvent e) {}
				
				@Override
				public void componentMoved(ComponentEvent e) {}
				
				@Override
				public void componentHidden(ComponentEvent e) {}
			});
			
			popupView.setGraphic(marker, graphic);
			components[i]	= popupView;
		}
		
		
		// Create the popup linked to the first graphic. 
		popupDialog	= getMap().createPopup(components, graphics[0]);
		popupDialog.setAnchorPoint(anchorPoint);
    	// The dialog opens on the first graphic, so its title is set up front.
    	popupDialog.setTitle(marker.getTitle(graphics[0].getAttributes()));
    	popupDialog.setVisible(true);
	}
}
