/*
 * AWT event whose source is a PopupView, with ids from 2000: 2000 zoom to graphic, 2001 cancel
 * edit and 2002 commit edit, the last id in the range. getPopup casts the source back, so the
 * source must be a PopupView.
 */
package com.esri.map.popup;

import java.awt.AWTEvent;
import java.awt.Event;

public class PopupViewEvent extends AWTEvent {

	private static final long serialVersionUID = 1;

	public final static int POPUPVIEWEVENT_FIRST = 2000;
	public final static int POPUPVIEWEVENT_ZOOM_TO_GRAPHIC = POPUPVIEWEVENT_FIRST;
	public final static int POPUPVIEWEVENT_CANCEL_EDIT = POPUPVIEWEVENT_FIRST + 1;
	public final static int POPUPVIEWEVENT_COMMIT_EDIT = POPUPVIEWEVENT_FIRST + 2;
	public final static int MAPEXTENT_LAST = POPUPVIEWEVENT_COMMIT_EDIT;

	public PopupViewEvent(Event event) {
		super(event);
	}

	public PopupViewEvent(Object source, int id) {
		super(source, id);
	}

	public PopupView getPopup() {
		return ((PopupView) source);
	}
	
}
