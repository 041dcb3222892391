/*
 * Builds the header of a popup: a symbol swatch on the left, with the title, an edit line and a
 * geometry line stacked to its right. The constructor creates and positions the four child views,
 * registers with the popup style and calls refresh(). refresh() fills the title through
 * ArcGISValueFormat, composes the created/edited text in buildEditInfo, and asks the MapView to
 * render the feature's symbol onto a sample geometry. The setSymbol overloads set a flag that
 * stops refresh() from redrawing the swatch. applyStyle() re-applies the title font and background
 * color when the shared style changes.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArcGISTitleView extends RelativeLayout implements ArcGISPopupStyle.IPopupStylable, 
	PopupRefreshable {
	
	/**
	 * Padding around the swatch image, in pixels, applied once in the constructor.
	 */
	private int symbolPaddingLeft = DEFAULT_SYMBOL_PADDING_LEFT;
	private int symbolPaddingTop = DEFAULT_SYMBOL_PADDING_TOP;
	private int symbolPaddingRight = DEFAULT_SYMBOL_PADDING_RIGHT;
	private int symbolPaddingBottom = DEFAULT_SYMBOL_PADDING_BOTTOM;
	private static final int DEFAULT_SYMBOL_PADDING_LEFT    = 1;
	private static final int DEFAULT_SYMBOL_PADDING_TOP    = 1;
	private static final int DEFAULT_SYMBOL_PADDING_RIGHT    = 2;
	private static final int DEFAULT_SYMBOL_PADDING_BOTTOM    = 2;
	
	/**
	 * Swatch side in dp. It is converted to pixels for the view's fixed layout size and as the
	 * fallback bitmap size in refresh().
	 */
	static final int DEFAULT_SYMBOL_SIZE = 48;

	/**
	 * Indexes into the valueKeys array in buildEditInfo. That array's order must match these
	 * values, because formatTimePart switches on the index.
	 */
	private static final int USER_ID_PART = 0;
	private static final int MINUTES_PART = 1;
	private static final int HOURS_PART = 2;
	private static final int WEEKDAY_PART = 3;
	private static final int FORMATTED_DATE_PART = 4;
	private static final int FORMATTED_TIME_PART = 5;
	/**
	 * Elapsed-time thresholds of 60,000, 3,600,000, 86,400,000 and 604,800,000 ms, all within int
	 * range.
	 */
	private static final int MILLIS_PER_MINUTE = 60 * 1000;
	private static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
	private static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
	private static final int MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;
	/**
	 * Fallback English messages, used when no string resource with the derived name exists.
	 * buildEditInfo fills in the ${...} markers.
	 */
	private static final String CREATED_TEXT = "Created";
	private static final String EDITED_TEXT = "Edited";
	private static final String CREATED_BY_TEMPLATE = "Created by ${userId}";
	private static final String EDITED_BY_TEMPLATE = "Edited by ${userId}";
	private static final String SECONDS_AGO_TEXT = " seconds ago";
	private static final String A_MINUTE_AGO_TEXT = " a minute ago";
	private static final String MINUTES_AGO_TEMPLATE = " ${minutes} minutes ago";
	private static final String AN_HOUR_AGO_TEXT = " an hour ago";
	private static final String HOURS_AGO_TEMPLATE = " ${hours} hours ago";
	private static final String WEEKDAY_TIME_TEMPLATE = " on ${weekday} at ${formattedTime}";
	private static final String FULL_DATE_TIME_TEMPLATE = " on ${formattedDate} at ${formattedTime}";

	/**
	 * A text view showing popup's title.
	 */
	protected TextView mTitle;
	/**
	 * A text view showing geometry info.
	 */
	protected TextView mGeometryInfo;
	/**
	 * A text view showing edit info.
	 */
	protected TextView mEditInfo;
	
	/**
	 * An image view showing popup's symbol.
	 */
	protected ImageView mSymbolView;

	/**
	 * Source of the feature, popup info, feature type and layout style read by refresh() and
	 * buildEditInfo().
	 */
	Popup popup;


	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context in which this view is shown.
	 * @param popup
	 *            Popup associated with this view.
	 */
	public ArcGISTitleView(Context context, Popup popup, MapView mapView) {
		super(context);

		this.popup = popup;

		// mapView and mSymbol must be set before the refresh() call at the end, which skips
		// drawing the swatch when mapView is null.
		this.mapView = mapView;
		this.mSymbol = this.popup.feature.getSymbol();
		this.valueFormat = new ArcGISValueFormat(popup);

		ArcGISPopupStyle style = (ArcGISPopupStyle) this.popup
				.getLayout().getStyle();
		style.registerStylable(this);// In order to update the layout
										// when style change occurs.
		// Title
		mTitle = new TextView(getContext());
		// Explicit ids are needed because the RelativeLayout rules below position the children
		// relative to each other by id.
		mTitle.setId(1);
		mTitle.setPadding(10, 0, 0, 0);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getPopupTitleFontSize());
		mTitle.setTypeface(style.getPopupTitleFontType(), style.getPopupTitleFontStyle());
		mTitle.setTextColor(style.getPopupTitleColor());
		
		//Geometry info
		mGeometryInfo = new TextView(getContext());
		mGeometryInfo.setId(2);
		mGeometryInfo.setPadding(10, 0, 0, 0);

		//Edit info
		mEditInfo = new TextView(getContext());
		mEditInfo.setId(3);
		mEditInfo.setPadding(10, 0, 0, 0);
		
		//Symbol
		mSymbolView = new ImageView(getContext());
		mSymbolView.setPadding(symbolPaddingLeft, symbolPaddingTop, symbolPaddingRight, symbolPaddingBottom);
		mSymbolView.setId(4);
		mSymbolView.setFocusable(true);
		mSymbolView.setFocusableInTouchMode(true);
		mSymbolView.setScaleType(ScaleType.CENTER);

		// The swatch view is a fixed square of 48 dp in pixels, whatever bitmap size refresh()
		// later renders.
		int sideSize = PopupUtil.convertDpInPixels(getContext(), DEFAULT_SYMBOL_SIZE);
		LayoutParams lpSymbol = new LayoutParams(
				sideSize, sideSize);
		lpSymbol.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		addView(mSymbolView, lpSymbol);

		LayoutParams lpTitle = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTitle.addRule(RelativeLayout.RIGHT_OF, mSymbolView.getId());
		addView(mTitle, lpTitle);

		LayoutParams lpEdit = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpEdit.addRule(RelativeLayout.RIGHT_OF, mSymbolView.getId());
		// Edit info sits under the title, and geometry info sits under edit info.
		lpEdit.addRule(RelativeLayout.BELOW, mTitle.getId());
		addView(mEditInfo, lpEdit);

		LayoutParams lpGeometry = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpGeometry.addRule(RelativeLayout.RIGHT_OF, mSymbolView.getId());
		lpGeometry.addRule(RelativeLayout.BELOW, mEditInfo.getId());
		addView(mGeometryInfo, lpGeometry);

		// Fills in the text and the swatch once all children are attached.
		refresh();
	}

	/**
	 * Refreshes the view, reloading text and image views.
	 */
	@Override
	public void refresh() {
		// The title comes from the popup info's title template with {field} placeholders replaced
		// by attribute values. A null result, or the literal "null" in any case, shows as empty.
		// Without popup info the title view keeps its current text.
		String title = "";
		if (this.popup.popupInfo != null) {
			title = valueFormat.formatValue(popup.mFeatureType,
			    this.popup.popupInfo.getTitle(), null);
			if (title == null)
				title = "";
			if (title.equalsIgnoreCase("null"))
				title = "";

			this.mTitle.setText(title);
		}
			
		// A null edit string hides the edit line; see setEditInfo.
		String editInfo = buildEditInfo();
		setEditInfo(editInfo);
		
		// The swatch is drawn only when a map view is set and no setSymbol overload has been
		// called. Because mSymbol is declared as Symbol, the instanceof test is true for any
		// non-null value.
		if(this.mapView != null && !this.symbolOverridden && (this.mSymbol == null || this.mSymbol instanceof Symbol)){
			// If the feature has no symbol, the ArcGIS popup info creates one from the graphic. It
			// is kept in mSymbol, so later refreshes and getSymbol() reuse it.
			if (this.mSymbol == null && this.popup.popupInfo != null
					&& this.popup.feature != null
					&& this.popup.popupInfo instanceof ArcGISPopupInfo
					&& this.popup.feature instanceof Graphic) {
				this.mSymbol = ((ArcGISPopupInfo) this.popup.popupInfo)
						.createSymbolFromGraphic((Graphic) this.popup.feature);
			}
			Geometry.Type geomType;
			Geometry sampleGeometry = null;
			// A feature without geometry is treated as a point.
			if(this.popup.feature.getGeometry() == null)
				geomType = Geometry.Type.POINT;
			else
				geomType = this.popup.feature.getGeometry().getType();
			
			// Image size starts at 48 dp in pixels; only marker symbols on point-like features
			// change it.
			int dipSymbolSize = PopupUtil.convertDpInPixels(getContext(), DEFAULT_SYMBOL_SIZE);
			int symbolHigth = dipSymbolSize; 
			int symbolWidth = dipSymbolSize;				
			switch(geomType){
			case POINT:				
			default:{
				// Marker size is taken in dp and converted to pixels. A non-positive result falls
				// back to DEFAULT_SYMBOL_SIZE in pixels.
				if (this.mSymbol != null && this.mSymbol instanceof MarkerSymbol) {
					symbolHigth = (int) ((MarkerSymbol) this.mSymbol).getHeight();
					symbolHigth = PopupUtil.convertDpInPixels(getContext(), symbolHigth);
					if (symbolHigth <= 0)
						symbolHigth = dipSymbolSize;
					symbolWidth = (int) ((MarkerSymbol) this.mSymbol).getWidth();
					symbolWidth = PopupUtil.convertDpInPixels(getContext(), symbolWidth);
					if (symbolWidth <= 0)
						symbolWidth = dipSymbolSize;
				}
				// A text symbol is given the sample text "abc" and drawn at the origin. Other
				// point symbols are centered, e.g. at (24, 24) for a 48x48 image at density 1.
				if (this.mSymbol != null && this.mSymbol instanceof TextSymbol) {
					((TextSymbol) this.mSymbol).setText("abc");
					sampleGeometry = new Point(0, 0);
				} else
					sampleGeometry = new Point(symbolWidth / 2,
							symbolHigth / 2);
				break;
			}
			
			// Lines are shown as a diagonal from (0,0) to (width, height).
			case LINE:
			case POLYLINE:{
				sampleGeometry = new Polyline();
				((Polyline) sampleGeometry).startPath(0, 0);
				((Polyline) sampleGeometry)
						.lineTo(symbolWidth, symbolHigth);
				break;
			}
			
			// Envelope, multipoint and polygon features all get a rectangle covering the whole
			// image, closed back at (0,0).
			case ENVELOPE:
			case MULTIPOINT:
			case POLYGON: {
				sampleGeometry = new Polygon();
				((Polygon) sampleGeometry).startPath(0, 0);
				((Polygon) sampleGeometry).lineTo(0, symbolHigth);
				((Polygon) sampleGeometry).lineTo(symbolWidth, symbolHigth);
				((Polygon) sampleGeometry).lineTo(symbolWidth, 0);
				((Polygon) sampleGeometry).lineTo(0, 0);
				break;
			}
			}
			
			// The bitmap is rendered over the style's popup background color at the computed pixel
			// size.
			Bitmap bitmap = this.mapView.createSymbolImage(this.mSymbol,
					sampleGeometry, symbolWidth, symbolHigth, this.popup
							.getLayout().getStyle().getPopupBackgroundColor());
			if (this.mSymbolView != null)
				this.mSymbolView.setImageBitmap(bitmap);
		}
			
	}

	/**
	 * Builds the one-line edit summary, or returns null to hide it. The feature counts as edited
	 * when either the editor or the edit-date attribute is set, and as created otherwise. The
	 * actor and date are then read from the matching editor/creator and edit/creation-date fields.
	 * The message is chosen by elapsed time from a string resource named after the action, e.g.
	 * "ags_edit_user_minutes_ago", falling back to the English template, and its ${...} markers
	 * are filled in. Non-ArcGIS popup info yields an empty string, which keeps the line visible
	 * but blank.
	 */
	private String buildEditInfo() {

		String actor = null;
		Object editDate = null;

		if (!(popup.popupInfo instanceof ArcGISPopupInfo))
			return "";

		ArcGISPopupInfo arcGISPopupInfo = (ArcGISPopupInfo) popup.popupInfo;

		if (arcGISPopupInfo == null) {
			return "";
		}
		EditFieldsInfo editFieldsInfo = arcGISPopupInfo.getEditFieldsInfo();
		// Without edit-field metadata there is no edit line; null hides the view.
		if (editFieldsInfo == null) {
			return null;
		}
		if (editFieldsInfo.getEditorField() != null) {
			actor = (String) popup.feature.getAttributeValue(editFieldsInfo
					.getEditorField());
		}
		if (editFieldsInfo.getEditDateField() != null) {
			editDate = popup.feature.getAttributeValue(editFieldsInfo
					.getEditDateField());
		}

		EditInfo.ACTION_TYPE action = (actor == null && editDate == null) ? EditInfo.ACTION_TYPE.CREATION
				: EditInfo.ACTION_TYPE.EDIT;
		Calendar date = null;
		String editInfo = null;
		String messageKey = null;
		String template = null;
		if (action == EditInfo.ACTION_TYPE.EDIT) {
			actor = (String) popup.feature.getAttributeValue(editFieldsInfo
					.getEditorField());
			// With no actor name the plain message is used ("Edited"), otherwise the "by
			// ${userId}" variant. The resource key follows the same choice.
			template = (actor == null || actor.length() == 0) ? EDITED_TEXT
					: EDITED_BY_TEMPLATE;
			messageKey = (actor == null || actor.length() == 0) ? "ags_edit"
					: "ags_edit_user";
			editDate = popup.feature.getAttributeValue(editFieldsInfo
					.getEditDateField());
		} else {
			actor = (String) popup.feature.getAttributeValue(editFieldsInfo
					.getCreatorField());
			template = (actor == null || actor.length() == 0) ? CREATED_TEXT
					: CREATED_BY_TEMPLATE;
			messageKey = (actor == null || actor.length() == 0) ? "ags_creation"
					: "ags_creation_user";
			editDate = popup.feature.getAttributeValue(editFieldsInfo
					.getCreationDateField());
		}
		
		// With no date, the line is shown only when there is an actor, as "Created by ${userId}"
		// or "Edited by ${userId}" with no time part.
		if (editDate == null || String.valueOf(editDate).length() == 0) {
			if (actor == null || actor.length() == 0) {
				return null;
			}
			editInfo = getStringResource(messageKey, template);

		} else {
			// DateUtil converts the attribute value to epoch milliseconds. A date in the future
			// gives a negative elapsed time and takes the seconds-ago branch.
			long millis = DateUtil.toMillis(editDate);
			long elapsedTimeInMillis = System.currentTimeMillis() - millis;
			date = Calendar.getInstance();
			date.setTimeInMillis(millis);

			// Buckets are under 1 min, 1–2 min, 2–60 min, 1–2 h, 2–24 h, 1–7 days, then a full
			// date. For example, 150 minutes (9,000,000 ms) falls in the hours bucket and renders
			// as "2 hours", because formatTimePart divides with integers.
			if (elapsedTimeInMillis < MILLIS_PER_MINUTE) {
				editInfo = getStringResource(messageKey
						+ "_seconds_ago", template + SECONDS_AGO_TEXT);
			} else if (elapsedTimeInMillis >= MILLIS_PER_MINUTE
					&& elapsedTimeInMillis < 2 * MILLIS_PER_MINUTE) {
				editInfo = getStringResource(messageKey
						+ "_a_minute_ago", template + A_MINUTE_AGO_TEXT);
			} else if (elapsedTimeInMillis < MILLIS_PER_HOUR) {
				editInfo = getStringResource(messageKey
						+ "_minutes_ago", template + MINUTES_AGO_TEMPLATE);
			} else if (elapsedTimeInMillis >= MILLIS_PER_HOUR
					&& elapsedTimeInMillis < 2 * MILLIS_PER_HOUR) {
				editInfo = getStringResource(messageKey
						+ "_an_hour_ago", template + AN_HOUR_AGO_TEXT);
			} else if (elapsedTimeInMillis < MILLIS_PER_DAY) {
				editInfo = getStringResource(messageKey
						+ "_hours_ago", template + HOURS_AGO_TEMPLATE);
			} else if (elapsedTimeInMillis >= MILLIS_PER_DAY
					&& elapsedTimeInMillis < MILLIS_PER_WEEK) {
				editInfo = getStringResource(messageKey
						+ "_weekday", template + WEEKDAY_TIME_TEMPLATE);
			} else {
				editInfo = getStringResource(messageKey
						+ "_full", template + FULL_DATE_TIME_TEMPLATE);
			}
		}

		// Each marker present is replaced everywhere it occurs. quoteReplacement makes "$" or "\"
		// in a value insert literally, and a null value becomes empty. Markers absent from the
		// chosen message are skipped.
		final String[] valueKeys = new String[] { "userId", "minutes", "hours",
				"weekday", "formattedDate", "formattedTime" };
		for (int i = 0; i < valueKeys.length; ++i) {
			String key = valueKeys[i];
			Pattern p = Pattern.compile(String.format("\\$\\{%1$s\\}", key));
			Matcher m = p.matcher(editInfo);
			if (m.find()) {
				String value = null;
				// Index 0 is the actor; every other index maps onto a *_PART constant in
				// formatTimePart.
				if (i == USER_ID_PART)
					value = actor;
				else
					value = formatTimePart(i, date);
				editInfo = m.replaceAll(Matcher.quoteReplacement(value == null ? "" : value));
			}
		}
		return editInfo;
	}


	/**
	 * Looks up an app string resource by name in the context's package. getIdentifier returns 0
	 * when none exists, and then the default text is used.
	 */
	private String getStringResource(String name, String defaultValue) {
		Resources r = getContext().getResources();
		int id = r.getIdentifier(name, "string", getContext().getPackageName());
		return (id == 0) ? defaultValue : r.getString(id);
	}

	/**
	 * Minutes and hours are measured again from the current time, so they can differ slightly from
	 * the bucket chosen in buildEditInfo.
	 */
	private long elapsedMillis(Calendar date) {
		return System.currentTimeMillis() - date.getTimeInMillis();
	}

	/**
	 * Returns null when there is no date or the index matches no case; the caller then substitutes
	 * an empty string. The weekday is the full day name in the default locale, and date and time
	 * use that locale's SHORT styles.
	 */
	private String formatTimePart(int value, Calendar date) {
		String formatted = null;
		if (date != null) {
			try {
				switch (value) {
				case MINUTES_PART:
					formatted = Long.toString(elapsedMillis(date)
							/ MILLIS_PER_MINUTE);
					break;
				case HOURS_PART:
					formatted = Long.toString(elapsedMillis(date)
							/ MILLIS_PER_HOUR);
					break;
				case WEEKDAY_PART:
					formatted = new SimpleDateFormat("EEEE", Locale
							.getDefault()).format(date.getTime());
					break;
				case FORMATTED_DATE_PART:
					formatted = DateFormat.getDateInstance(DateFormat.SHORT)
							.format(date.getTime());
					break;
				case FORMATTED_TIME_PART:
					formatted = DateFormat.getTimeInstance(DateFormat.SHORT)
							.format(date.getTime());
					break;
				}
			} catch (Exception ex) {
				Log.e("PopupView",
						"Date = " + date.getTime().toLocaleString(), ex);
			}
		}
		return formatted;
	}
	
	/**
	 * Allows you to override the title.
	 * 
	 * @param title The string representing the title of the popup.
	 */
	public void setTitle(String title) {
		if (this.mTitle != null)
			this.mTitle.setText(title);
	}

	/**
	 * Allows you to override the symbol.
	 * 
	 * @param bitmap The bitmap representing the symbol defined in the popup.
	 */
	public void setSymbol(Bitmap bitmap) {
		if (this.mSymbolView != null){
			this.mSymbolView.setImageBitmap(bitmap);
			// Stops later refresh() calls from replacing this image with the rendered feature
			// symbol; the same applies to the other overloads.
			symbolOverridden = true;
		}
	}

	/**
	 * Allows you to override the symbol.
	 * 
	 * @param drawable The drawable representing the symbol defined in the popup.
	 */
	public void setSymbol(Drawable drawable) {
		if (this.mSymbolView != null){
			this.mSymbolView.setImageDrawable(drawable);
			symbolOverridden = true;
		}
	}

	/**
	 * Allows you to override the symbol.
	 * 
	 * @param resId the resource identifier
	 */
	public void setSymbol(int resId) {
		if (this.mSymbolView != null){
			this.mSymbolView.setImageResource(resId);
			symbolOverridden = true;
		}
	}

	/**
	 * Returns the symbol.
	 * 
	 * @return a com.esri.core.symbol.Symbol that the popup uses.
	 */
	public Symbol getSymbol() {
		// Returns the feature's own symbol, or the one refresh() created from the popup info; it
		// may be null.
		return this.mSymbol;
	}

	/**
	 * Allows you to show geometry info on the popup. This method adds italic
	 * style to geometry info .
	 * 
	 * @param info Geometry info
	 */
	public void setGeometryInfo(String info) {
		if (mGeometryInfo != null) {
			// Null hides the line. Any other string, including an empty one, is shown with italics
			// spanning its full length.
			if (info == null)
				mGeometryInfo.setVisibility(View.GONE);
			else {
				SpannableString descrSpan = SpannableString.valueOf(info);
				descrSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0,
						descrSpan.length(), 0);
				mGeometryInfo.setText(descrSpan);
				mGeometryInfo.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Allows you to show edit info (who edited last and when) on the popup.
	 * 
	 * @param info Edit info
	 */
	public void setEditInfo(String info) {
		if (mEditInfo != null) {
			// Only null hides the line, so the empty string from buildEditInfo leaves it visible
			// but blank.
			if(info == null)
				mEditInfo.setVisibility(View.GONE);
			else{
				SpannableString descrSpan = SpannableString.valueOf(info);
				descrSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0,
						descrSpan.length(), 0);
				mEditInfo.setText(descrSpan);
				mEditInfo.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Returns map that the popup is associated with. 
	 * 
	 * @return a com.esri.android.map.MapView that the popup uses.
	 */
	public MapView getMapView() {
		return this.mapView;
	}

	/**
	 * Sets map for the popup. 
	 * 
	 */
	public void setMapView(MapView map) {
		// Takes effect at the next refresh(); the current swatch is not redrawn.
		this.mapView = map;
	}

	MapView mapView;
	protected Symbol mSymbol;
	/**
	 * Set to true by the setSymbol overloads and never cleared in this class.
	 */
	private boolean symbolOverridden;
	ArcGISValueFormat valueFormat;

	@Override
	public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element) {
		// Called by the style registered in the constructor. Only the title font and the
		// background color are handled, matching getRegisteredStyle(). The constructor applies the
		// title style directly but not the background.
		switch (element) {
		case POPUP_TITLE:
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getPopupTitleFontSize());
			mTitle.setTypeface(style.getPopupTitleFontType(), style.getPopupTitleFontStyle());
			mTitle.setTextColor(style.getPopupTitleColor());
			break;

		case POPUP_BACKGROUND:
			this.setBackgroundColor(style.getPopupBackgroundColor());
			break;

		default:
			break;
		}		
	}

	@Override
	public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
		return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND,
			    ArcGISPopupStyle.STYLE_ELEMENT.POPUP_TITLE);
	}	

}
