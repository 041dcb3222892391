/*
 * Builds the header row of a popup: a symbol swatch on the left, and to its right a title, an
 * edit-info line and a geometry-info line stacked top to bottom. The constructor creates and lays
 * out the four child views, registers with the popup's style so applyStyle can restyle the
 * background and title, and then calls refresh. refresh fills the title through ArcGISValueFormat,
 * builds a relative "Created/Edited … ago" sentence from the feature's edit-tracking fields via
 * buildEditInfo, getStringResource and formatTimeValue, and asks the MapView to draw the feature's
 * symbol into a bitmap. Once a caller supplies an image through any setSymbol overload, symbolSet
 * stays true and refresh no longer replaces the swatch.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.internal.util.DateUtil;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArcGISTitleView extends RelativeLayout implements ArcGISPopupStyle.IPopupStylable, PopupRefreshable {
	private final static int DEFAULT_PADDING_LEFT = 1;
	private final static int DEFAULT_PADDING_TOP = 1;
	private final static int DEFAULT_PADDING_RIGHT = 2;
	private final static int DEFAULT_PADDING_BOTTOM = 2;
	private int paddingLeft = DEFAULT_PADDING_LEFT;
	private int paddingTop = DEFAULT_PADDING_TOP;
	private int paddingRight = DEFAULT_PADDING_RIGHT;
	private int paddingBottom = DEFAULT_PADDING_BOTTOM;
	/**
	 * Measured in dp; every use goes through PopupUtil.convertDpInPixels, both for the swatch
	 * layout params and for the bitmap size in refresh.
	 */
	public static final int SWATCH_SIZE = 48; // 48x48 dp for swatch size,
	 //needs to be a public value for anyone who may wish to customize the popup.
	
	public static final int USER_ID = 0;
	/**
	 * Indexes into strKeywords in buildEditInfo, so the order must match that array; index 0 is
	 * filled from the user id, the rest come from formatTimeValue.
	 */
	public static final int MINUTES = 1;
	public static final int HOURS = 2;
	public static final int WEEKDAY = 3;
	public static final int FORMATTED_DATE = 4;
	public static final int FORMATTED_TIME = 5;
		
	/**
	 * Int arithmetic is enough here: a week is 604,800,000 ms, well below Integer.MAX_VALUE.
	 */
	public static final int ONE_MINUTE_IN_MS = 1000 * 60;
	public static final int ONE_HOUR_IN_MS = 1000 * 60 * 60;
	public static final int ONE_DAY_IN_MS = ONE_HOUR_IN_MS * 24;
	public static final int ONE_WEEK_IN_MS = ONE_DAY_IN_MS * 7;
	
	/**
	 * Fallback templates, used when no string resource of the matching name exists; a prefix and a
	 * suffix are joined, e.g. DEFAULT_EDITED_BY_TEXT + DEFAULT_HOURS_AGO gives "Edited by
	 * ${userId} ${hours} hours ago", and the leading space on each suffix separates the two parts.
	 */
	public static final String DEFAULT_CREATED_TEXT = "Created";
	public static final String DEFAULT_EDITED_TEXT = "Edited";
	public static final String DEFAULT_CREATED_BY_TEXT = DEFAULT_CREATED_TEXT + " by ${userId}";
	public static final String DEFAULT_EDITED_BY_TEXT = DEFAULT_EDITED_TEXT + " by ${userId}";
	public static final String DEFAULT_SECONDS_AGO = " seconds ago";
	public static final String DEFAULT_A_MINUTE_AGO = " a minute ago";
	public static final String DEFAULT_MINUTES_AGO = " ${minutes} minutes ago";
	public static final String DEFAULT_AN_HOUR_AGO = " an hour ago";
	public static final String DEFAULT_HOURS_AGO = " ${hours} hours ago";
	public static final String DEFAULT_WEEKDAY = " on ${weekday} at ${formattedTime}";
	public static final String DEFAULT_FULL = " on ${formattedDate} at ${formattedTime}";
	

	private TextView titleView;
	private TextView geometryInfoView;
	private TextView editInfoView;
	private ImageView symbolView;
	Popup popup;
	ArcGISValueFormat valueFormat;
	Symbol symbol;
	MapView mapView;
	/**
	 * True once a caller has set the swatch image directly; refresh then leaves symbolView alone.
	 */
	private boolean symbolSet;

	@SuppressWarnings("deprecation")
	public ArcGISTitleView(Context context, Popup popup, MapView mapView) {
		super(context);
		this.popup = popup;
		this.mapView = mapView;
		// Taken from the feature at construction and may be null, in which case refresh tries to
		// derive one from the popup info.
		this.symbol = popup.feature.getSymbol();
		this.valueFormat = new ArcGISValueFormat(popup);
		ArcGISPopupStyle style = (ArcGISPopupStyle) this.popup.getLayout().getStyle();
		// Register of style changes.
		style.registerStylable(this);
		
		// The title view.
		titleView = new TextView(this.getContext());
		// Ids 1 to 4 let the RelativeLayout RIGHT_OF and BELOW rules refer to sibling views, so
		// they must stay distinct within this layout.
		titleView.setId(1);
		titleView.setPadding(10, 0, 0, 0);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getPopupTitleFontSize());
			titleView.setTypeface(style.getPopupTitleFontType(), style.getPopupTitleFontStyle());
			titleView.setTextColor(style.getPopupTitleColor());
		
		geometryInfoView = new TextView(this.getContext());
		geometryInfoView.setId(2);
		geometryInfoView.setPadding(10, 0, 0, 0);
		
		// The date created info view.
		editInfoView = new TextView(this.getContext());
		editInfoView.setId(3);
		editInfoView.setPadding(10, 0, 0, 0);
		
		// The symbol view.
		symbolView = new ImageView(this.getContext());
		symbolView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		symbolView.setId(4);
		symbolView.setFocusable(true);
		symbolView.setFocusableInTouchMode(true);
		// CENTER keeps the bitmap, which refresh draws at the swatch's pixel size, unscaled.
		symbolView.setScaleType(ImageView.ScaleType.CENTER); //no scale 1:1 image set.
		
		final int swatchSize = PopupUtil.convertDpInPixels(getContext(), SWATCH_SIZE);
		
		//Assemble the title layout.
		LayoutParams p = new LayoutParams(swatchSize, swatchSize);
		// -1 is RelativeLayout.TRUE, the value a verb-only rule such as ALIGN_PARENT_LEFT expects.
		p.addRule(ALIGN_PARENT_LEFT, -1);
		this.addView(symbolView, p);
		
		// Title, edit info and geometry info all sit right of the swatch; BELOW chains them
		// vertically in that order.
		LayoutParams titleViewp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleViewp.addRule(RelativeLayout.RIGHT_OF, symbolView.getId());
		this.addView(titleView, titleViewp);
		
		LayoutParams editInfoViewp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editInfoViewp.addRule(RelativeLayout.RIGHT_OF, symbolView.getId());
		editInfoViewp.addRule(RelativeLayout.BELOW, titleView.getId());
		this.addView(editInfoView, editInfoViewp);
		
		LayoutParams geometryInfoViewp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		geometryInfoViewp.addRule(RelativeLayout.RIGHT_OF, symbolView.getId());
		geometryInfoViewp.addRule(RelativeLayout.BELOW, editInfoView.getId());
		this.addView(geometryInfoView, geometryInfoViewp);

		// Runs last because it writes into all four child views.
		this.refresh();
	}
	
	@Override
	public void refresh(){
		
		//compute the titleView
		if (this.popup.popupInfo != null ){
			// With a null field info, formatValue takes the placeholder path and replaces each
			// {fieldName} in the title with the feature's formatted attribute value.
			String title = valueFormat.formatValue(popup.mFeatureType, popup.popupInfo.getTitle(), null);
            // A title that reads "null" in any letter case is shown as blank.
            if (title == null || "null".equalsIgnoreCase(title))
            	title = "";
			titleView.setText(title);
		}
		
		// calculate the editInfoView
		String editInfo = buildEditInfo();
		// buildEditInfo returns null when there is nothing to report, and setEditInfo then hides
		// the line.
		setEditInfo(editInfo);
		
		//calculate the symbol
		/*  The symbol view image is computed unless the user has set an image on
		 *  this view. The geometry drawn depends on the geometry type of the graphic.
		 */
		if (this.mapView != null && !symbolSet && (symbol == null || symbol instanceof Symbol)){
			Bitmap bitmap = null;
	    	// When the feature carried no symbol, one is built from the graphic using the ArcGIS
	    	// popup info.
	    	if (symbol == null && popup.popupInfo != null && popup.feature != null && popup.popupInfo instanceof ArcGISPopupInfo)
	    		this.symbol = ((ArcGISPopupInfo)this.popup.popupInfo).createSymbolFromGraphic(this.popup.getGraphic());
	    	
	    	// A feature without geometry is drawn as a point.
	    	Geometry.Type type = this.popup.feature.getGeometry() == null? 
					Geometry.Type.POINT : this.popup.feature.getGeometry().getType();
			Geometry geom = null;
			final int swatchSize = PopupUtil.convertDpInPixels(getContext(), SWATCH_SIZE);
			int width = swatchSize;
			int height = swatchSize;
			
			// The swatch geometry is laid out in pixel coordinates of a width × height bitmap:
			// areas fill the whole square, lines run corner to corner, and points sit in the
			// middle.
			switch (type){
			case ENVELOPE:
			case MULTIPOINT:
			case POLYGON:
				//draw a filled square
				//due to the scale is not 1:1, need to convert DIPS to pixels
				geom = new Polygon();
				((Polygon) geom).startPath(0, 0);
				((Polygon) geom).lineTo(0, width);
				((Polygon) geom).lineTo(height, width);
				((Polygon) geom).lineTo(height, 0);
				((Polygon) geom).lineTo(0, 0);
				break;
			case LINE:
			case POLYLINE:
				//draw a diagonal line
				//due to the scale is not 1:1, need to convert DIPS to pixels
				geom = new Polyline();
				((Polyline) geom).startPath(0, 0);
				((Polyline) geom).lineTo(width, height);
				break;
			default: //includes POINT
				//draw point in the center of the swatch box
				if (this.symbol != null && (this.symbol instanceof MarkerSymbol)){
					// A marker's size in dp becomes the bitmap size; a size that converts to 0 or
					// less falls back to the swatch size, so a marker of height 0 still gets a 48
					// dp tall image.
					height = PopupUtil.convertDpInPixels(getContext(), (int) ((MarkerSymbol)symbol).getHeight());
					height = height > 0 ? height : swatchSize;
					width = PopupUtil.convertDpInPixels(getContext(), (int) ((MarkerSymbol)symbol).getWidth());
					width = width > 0 ? width : swatchSize;
				}
				// A text symbol gets sample text and is anchored at the origin instead of the
				// centre; this changes the text of the symbol object held in this.symbol.
				if (this.symbol != null && (this.symbol instanceof TextSymbol)){
					((TextSymbol) this.symbol).setText("abc");
					geom = new Point(0, 0);
				}else {
					geom = new Point(width / 2, height / 2);
				}
				break;
			}
	    	
	    	//draw symbol to image and store it in the view.
	    	
	    	bitmap = mapView.createSymbolImage(symbol, geom, width, height, 
	    			popup.getLayout().getStyle().getPopupBackgroundColor());
	    	
			if (symbolView != null)
				symbolView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Returns "" when the popup info is not ArcGIS, null when there is no edit-fields info or
	 * neither a date nor a user id to show, and otherwise the filled-in sentence.
	 */
	private String buildEditInfo() {
		if(!(popup.popupInfo instanceof ArcGISPopupInfo))
            return "";
     
        ArcGISPopupInfo info = (ArcGISPopupInfo) popup.popupInfo;
        if (info == null)
        	 return "";
        	
        
        EditFieldsInfo editFieldsInfo = info.getEditFieldsInfo();
        if (editFieldsInfo == null)
            return null;
       
        
        
        String editor = (editFieldsInfo.getEditorField() == null) ? null : 
            (String) popup.feature.getAttributeValue(editFieldsInfo.getEditorField());
        
        Object editDate = (editFieldsInfo.getEditDateField() == null) ? null : popup.feature.getAttributeValue(editFieldsInfo.getEditDateField());
        
        // the values used in substitution of ${...<keyword>...} in default strings.
        String strKeywords[] = {"userId", "minutes", "hours", "weekday", "formattedDate", "formattedTime"};
        String userId = null;
        String dateInfo = "";
        
        // The entry counts as a creation only when both the editor and the edit date are null; any
        // editor or edit-date value makes it an edit.
        EditInfo.ACTION_TYPE actionType = (editor == null && editDate == null) ? EditInfo.ACTION_TYPE.CREATION : EditInfo.ACTION_TYPE.EDIT;
        Object obj = null;
        String strDefaultText = "", strRCString = "";
    	switch(actionType){
        case EDIT:
        	userId = (String) popup.feature.getAttributeValue(editFieldsInfo.getEditorField());
        	if (userId != null && userId.length() != 0){
        		strDefaultText = DEFAULT_EDITED_BY_TEXT;
        		// Resource-name prefix; a suffix for the time bucket is appended below, e.g.
        		// "ags_edit_user_hours_ago".
        		strRCString = "ags_edit_user";
        	} else {
        		strDefaultText = DEFAULT_EDITED_TEXT;
        		strRCString = "ags_edit";
        	} 		
			obj = popup.feature.getAttributeValue(editFieldsInfo.getEditDateField());
			break;        	
        case CREATION:
        default:
        	userId = (String) popup.feature.getAttributeValue(editFieldsInfo.getCreatorField());
        	if (userId != null && userId.length() != 0){
        		strRCString = "ags_creation_user";
        		strDefaultText = DEFAULT_CREATED_BY_TEXT;
        	} else {
        		strDefaultText = DEFAULT_CREATED_TEXT;
        		strRCString = "ags_creation";
        	}
			obj = popup.feature.getAttributeValue(editFieldsInfo.getCreationDateField());
        	break;
        } // end switch
    
        long dateInMS = 0;
        Calendar calendar = null;
        
        // Buckets by age: 90,000 ms lies between one and two minutes and gives "a minute ago",
        // while 3 hours (10,800,000 ms) gives the hours template. A date in the future has a
        // negative difference and lands in the seconds bucket.
        if (obj != null && String.valueOf(obj).length() != 0){
        	dateInMS = DateUtil.toMillis(obj);
        	
        	long currentTime = System.currentTimeMillis();
        	
        	calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateInMS);
            long timeDiff = currentTime - dateInMS;
            
            if (timeDiff < ONE_MINUTE_IN_MS)
            	dateInfo = this.getStringResource(strRCString + "_seconds_ago", strDefaultText + DEFAULT_SECONDS_AGO);
            else if ((ONE_MINUTE_IN_MS <= timeDiff) && (timeDiff < ONE_MINUTE_IN_MS * 2))
            	dateInfo = this.getStringResource(strRCString + "_a_minute_ago", strDefaultText + DEFAULT_A_MINUTE_AGO);
            else if (timeDiff < ONE_HOUR_IN_MS){
            	dateInfo = this.getStringResource(strRCString + "_minutes_ago", strDefaultText + DEFAULT_MINUTES_AGO);
            } else if ((ONE_HOUR_IN_MS <= timeDiff) && (timeDiff < ONE_HOUR_IN_MS * 2)){
            	dateInfo = this.getStringResource(strRCString + "_an_hour_ago", strDefaultText + DEFAULT_AN_HOUR_AGO);
            } else if (timeDiff < ONE_DAY_IN_MS){
            	dateInfo = this.getStringResource(strRCString + "_hours_ago", strDefaultText + DEFAULT_HOURS_AGO);
            } else if ((ONE_DAY_IN_MS <= timeDiff) && (timeDiff < ONE_WEEK_IN_MS)){
            	dateInfo = this.getStringResource(strRCString + "_weekday", strDefaultText + DEFAULT_WEEKDAY);
            } else {
            	dateInfo = this.getStringResource(strRCString + "_full", strDefaultText + DEFAULT_FULL);
            }
        } else if (userId != null && userId.length() != 0){
        	dateInfo = getStringResource(strRCString, strDefaultText);
		} else {
        	return null;
        }
                	
        // Each ${keyword} is replaced everywhere it occurs; quoteReplacement keeps "$" or "\"
        // inside a value from being read as group references, and a null value becomes empty text.
        for (int i = 0; i < strKeywords.length; i++){
        	Pattern p = Pattern.compile(String.format("\\$\\{%1$s\\}", strKeywords[i]));
    		Matcher m =  p.matcher(dateInfo);
    		if (m.find()) {
        		String value = null;
        		if (i == USER_ID)
        			value = userId;
        		else
        			value = formatTimeValue(i, calendar);
        		
        		dateInfo = m.replaceAll(value == null ? "": Matcher.quoteReplacement(value));
        	}
    	} // end for
        
        return dateInfo;
	}

	/**
	 * getIdentifier returns 0 when no string of that name exists in the app package, which selects
	 * the built-in default.
	 */
	private String getStringResource(String resourceName, String defaultString){
		//look up R.string.<resourceName>, falling back to the default string
		Resources res = this.getContext().getResources();
		int id = res.getIdentifier(resourceName, "string", this.getContext().getPackageName());
		return id == 0 ? defaultString : res.getString(id);
	}
	
	private long elapsedMillis(Calendar calendar){
		return System.currentTimeMillis() - calendar.getTimeInMillis();
	}
	
	/**
	 * Returns null when calendar is null, for USER_ID, or when formatting throws, which leaves the
	 * placeholder empty. Minutes and hours are recomputed from the current time and truncated,
	 * e.g. 150,000 ms / 60,000 gives "2".
	 */
	private String formatTimeValue(int index, Calendar calendar) {
		String value = null;
		if (calendar != null){
			try {
				switch (index){
				case USER_ID:
					break;
				case FORMATTED_DATE:
					value = DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime());
					break;
				case FORMATTED_TIME:
					value = DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
					break;
				case HOURS:
					value = Long.toString(elapsedMillis(calendar) / ONE_HOUR_IN_MS);
					break;
				case MINUTES:
					value = Long.toString(elapsedMillis(calendar) / ONE_MINUTE_IN_MS);
					break;
				case WEEKDAY:
					// "EEEE" gives the full weekday name in the default locale.
					SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
					value = sdf.format(calendar.getTime());
					break;
				}
			} catch (Exception e) {
				Log.e("PopupView", "Date = " + calendar.getTime().toLocaleString(),e);
			}
	    } 
		return value;
	}

	/**
	 * refresh overwrites this text whenever the popup has popup info.
	 */
	public void setTitle(String title){
		if (this.titleView != null)
			this.titleView.setText(title);
	}

	/**
	 * Marks the image as set by the caller, so refresh no longer draws a swatch.
	 */
	public void setSymbol(Bitmap symbol) {
		// The flag is set only when the image view exists, so refresh keeps drawing swatches
		// otherwise.
		if (this.symbolView != null){
			this.symbolView.setImageBitmap(symbol);
			symbolSet = true;
		}
	}
	
	/**
	 * Sets the symbol for the popup window to use by setting a drawable.
	 * @param symbol
	 */
	public void setSymbol(Drawable symbol){
		if (this.symbolView != null){
			this.symbolView.setImageDrawable(symbol);
			symbolSet = true;
		}
	}
	
	/**
	 * Sets the symbol for the popup window to use by setting a resource id.
	 * @param symbolResourceId
	 */
	public void setSymbol(int symbolResourceId){
		if (this.symbolView != null){
			this.symbolView.setImageResource(symbolResourceId);
			symbolSet = true;
		}
	}
	
	/**
	 * Returns the current symbol the graphic in popup is using based
	 * on the host graphic in the Popup. This allows the developer to 
	 * customize the symbol for the popup.
	 */
	public com.esri.core.symbol.Symbol getSymbol() {
		// After refresh this may be the symbol derived from the popup info, or a text symbol whose
		// text was replaced with "abc".
		return this.symbol;
	}

	/**
	 * Paints the geometry info on this view. It is formatted using italic font 
	 * for paramenter "geometryInfo"
	 * 
	 * @param geometryInfo the geometry info to display on this view.
	 */
	public void setGeometryInfo(String geometryInfo){	
		// The italic span covers the whole text.
		if (this.geometryInfoView != null){
			SpannableString span = SpannableString.valueOf(geometryInfo);
			span.setSpan(new StyleSpan(Typeface.ITALIC), 0, span.length(), 0);
			geometryInfoView.setText(span);
			geometryInfoView.setVisibility(TextView.VISIBLE);
		} else 
			geometryInfoView.setVisibility(TextView.GONE);
	}
	
	/**
	 * Sets the edit information on this view. The input string will be displayed as italic.
	 * A null value hides the edit information.
	 * @param editInfo
	 */
	public void setEditInfo(String editInfo){
		if (this.editInfoView != null) {
			if (editInfo == null){
				editInfoView.setVisibility(TextView.GONE);
			} else {
				SpannableString span = SpannableString.valueOf(editInfo);
				// Flag 0 applies the span with default behaviour across the full length.
				span.setSpan(new StyleSpan(Typeface.ITALIC), 0, span.length(), 0);
				editInfoView.setText(span);
				editInfoView.setVisibility(TextView.VISIBLE);
			}
		}
		
	}

	/**
	 * Gets the current mapview hosted by this graphic in popup window
	 * @return the mapview
	 */
	public MapView getMapView(){
		return mapView;
	}

	/**
	 * Sets the mapview as this popup's mapview. 
	 * @param mapView
	 */
	public void setMapView(MapView mapView) {
		// refresh skips drawing the swatch while the map view is null, so a map view set here
		// takes effect at the next refresh call.
		this.mapView = mapView;
	}

	@Override
	public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element) {
		// Only the two elements listed in getRegisteredStyle are handled; any other element is
		// ignored.
		switch (element){
		case POPUP_BACKGROUND:
			this.setBackgroundColor(style.getPopupBackgroundColor());
			break;
		case POPUP_TITLE:
			// The title view.
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getPopupTitleFontSize());
				titleView.setTypeface(style.getPopupTitleFontType(), style.getPopupTitleFontStyle());
				titleView.setTextColor(style.getPopupTitleColor());
			break;
		}
		
	}

	@Override
	public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
		// Tells the style which elements this view wants applyStyle calls for; a new set is built
		// on every call.
		return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_TITLE);
	}
}
