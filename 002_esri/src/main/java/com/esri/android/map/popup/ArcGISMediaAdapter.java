/*
 * Feeds a grid of popup media cells, each a square holding a MediaView with a grey title strip
 * along the bottom. The adapter constructor filters the popup's media infos, and getView builds a
 * fresh MediaView per call and starts its load right away. load shows a spinner, then runs on a
 * shared five-thread pool: it either builds one of three chart views from the feature's attribute
 * values and renders it into a bitmap, or fetches and decodes an image. Results and failures are
 * posted to the MediaView's Handler, which updates the view, sets status to LOADED and notifies
 * the listener on the Handler's thread.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.map.popup.PopupChartMediaValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.achartengine.internal.chart.BarChart;
import org.achartengine.internal.chart.PointStyle;
import org.achartengine.internal.chart.f;
import org.achartengine.internal.model.g;
import org.achartengine.internal.model.h;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;

/**
 * @hide
 *       The underlying adapter that retrieves and stores media and provides methods
 *       for retrieving its size and contents.
 *
 */
public class ArcGISMediaAdapter implements ListAdapter {
	
	/**
	 * Used by getView to build every cell view; assigned after the media filtering in the
	 * constructor.
	 */
	private Context context;
	/**
	 * Formats image source URLs and media titles against popup.mFeatureType.
	 */
	ArcGISValueFormat valueFormat;
	
	/**
	 * Id given to the MediaView inside each cell; the title TextView gets id 2.
	 */
	private static final int MEDIA_VIEW_ID = 1;
	// Object that represents the popup content
	Popup popup;
	/**
	 * Filtered media list whose index is the adapter position; in the shown code it is filled only
	 * by the constructor, which is why item ids can equal positions.
	 */
	protected ArrayList<PopupMediaInfo> mMediaInfos = new ArrayList<PopupMediaInfo>();
	/**
	 * Created only when popupInfo is an ArcGISPopupInfo with non-null media infos; otherwise it
	 * stays null, but mMediaInfos is then empty, so getCount is 0 and getView is not reached.
	 */
	protected ArrayList<MediaView> mMediaViewCache;
	// Width for each column
	private int columnWidth = 300;
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return mMediaInfos == null ? 0 : mMediaInfos.size();
	}

	@Override
	public PopupMediaInfo getItem(int position) {
		return mMediaInfos == null ? null : mMediaInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Starts as 1 dp and is converted to pixels at the end of the constructor.
	 */
	private int pixelSize = 1;
	
	/**
	 * Constructor for a ListAdapter for an ArcGISMedia object
	 * @param context The main context
	 * @param popup A popup that will be displayed
	 */
	public ArcGISMediaAdapter(Context context, Popup popup) {
		// popup must be non-null because it is dereferenced at once, and valueFormat must exist
		// before the filtering below, which uses it.
		this.popup = popup;
		valueFormat = new ArcGISValueFormat(popup);
		// Process out empty URLs
		if (this.popup.popupInfo != null && popup.popupInfo instanceof ArcGISPopupInfo) {
			PopupMediaInfo[] mediaInfos = ((ArcGISPopupInfo)popup.popupInfo).getMediaInfos();
			if (mediaInfos != null) {
				for (PopupMediaInfo mInfo : mediaInfos) {
					if (mInfo.getValue() instanceof PopupImageMediaValue) {
						PopupImageMediaValue value = (PopupImageMediaValue) mInfo.getValue();
						// The URL is formatted with the feature type before the test, so an image
						// whose URL formats to empty is dropped; with three media of which one
						// such image, getCount returns 2.
						String sourceURL = valueFormat.formatValue(this.popup.mFeatureType, value.getSourceURL(), null);
						if (sourceURL != null && sourceURL.length() > 0) {
							mMediaInfos.add(mInfo);
						}
					} else {
						// Chart media are kept without any check; their values are validated only
						// when they load.
						mMediaInfos.add(mInfo);
					}
				}	
				// Only reserves capacity; the cache size stays 0 until getView pads it.
				mMediaViewCache = new ArrayList<ArcGISMediaAdapter.MediaView>(mMediaInfos.size());
			}
		}
		this.context = context;
		pixelSize = PopupUtil.convertDpInPixels(context, pixelSize);
	}
	
	/**
	 * Defines view in grid.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused: each call builds a new cell and a new MediaView, and load
		// submits a new background task every time.
		PopupMediaInfo mInfo = mMediaInfos.get(position);
		if (mInfo == null) {
			return null;
		}
		RelativeLayout relativeLayout = new RelativeLayout(context);
		
		MediaView mv = new MediaView(context, popup, mInfo);
		mv.setId(MEDIA_VIEW_ID);
		// load returns at once; the bitmap or error text arrives later through the MediaView's
		// Handler.
		mv.load();
		// Keeps the first MediaView made for each position; for an empty cache and position 2,
		// three nulls are added (i = 0, 1, 2) and index 2 is set. Later calls for that position
		// show the new view but leave the cached one in place.
		if (position >= mMediaViewCache.size() || mMediaViewCache.get(position) == null) {
			for (int i = mMediaViewCache.size(); i <= position; i++) {
				mMediaViewCache.add(null);
			}
			mMediaViewCache.set(position, mv);
		}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mv.setLayoutParams(params);
		relativeLayout.addView(mv);
		
		
		String title = valueFormat.formatValue(popup.mFeatureType, mInfo.getTitle(), null);
		
		TextView textView = new TextView(context);
		textView.setId(2);
		textView.setSingleLine();
		textView.setText(title);
		textView.setEllipsize(TextUtils.TruncateAt.END); 
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundColor(Color.argb(180, 100, 100, 100));
		// The title strip is a fifth of the cell, e.g. 60 px for the default width of 300.
		int textHeight = columnWidth / 5;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, textHeight);
		// MATCH_PARENT is -1, the same value as RelativeLayout.TRUE, so this call switches the
		// horizontal centring rule on.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textView.setLayoutParams(params);
		relativeLayout.addView(textView);

		// AbsListView.LayoutParams is used because the cell is returned to a list-type parent,
		// which expects that params class.
		relativeLayout.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
		return relativeLayout;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	public int getColumnWidth() {
		return columnWidth;
	}

	/**
	 * Only cells built after this call use the new width; existing cells keep their size.
	 */
	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
	
	public static interface MediaAdapterListener {
		public void onNoMediaToDisplay();
	}

	/**
	 * @hide
	 *       A media object that allows user to interact with several media-related
	 *       methods for loading, updating, cancelling, and clearing media data.
	 *
	 */
	public static class MediaView extends RelativeLayout {
		/**
		 * Read from the worker thread by load and by the chart constructors, so it must be set
		 * before load runs.
		 */
		PopupMediaInfo mediaInfo;
		Popup popup;
		
		/**
		 * Taken from the popup layout in the constructor; every chart view is styled from it and
		 * registers itself with it.
		 */
		private ArcGISPopupStyle style;
		/**
		 * All MediaViews share one pool, and load submits one task per call.
		 */
		static final ExecutorService executor = Executors.newFixedThreadPool(5);

		/**
		 * Shows the animated spinner until COMPLETE replaces it with the bitmap; hidden on FAILED
		 * and NO_IMAGE_URL.
		 */
		ImageView imageView;
		ArcGISValueFormat valueFormat;
		/**
		 * Written on a worker thread by load, so getBitmap returns null until a load has finished
		 * successfully.
		 */
		Bitmap bitmap;
		private org.achartengine.internal.chart.a chart;
		/**
		 * Set by the Handler from a FAILED or NO_IMAGE_URL message; it stays null on success and
		 * on FAILED_RETRY.
		 */
		String errorMessage;
		/**
		 * Message codes for the Handler: COMPLETE carries a Bundle, the other three carry a
		 * String.
		 */
		protected static final int COMPLETE = 0;
		protected static final int FAILED = 1;
		protected static final int FAILED_RETRY = 2;
		protected static final int NO_IMAGE_URL = 3;
		
		/**
		 * load moves the status to LOADING, and every outcome, success or failure, ends in LOADED,
		 * so LOADED does not mean the media was shown.
		 */
		protected enum STATUS { NOT_LOADED, LOADING, LOADED };
		STATUS status = STATUS.NOT_LOADED;

		protected interface LoadStatusListener {
			public void onLoadStatusChanged(STATUS status);
		}
		/**
		 * Has no setter in this file; LOADING is reported on the thread that calls load, LOADED on
		 * the Handler's thread.
		 */
		protected LoadStatusListener loadStatusListener;
		
		/**
		 * Built without a Looper argument, so it binds to the looper of the thread that constructs
		 * the view; worker tasks post here so all view changes run on that thread.
		 */
		final Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				
					switch (msg.what) {
					case COMPLETE:
						// Reads the key that load's success path writes.
						Bundle b = (Bundle) msg.obj;
						Bitmap bitmap = (Bitmap) b.getParcelable("bitmap");
						imageView.setImageBitmap(bitmap);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setFocusable(false);
						imageView.setFocusableInTouchMode(false);
						imageView.setOnTouchListener(null);
						imageView.setBackgroundColor(Color.argb(255, 250, 250, 250));
						// Report status
						status = STATUS.LOADED;
						if (loadStatusListener != null) loadStatusListener.onLoadStatusChanged(status);
						requestLayout();
						postInvalidate();
						break;
					// No break before FAILED_RETRY: NO_IMAGE_URL and FAILED hide the spinner, add
					// red text when a message exists, then fall into the shared status update.
					// FAILED_RETRY alone leaves the spinner visible and adds no text.
					case NO_IMAGE_URL:
					case FAILED:
						imageView.setVisibility(View.GONE);

						errorMessage = (String) msg.obj;
						if (errorMessage != null) {
							TextView text = new TextView(getContext());
							text.setText(errorMessage);
							text.setGravity(Gravity.CENTER);
							text.setTextColor(Color.RED);
							text.setTypeface(Typeface.DEFAULT_BOLD);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							// Margins are raw pixels, not dp.
							params.setMargins(10, 10, 10, 10);
							params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							addView(text, params);
						}
					case FAILED_RETRY:
						// Report status
						status = STATUS.LOADED;
						if (loadStatusListener != null) loadStatusListener.onLoadStatusChanged(status);
						requestLayout();
						postInvalidate();
						break;
					
				}
				return true;
			}
		});
		
		
		/**
		 * Pie chart built from the feature attributes named by the chart value's fields; the
		 * constructor throws LoadException for a negative value or for a series with no positive
		 * value, and load reports it as FAILED.
		 */
		private class PieChartView extends org.achartengine.internal.chart.g implements ArcGISPopupStyle.IPopupStylable {
			
			private static final long serialVersionUID = 1L;
			private org.achartengine.internal.renderer.a renderer;
			/**
			 * Must be set before applyStyle runs, because applyStyle adds one colour entry per
			 * field.
			 */
			private int fieldCount = 0;
			
			public PieChartView(ArcGISPopupStyle style) throws LoadException {
				// Reads the enclosing view's mediaInfo, so the view must be fully constructed
				// before the chart is.
				super(new org.achartengine.internal.model.a(mediaInfo.getTitle()), new org.achartengine.internal.renderer.a());
				PopupChartMediaValue mediaValue = (PopupChartMediaValue) mediaInfo.getValue();
				// Get field count
				fieldCount = mediaValue.getFields() == null ? 0 : mediaValue.getFields().length;
				// Get renderer.
				renderer = this.b();
				// renderer must already be assigned here, since applyStyle dereferences it.
				applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
				style.registerStylable(this);
				renderer.a(getChartMargins());
				renderer.f(false);

				org.achartengine.internal.model.a s = this.a();
				if (fieldCount > 0) {					
					// add a new series of data
					for (String f : mediaValue.getFields()) {
						// Uses the field's label from the popup info when one exists, otherwise
						// the raw field name.
						PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo.getFieldInfo(f);
						String title = fieldInfo != null && fieldInfo.getLabel() != null ? fieldInfo.getLabel() : f;
						Object fValue = popup.feature.getAttributeValue(f);
						// A null attribute counts as 0; a non-numeric one makes parseDouble throw
						// NumberFormatException, which load catches as a RuntimeException and
						// shows as "Cannot load this media".
						double d = fValue == null ? 0 : Double.parseDouble(fValue.toString());
						if (d < 0) {
							// One negative value rejects the whole chart with "Invalid chart" as
							// the visible error text.
							throw new LoadException("Invalid chart");
						} else {
							s.a(title, d);
						}
					}
				}
				// See if we have any positive values, or throw an exception otherwise
				boolean hasValues = false;
				
				for (int i = 0; i < s.c(); i++) {
					if (s.b(i) > 0) {
						hasValues = true;
						break;
					}
				}
				// The message of this exception becomes the red error text through FAILED.
				if (!hasValues) {
					throw new LoadException("No values");
				}
			}

			@Override
			public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
				return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
			}

			@Override
			public void applyStyle(ArcGISPopupStyle style,
					ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
				renderer.a((float)style.getMediaChartValuesFontSize());
				renderer.a(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());				
				renderer.d(style.getMediaChartValuesColor());
				for (int i = 0; i < renderer.a(); i++) {
					renderer.b(renderer.a(i));
				}

				for (int i = 0; i < fieldCount; i++) {
					// getColorRamp must return at least two colours for each field index, since
					// indexes 0 and 1 are read.
					int[] colors = style.getColorRamp(i);
					org.achartengine.internal.renderer.b ri = new org.achartengine.internal.renderer.b();
					ri.b(colors[0]);
					ri.a(colors[1]);
					renderer.a(ri);
				}
			}
		}
		
		/**
		 * Draws one bar per field in a single category; isColumnChart selects the HORIZONTAL
		 * orientation (COLUMNCHART), false selects VERTICAL (BARCHART).
		 */
		private class BarChartView extends BarChart implements ArcGISPopupStyle.IPopupStylable {
			private static final long serialVersionUID = 1L;
			private XYMultipleSeriesRenderer renderer;
			private int fieldCount = 0;

			public BarChartView(ArcGISPopupStyle style, boolean isColumnChart) {
				super(new g(), new XYMultipleSeriesRenderer(), BarChart.Type.DEFAULT);

				PopupChartMediaValue mediaValue = (PopupChartMediaValue) mediaInfo.getValue();
				// Get field count
				fieldCount = mediaValue.getFields() == null ? 0 : mediaValue.getFields().length;
				// Get renderer
				renderer = e();
				applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
				style.registerStylable(this);
				
				renderer.a(isColumnChart ? XYMultipleSeriesRenderer.Orientation.HORIZONTAL : XYMultipleSeriesRenderer.Orientation.VERTICAL);
				renderer.i(false);

				renderer.f(false);
				renderer.a(getChartMargins());
				renderer.e(0.2);

				// Set alignment to right
				renderer.a(Paint.Align.RIGHT);
				renderer.b(Paint.Align.RIGHT);

				
				// minX starts at Double.MIN_VALUE, the smallest positive double, and tracks the
				// largest value; maxX starts at 0 and tracks the smallest value, never above 0.
				// For values 3.2 and 7.0 they end as 7.0 and 0.
				double minX = Double.MIN_VALUE;
				double maxX = 0; 
				g s = f();
				if (fieldCount > 0) {
					org.achartengine.internal.model.a category = new org.achartengine.internal.model.a(mediaInfo.getTitle());
					// Labels go at positions 1 to n; with three fields the values passed below are
					// 0.5 and 3.5, then 0 and 3.
					double i = 1;
					for (String f : mediaValue.getFields()) {
						PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo.getFieldInfo(f);
						String title = fieldInfo != null && fieldInfo.getLabel() != null ? fieldInfo.getLabel() : f;
						Object fValue = popup.feature.getAttributeValue(f);
						// Rounds HALF_UP to one decimal, e.g. "12.35" gives 12.4; negatives are
						// accepted here, unlike in the pie chart, and a non-numeric string throws
						// NumberFormatException.
						double d = fValue == null ? 0 : new BigDecimal(fValue.toString()).setScale(1, RoundingMode.HALF_UP).doubleValue();	
						// Set label
						renderer.b(i++, title);
						
						category.a(d);
						minX = d > minX ? d : minX;
						maxX = d < maxX ? d : maxX;
					}
					s.a(category.d());

				}
				renderer.a(0.5);
				
				
				renderer.c(maxX);
				renderer.d(minX);
				
				renderer.b(fieldCount + 0.5);
				
				renderer.f(0);
				renderer.g(fieldCount);
			}

			@Override
			public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
				return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
			}

			@Override
			public void applyStyle(ArcGISPopupStyle style,
					ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
				renderer.a((float)style.getMediaChartValuesFontSize());
				renderer.a(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());
				renderer.c(style.getMediaChartValuesColor());
				renderer.d(style.getMediaChartValuesColor());
				
				for (int i = 0; i < fieldCount; i++) {
					int[] colors = style.getColorRamp(i);
					org.achartengine.internal.renderer.b ri = new org.achartengine.internal.renderer.b();
					ri.b(colors[0]);
					ri.a(colors[1]);
					renderer.a(ri);
				}
			}
		}

		

		/**
		 * Line chart with one series whose points are x = 1..n and the field values rounded to one
		 * decimal; each x position is labelled with the field's label or name.
		 */
		private class LineChartView extends f implements ArcGISPopupStyle.IPopupStylable {
			private static final long serialVersionUID = 1L;
			XYMultipleSeriesRenderer renderer;
			
			LineChartView(ArcGISPopupStyle style) {
				super(new g(), new XYMultipleSeriesRenderer());
				
				PopupChartMediaValue value = ((PopupChartMediaValue)mediaInfo.getValue());
				renderer = e();
				renderer.f(false);
				renderer.j(5.0F);
				renderer.a(getChartMargins());
				renderer.a(Paint.Align.RIGHT);
				renderer.b(Paint.Align.RIGHT);
				applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
				style.registerStylable(this);

				// One colour and point style, matching the single series added below.
				int[] colors = new int[] { Color.RED };
				PointStyle[] styles = new PointStyle[] { PointStyle.DIAMOND };
				for (int c = 0; c < colors.length; c++) {
					org.achartengine.internal.renderer.c r = new org.achartengine.internal.renderer.c();
					r.b(true);
					r.b(colors[c]);
					r.a(styles[c]);
					renderer.a(r);
				}
				
				g series = f();
				h xySeries = new h(mediaInfo.getTitle());
				// A null field array yields empty arrays, so the series gets no points.
				double[] x = new double[value.getFields() == null ? 0 : value.getFields().length];
				double[] y = new double[value.getFields() == null ? 0 : value.getFields().length];
				
				for (int i = 0; i < x.length; i++) {
					x[i] = i + 1;
					Object fValue = popup.feature.getAttributeValue(value.getFields()[i]);
					y[i] = fValue == null ? 0 : new BigDecimal(fValue.toString()).setScale(1, RoundingMode.HALF_UP).doubleValue();
				}
			    int length = x.length;
			    // Same tracking as the bar chart: for y = {2.0, 5.5}, minY ends at 5.5 and maxY at
			    // 0, so 0 and 6.5 are passed below.
			    double minY = Double.MIN_VALUE, maxY = 0;
			    for (int k = 0; k < length; k++) {
			    	minY = y[k] > minY ? y[k] : minY;
			    	maxY = y[k] < maxY? y[k] : maxY;
			    	xySeries.a(x[k], y[k]);
			    }
				series.a(xySeries);
			    
				double i = 1;
				// The same null guard as the arrays above keeps the label loop from failing when
				// there are no fields.
				for (String f : value.getFields() == null ? new String[0] : value.getFields()) {
					PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo.getFieldInfo(f);
					String title = fieldInfo != null && fieldInfo.getLabel() != null ? fieldInfo.getLabel() : f;
					renderer.b(i++, title);
				}
				
				renderer.a(0.5);
				// With three fields this passes 3.5 here and 4 further down.
				renderer.b(y.length + 0.5);
				renderer.c(maxY);
				renderer.d(minY + 1);
	
				renderer.f(0);
				renderer.g(length + 1);
			}

			@Override
			public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
				return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
			}

			@Override
			public void applyStyle(ArcGISPopupStyle style,
					ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
				// Set text sizes
				renderer.a((float)style.getMediaChartValuesFontSize());
				renderer.e((float)style.getMediaChartValuesFontSize());
				renderer.a(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());
				renderer.c(style.getMediaChartValuesColor());
				renderer.d(style.getMediaChartValuesColor());
			}
		}
		
		/**
		 * The popup layout's style must be an ArcGISPopupStyle, or the cast throws
		 * ClassCastException.
		 */
		public MediaView(Context context, Popup popup, PopupMediaInfo mediaInfo) {
			super(context);
			this.mediaInfo = mediaInfo;
			this.popup = popup;
			valueFormat = new ArcGISValueFormat(popup);
			this.style = (ArcGISPopupStyle) this.popup.getLayout().getStyle();
			setBackgroundColor(Color.argb(255, 250, 250, 250));
			
			// Set up the image
			ProgressBar progress = new ProgressBar(getContext());
			this.imageView = new ImageView(getContext());
			imageView.setPadding(4, 4, 4, 4);
			Drawable myIcon = progress.getIndeterminateDrawable();
			if (myIcon instanceof Animatable) { 
	            ((Animatable) myIcon).start();  
	            myIcon.setCallback(imageView); 
	        }
			imageView.setImageDrawable(myIcon); 
	        
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			addView(imageView, params);	
		}
		
		/**
		 * Loads the media item based on the specified media type.
		 */
		public void load() {

			// Status is set and LOADING reported on the calling thread before the task is queued.
			status = STATUS.LOADING;
			// Report status
			if (loadStatusListener != null) loadStatusListener.onLoadStatusChanged(status);
			executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// A null type throws NullPointerException, caught below as FAILED; a type
						// with no case leaves bitmap unchanged and still sends COMPLETE with it.
						switch (mediaInfo.getType()) {
						case COLUMNCHART:
							chart = new BarChartView(style, true);
							bitmap = renderChart(chart);
							break;
						case BARCHART:
							chart = new BarChartView(style, false);
							bitmap = renderChart(chart);
							break;
						case LINECHART:
							chart = new LineChartView(style);
							bitmap = renderChart(chart);
							break;
						case PIECHART:
							chart = new PieChartView(style);
							bitmap = renderChart(chart);
							break;
						case IMAGE:
							PopupImageMediaValue value = (PopupImageMediaValue) mediaInfo.getValue();
							// Empty URLs were already filtered out by the adapter constructor, but
							// a MediaView can be built for any media info, so the check is
							// repeated.
							String url = valueFormat.formatValue(popup.mFeatureType, value.getSourceURL(), null);
							// Return if no URL
							if (url == null || url.length() == 0) {
								sendStatusMessage("No URL provided", NO_IMAGE_URL);
								return;
							}
							bitmap = loadImage(url);
							break;
						}
					} catch (LoadException le) {
						sendStatusMessage(le.getMessage(),  FAILED);
						return;
					} catch (OutOfMemoryError ooe) {
						sendStatusMessage("Ran out of memory when retrieving this media", FAILED_RETRY);
						return;
					} catch (RuntimeException re) {
						sendStatusMessage("Cannot load this media", FAILED);
						return;
					}
					
					// The bitmap travels to the Handler inside a Bundle under the key "bitmap".
					Message msg = handler.obtainMessage(COMPLETE);
					Bundle data = new Bundle();
					data.putParcelable("bitmap", bitmap);
					msg.obj = data;
					msg.sendToTarget();
				}
			});
		}
		
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public org.achartengine.internal.chart.a getChart() {
			return chart;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
		
		
		/**
		 * Returns the underlying popupMediaInfo that the including MediaView represents
		 * @return The associated PopupMediaInfo.
		 */
		PopupMediaInfo getMediaInfo() {
			return mediaInfo;
		}
		
		/**
		 * Associates this media object with a popupMediaInfo. Use this method to switch the PopupMediaInfo
		 * associated with the media.
		 * @param mediaInfo A popupMediaInfo to associate with the media.
		 */
		void setMediaInfo(PopupMediaInfo mediaInfo) {
			// Does not reload the view; load must be called again to show the new media.
			this.mediaInfo = mediaInfo;
		}
		
		/**
		 * Decodes the specified image to an image, optimized for memory usage.
		 * @param data The image data.
		 * @return A bitmap representing the specific image.
		 */
		private Bitmap decodeImage(byte[] data) {
			// Returns null when the bytes cannot be decoded; a null array throws
			// NullPointerException on data.length.
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			
			// Set BitmapFactory to optimize for memory usage
			options.inInputShareable = true;
			// inPurgeable and inInputShareable are BitmapFactory.Options flags that let the system
			// reclaim the decoded pixels under memory pressure and decode them again from the
			// shared input when needed.
			options.inPurgeable = true;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		
		/**
		 * Checked exception whose message becomes the visible error text.
		 */
		private class LoadException extends Exception {
			private static final long serialVersionUID = 1L;

			public LoadException(String message) {
				super(message);
			}
		}
		
		void sendStatusMessage(String message, int status) {
			// The String goes in msg.obj, which the Handler casts back to String for FAILED and
			// NO_IMAGE_URL.
			Message msg = handler.obtainMessage(status);
			msg.obj = message;
			msg.sendToTarget();
		}
		/**
		 * Loads the specified image URL as an image.
		 * @param url The image URL.
		 * @return A bitmap representing the image.
		 * @throws LoadException an error occurs during image retrieval
		 */
		Bitmap loadImage(String url) throws LoadException {
			// Return if the URL is null
			if (url == null) return null;
			// The URI is parsed only for the log line; the fetch below uses the original url, and
			// a parse failure is just printed.
			String encodedURL = url;
			try {
			    URI uri = new URI(url);
			    encodedURL = uri.toString();
			} catch (URISyntaxException e) {
			    e.printStackTrace();
			}
			Log.d("MediaAdapter", "URI="+encodedURL);

			byte[] decodedData = null;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			InputStream inputStream = null;
			
			
			try {
				// A null decode throws LoadException inside this try, which the general Exception
				// catch turns into a new LoadException with the same message; OutOfMemoryError
				// here also becomes LoadException, so it reports FAILED rather than FAILED_RETRY.
				decodedData = ResourceFetcher.fetch(url, (Map) null);
				Bitmap decoded = decodeImage(decodedData);
				if (decoded == null) {
					throw new LoadException("Cannot load image");
				}
				return decoded;

			} catch (MalformedURLException e) {
				throw new LoadException("Cannot load image due to an invalid url");
			} catch (IOException e) {
				throw new LoadException("Cannot load image");
			} catch (OutOfMemoryError e) {
				throw new LoadException("cannot load image due to low memory");
			} catch (Exception e) {
				e.printStackTrace();
				throw new LoadException("Cannot load image");
			} finally {
				// Quietly close our streams
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (inputStream != null) try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		
		/**
		 * Renders the specified chart and returns an associated bitmap.
		 * @param chart The chart to render.
		 * @return A bitmap representing the chart.
		 */
		Bitmap renderChart(org.achartengine.internal.chart.a chart) {
			// A 512 by 512 ARGB_8888 bitmap takes 512 * 512 * 4 = 1,048,576 bytes.
			int width = 512;
			int height = 512;
			Bitmap imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
			// The canvas wraps imageBitmap, so drawing through c writes into it.
			Canvas c = new Canvas(imageBitmap);
			chart.a(c, 0, 0, width, height, new Paint());

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] byteArray = null;
			// If PNG compression fails, byteArray stays null and decodeImage throws
			// NullPointerException, which load reports as FAILED.
			if (imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
				byteArray = byteArrayOutputStream.toByteArray();
			}
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Bitmap b = decodeImage(byteArray);
			// The drawn bitmap is recycled once it has been re-decoded; only the decoded copy is
			// returned.
			imageBitmap.recycle();
			return b;
		}

		/**
		 * @return the status
		 */
		public STATUS getStatus() {
			// Written both on the thread that calls load and on the Handler's thread.
			return status;
		}
		
		/**
		 * Returns an array of integers representing the left, top, right, and bottom
		 * margin spacing on a chart view.
		 * @return an array of integers.
		 */
		int[] getChartMargins() {
			// A new array is built on every call, so no chart shares one with another.
			return new int[] { 10, 20, 10, 20 };
		}
		
	}
}
