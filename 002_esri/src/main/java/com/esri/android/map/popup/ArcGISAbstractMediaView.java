/*
 * Builds a vertical block for a popup: a styled header label, a separator, then a grid of media
 * cells that grows to show every row instead of scrolling. The inner grid's measure pass writes
 * the column count and per-column pixel width into the outer fields, so subclasses can read them
 * only after layout has measured the grid. The grid's cells come from whatever adapter a subclass
 * sets.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ArcGISAbstractMediaView extends LinearLayout {
	protected static final int VERTICAL_SPACING = 5;
	protected static final int COLUMN_WIDTH = 150;
	protected TextView mHeader;
	protected View mSeparator;
	protected ExpandableHeightGridView mGrid;
	Popup popup;
	protected int mNumberOfColumns;
	/**
	 * Pixel width of each grid column after spare width is shared out; zero until the grid has
	 * been measured.
	 */
	protected int mAdjustedColumnWidth;

	public class ExpandableHeightGridView extends GridView {

		public ExpandableHeightGridView(Context context) {
			super(context);
		}

		public ExpandableHeightGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ExpandableHeightGridView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Measures the grid to its full height, then shares the spare width among columns.
		 * Example: if the 150 dp base converts to 150 px and the measured width is 700 px, 700/150
		 * gives 4 columns; 700 − (4·150 + 3·5) leaves 85 px, and 85/4 adds 21, so each column gets
		 * 171 px.
		 */
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// force grid view to get all views
			int expandSpec = MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			// A MeasureSpec packs the mode into the top two bits of the int, so the huge height is
			// shifted right by two to fit; AT_MOST lets the grid report the height of all its
			// rows.
			super.onMeasure(widthMeasureSpec, expandSpec);

			// get the adjusted cell width
			mAdjustedColumnWidth = PopupUtil.convertDpInPixels(getContext(),
					COLUMN_WIDTH);

			// number of columns that fit; the leftover width is spread across them
			mNumberOfColumns = Math.max(1, getMeasuredWidth()/ mAdjustedColumnWidth);
			mAdjustedColumnWidth += (getMeasuredWidth()-(mAdjustedColumnWidth*mNumberOfColumns+(mNumberOfColumns-1)*VERTICAL_SPACING))/mNumberOfColumns; 
			
			// Writes to the outer grid field, which is this same view when built by the outer
			// constructor.
			mGrid.setColumnWidth(mAdjustedColumnWidth);
			// set the height of the grid view to new measured height
			getLayoutParams().height = getMeasuredHeight();
		}
	}

	public ArcGISAbstractMediaView(Context context, Popup popup, String headerText) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		this.popup = popup;
		ArcGISPopupStyle style = (ArcGISPopupStyle) popup.getLayout().getStyle();
		mHeader = new ArcGISAttributesAdapter.FieldLabelView(getContext(),headerText,style);
		addView(mHeader);
		if (style.getCustomFieldSeparator() != null) {
			mSeparator = style.getCustomFieldSeparator();
		} else {
			mSeparator = new ArcGISAttributesAdapter.SeparatorView(getContext(),
					style);
		}
		addView(mSeparator);
		mGrid = new ExpandableHeightGridView(getContext());
		mGrid.setPadding(0, 30, 0,0);
		mGrid.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mGrid.setGravity(Gravity.LEFT);
		mGrid.setVerticalSpacing(VERTICAL_SPACING);
		mGrid.setHorizontalSpacing(VERTICAL_SPACING);
		// With AUTO_FIT columns and STRETCH_COLUMN_WIDTH, GridView fits as many columns as the
		// column width allows; onMeasure supplies that width.
		mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGrid.setNumColumns(GridView.AUTO_FIT);
		mGrid.setClipToPadding(false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;

		addView(mGrid, lp);
	}

}
