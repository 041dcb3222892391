/*
 * Builds a vertical popup section: a styled header label, a separator, and a grid of media items
 * laid out in columns. The constructor adds these three children in that order. Fonts and colors
 * come from the popup layout's style, and the style's custom separator view is used when one is
 * set. The inner grid measures itself at full height so every row is shown. It then recomputes the
 * column count and a stretched column width into the outer fields, which subclasses read after
 * measuring.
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
  
  Popup popup;
  protected TextView mHeader;
  protected ExpandableHeightGridView mGrid;
  /**
   * Both fields are written by the grid's onMeasure, so they hold zero until the first measure
   * pass.
   */
  protected int mNumberOfColumns;
  protected int mAdjustedColumnWidth;
  protected View mSeparator;
  
  /**
   * the width of the image in density-independent pixel
   */
  final protected static int COLUMN_WIDTH = 150;
  final protected static int VERTICAL_SPACING = 5; //px
  
  public ArcGISAbstractMediaView(Context context, Popup popup, String header) {
    super(context);
    this.setOrientation(LinearLayout.VERTICAL);
    
    this.popup = popup;

    ArcGISPopupStyle style = (ArcGISPopupStyle) this.popup.getLayout().getStyle();

    mHeader = new ArcGISAttributesAdapter.FieldLabelView(getContext(), header, style);
    addView(mHeader);

    if (style.getCustomFieldSeparator() != null) {
      mSeparator = style.getCustomFieldSeparator();
    } else {
      mSeparator = new ArcGISAttributesAdapter.SeparatorView(getContext(), style);
    }
    addView(mSeparator);
    
    mGrid = new ExpandableHeightGridView(getContext());
    mGrid.setPadding(0, 30, 0, 0);
    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.CENTER;
    mGrid.setLayoutParams(lp);
    mGrid.setGravity(Gravity.CENTER);
    mGrid.setVerticalSpacing(VERTICAL_SPACING);
    mGrid.setHorizontalSpacing(VERTICAL_SPACING);
    mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    mGrid.setNumColumns(GridView.AUTO_FIT);  
    mGrid.setClipToPadding(false);
    
    LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    llp.gravity = Gravity.CENTER;
    addView(mGrid,llp);
  }
  
  public class ExpandableHeightGridView extends GridView {

    public ExpandableHeightGridView(Context context) {
        super(context);
      }

      public ExpandableHeightGridView(Context context, AttributeSet attrs) {
          super(context, attrs);
      }

      public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
      }

      @Override
      public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          // measure with a very large height limit so that all rows are shown
          int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
          super.onMeasure(widthMeasureSpec, expandSpec);

          // Update automatic number of column and adjusted column with
          mAdjustedColumnWidth = PopupUtil.convertDpInPixels(getContext(), COLUMN_WIDTH);              
          // Example: if the column width converts to 300 px and the grid measures 1000 px wide,
          // there are 3 columns and the excess is 1000 - (900 + 2 * 5) = 90, so each column grows
          // by 30 to 330 px. At a measured width of 200 px the count is held at 1, the excess is
          // -100, and the column shrinks to 200 px.
          mNumberOfColumns = Math.max(1, getMeasuredWidth() / mAdjustedColumnWidth);

          // Calculate the horizontal space left over after the columns and
          // the spacing between them.
          int excessHorizontalSpace = getMeasuredWidth() - (mNumberOfColumns * mAdjustedColumnWidth + ((mNumberOfColumns - 1) * VERTICAL_SPACING));

          // Spread the excess space over the columns.
          mAdjustedColumnWidth += (excessHorizontalSpace)/mNumberOfColumns;
          mGrid.setColumnWidth(mAdjustedColumnWidth);
          // Storing the measured height in the layout params makes later layout passes use the
          // grid's full content height.
          this.getLayoutParams().height = this.getMeasuredHeight();
          
      }
  }

}
