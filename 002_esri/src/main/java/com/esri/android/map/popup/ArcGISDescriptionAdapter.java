/*
 * Shows a popup's description as HTML in one WebView, which is the adapter's only row. The
 * constructor builds the WebView on the UI thread and fills field placeholders in the description.
 * It then applies the background and text colors through applyStyle. getView hands back that same
 * WebView and attaches touch forwarding to it once.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.map.popup.PopupInfo;

import java.util.EnumSet;
import java.util.Set;

public class ArcGISDescriptionAdapter extends ArcGISAttributesAdapter implements IPopupStylable{

	WebView webView;
	String description;
	private boolean touchListenerAttached = false;
	
	public ArcGISDescriptionAdapter(Context context, final Popup p) throws Exception{
		super(context, p);
		
		// The WebView is created via runOnUiThread, which may post the work for later when called
		// off the UI thread, so webView can still be null when getView runs.
		if(context instanceof Activity){
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView = new WebView(mContext);
					PopupInfo pInfo = mPopup.popupInfo;
					if(pInfo != null)
						description = mValueFormat.replaceFieldPlaceholders(mFeatureType, pInfo.getDescription());
					ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
					applyStyle(style, STYLE_ELEMENT.POPUP_BACKGROUND);
					// This must follow the description assignment, because the FIELD_VALUE style
					// is what loads the HTML.
					applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);
				}});
		}else{
			throw new Exception("The WebView cannot be created");
		}
	}

	@Override
	public int getCount() {
		return 1;
	}
	
	@Override
	public void refresh() {

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(webView == null) return null;
			if(!touchListenerAttached){
				// forward every touch to the parent; the WebView itself ignores move events
				webView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						parent.onTouchEvent(MotionEvent.obtain(event));
						// Move events return false, so the WebView never consumes a drag and only
						// the parent acts on it.
						if(event.getAction() != MotionEvent.ACTION_MOVE){
							return webView.onTouchEvent(event);					
						}
						else
							return false;
					}
				});
				// The flag keeps repeated getView calls from replacing the listener, so the parent
				// captured on the first call stays in use.
				touchListenerAttached = true;
			}
		return webView;
	}

	@Override
	public Set<STYLE_ELEMENT> getRegisteredStyle() {
		return EnumSet.of(STYLE_ELEMENT.POPUP_BACKGROUND, STYLE_ELEMENT.FIELD_VALUE);
	}

	@Override
	public void applyStyle(ArcGISPopupStyle pStyle, STYLE_ELEMENT styleElement) {
		if(STYLE_ELEMENT.POPUP_BACKGROUND.equals(styleElement)){
			webView.setBackgroundColor(pStyle.getPopupBackgroundColor());
		}else if(STYLE_ELEMENT.FIELD_VALUE.equals(styleElement)){
			if(description != null && !"".equals(description)){
				// Masking drops the alpha byte, for example 0xFF336699 gives "#336699".
				String colorHex = String.format("#%06X", (0xFFFFFF & pStyle.getFieldValueColor())); 
				String html = "<font color='" +colorHex + "'>" + description + "</font>";
				webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			}
		}

	}
}
