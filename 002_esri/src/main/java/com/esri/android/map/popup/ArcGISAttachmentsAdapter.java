/*
 * Backs a list of a popup feature's attachments, where each row is an AttachmentView tile shown as
 * a colour block or image thumbnail chosen by MIME type, with a bottom strip giving the name and
 * size. The constructor asks an AttachmentManager for the feature's attachment infos and stores
 * each in mAttachmentInfos as CURRENT. addAttachmentFromUri copies a picked file into the
 * attachment store and adds it as NEW, while the tile menu's Delete marks an entry DELETED without
 * removing it. Each change calls notifyDataSetChanged so registered observers rebuild the tiles,
 * and getCount and getItem skip DELETED entries. getNewAttachmentFiles and getDeletedAttachmentIds
 * report the pending edits, and local file paths come from getAttachmentFileName.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.AttachmentManager;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * Serves as the ListAdapter for the attachment list and as a PopupEditable whose edit flag is
 * passed into every tile it creates.
 */
public class ArcGISAttachmentsAdapter implements ListAdapter, PopupEditable {
  /**
   * Actions offered by a tile's menu; which of them appear depends on whether the file is already
   * on disk (see MenuOptionsAdapter).
   */
  enum MENU_OPTIONS {
    DOWNLOAD, OPEN, DELETE
  }

  /**
   * CURRENT entries came from retrieval, NEW ones were added through addAttachmentFromUri, and
   * DELETED ones were removed through the menu but are kept so their ids can be reported.
   */
  enum ATTACHMENT_STATUS {
    CURRENT, NEW, DELETED
  }

  /**
   * Observers registered by the hosting list; notifyDataSetChanged and notifyDataSetInvalidated
   * pass changes on to them.
   */
  private final DataSetObservable observers = new DataSetObservable();
  private final static int DEFAULT_COLUMN_COUNT = 1;
  Context context;
  Popup popup;
  AttachmentManager attachmentManager;
  String attachmentDownloadDir;
  /**
   * Insertion-ordered map from attachment to status; its order gives list positions, and DELETED
   * entries stay in it but are hidden from getCount and getItem.
   */
  protected LinkedHashMap<AttachmentInfo, ATTACHMENT_STATUS> mAttachmentInfos = new LinkedHashMap<AttachmentInfo, ATTACHMENT_STATUS>();
  /**
   * Tile width in pixels, also the target size for thumbnail downsampling in decodeSampledBitmap.
   */
  int columnWidth = 300;
  /**
   * Starts as 1 dp and is converted to pixels at the end of the constructor.
   */
  private int paddingDp = 1;
  /**
   * Feature object id used for server requests and local file names; it stays -1 when the feature
   * has no Integer id.
   */
  private int objectId;
  InternalAttachmentAdapterListener attachmentAdapterListener;
  /**
   * Pushed into every AttachmentView that getView creates.
   */
  private boolean editMode = false;

  @Override
  public int getCount() {
    // Counts only entries not marked DELETED, so a deletion shrinks the list even though the entry
    // stays in the map; three entries with one DELETED give 2.
    int count = 0;
    if (mAttachmentInfos == null || mAttachmentInfos.isEmpty())
      return count;

    for (ATTACHMENT_STATUS status : mAttachmentInfos.values()) {
      if (!ATTACHMENT_STATUS.DELETED.equals(status)) {
        count++;
      }
    }
    return count;
  }

  @Override
  public AttachmentInfo getItem(int position) {
    AttachmentInfo item = null;
    // Rebuilds the visible, non-DELETED list on each call so positions match getCount; a position
    // past its end returns null.
    ArrayList<AttachmentInfo> aInfos = new ArrayList<AttachmentInfo>();
    if (mAttachmentInfos == null || mAttachmentInfos.isEmpty()) {
      return item;
    }
    for (AttachmentInfo info : mAttachmentInfos.keySet()) {
      if (!mAttachmentInfos.get(info).equals(ATTACHMENT_STATUS.DELETED)) {
        aInfos.add(info);
      }
    }
    if (aInfos.size() > position) {
      item = aInfos.get(position);
    }
    return item;
  }

  @Override
  public long getItemId(int position) {
    // Ids are plain positions, which shift when an entry is deleted, hence hasStableIds returns
    // false.
    return position;
  }

  public ArcGISAttachmentsAdapter(Context context, Popup popup,
      File attachmentRootDir) {
    this.popup = popup;
    this.context = context;
    ArcGISPopupInfo absPopupInfo;
    // An ArcGISPopupInfo is used either way, by wrapping the popup's info when it is of another
    // type; the wrapper is local, while getAttachmentFileName reads the popup's own info.
    if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
      absPopupInfo = new ArcGISPopupInfo(popup.popupInfo);
    } else {
      absPopupInfo = (ArcGISPopupInfo) popup.popupInfo;
    }
    if (absPopupInfo != null) {
      String layerURL = absPopupInfo.getLayerUrl();
      // Without a layer URL no manager is created, nothing is retrieved and the adapter stays
      // empty.
      if (layerURL != null) {
        attachmentManager = new AttachmentManager(context, layerURL,
            popup.credentials, attachmentRootDir);
        attachmentDownloadDir = attachmentManager.getAttachmentDownloadDir()
            .getAbsolutePath();
        
        objectId = -1;
        // The object id is looked up under the popup info's field, falling back to "objectid" and
        // then to "OBJECTID".
        String objectIdField = absPopupInfo.getObjectIdField();
        if (objectIdField == null) {
          objectIdField = "objectid";
        }
        Object oid = popup.feature.getAttributeValue(objectIdField);
        if (oid == null)
          oid = popup.feature.getAttributeValue("OBJECTID");
        
        // Only an Integer attribute is accepted; any other type leaves objectId at -1.
        if (oid != null && oid instanceof Integer) {
          objectId = Integer.parseInt(oid.toString());
        }
        // On retrieval each info is stored as CURRENT, observers are told to refresh, and the same
        // list is forwarded to the internal listener if one is set.
        AttachmentManager.AttachmentRetrievalListener attachmentRetrievalListener = new AttachmentManager.AttachmentRetrievalListener() {

          @Override
          public void onAttachmentRetrieved(List<AttachmentInfo> attInfos) {
            for (AttachmentInfo attInfo : attInfos) {
              mAttachmentInfos.put(attInfo,
                  ATTACHMENT_STATUS.CURRENT);
            }
            notifyDataSetChanged();
            if (attachmentAdapterListener != null) {
              attachmentAdapterListener.onAttachmentsRetrieved(attInfos);
            }
          }

          @Override
          public void onAttachmentRetrieving() {
            if (attachmentAdapterListener != null) {
              attachmentAdapterListener.onAttachmentRetrieving();
            }
          }
        };

        // Starts retrieval; results come back through the listener above, which fills
        // mAttachmentInfos.
        attachmentManager.retrieveAttachmentInfos(objectId,
            attachmentRetrievalListener);
      }
    }

    // Runs whether or not a manager was created.
    paddingDp = PopupUtil.convertDpInPixels(context, paddingDp);
  }

  @Override
  public View getView(int position, View oldView, ViewGroup parentView) {
    // A position past the visible entries yields a null view.
    AttachmentInfo info = getItem(position);
    AttachmentView v = null;
    if (info != null) {
      // Builds a fresh tile on every call rather than reusing oldView, so edit mode and download
      // state are read anew each time.
      v = new AttachmentView(context, info);
      // Each tile is columnWidth pixels wide and 133 dp high.
      v.setLayoutParams(new AbsListView.LayoutParams(columnWidth, PopupUtil
          .convertDpInPixels(context, 133)));
      v.setEditMode(editMode);
    }
    return v;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public int getItemViewType(int i) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  public int getColumnWidth() {
    return columnWidth;
  }

  public void setColumnWidth(int i) {
    // getView reads this on each call, so only tiles built afterwards use the new width.
    columnWidth = i;
  }

  public InternalAttachmentAdapterListener getAttachmentAdapterListener() {
    return attachmentAdapterListener;
  }

  public void setAttachmentAdapterListener(
      InternalAttachmentAdapterListener attachmentAdapterListener) {
    this.attachmentAdapterListener = attachmentAdapterListener;
  }

  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    observers.registerObserver(dataSetObserver);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    observers.unregisterObserver(dataSetObserver);
  }

  public void notifyDataSetChanged() {
    // Called after retrieval, additions, deletions and edit-mode changes so the hosting list
    // reloads.
    observers.notifyChanged();
  }

  public void notifyDataSetInvalidated() {
    observers.notifyInvalidated();
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEnabled(int i) {
    return true;
  }

  /**
   * One tile: a full-size ImageView holding a thumbnail or colour block, a centred extension
   * label, and an AttachmentMenu strip at the bottom. Tapping the image downloads the file when
   * absent or opens it when present, and download progress is reported back through handler.
   */
  public class AttachmentView extends RelativeLayout implements PopupEditable {
    /**
     * Message codes posted by the download listeners to handler.
     */
    private static final int MSG_DOWNLOADING = 0;
    private static final int MSG_DOWNLOADED = 1;
    private static final int MSG_FAILED = 2;
    private final int WORD_COLOR = Color.parseColor("#FF0099CC");
    private final int EXCEL_COLOR = Color.parseColor("#FF669900");
    private final int PDF_COLOR = Color.parseColor("#FFCC0000");
    private final int IMAGE_PLACEHOLDER_COLOR = Color.parseColor("#FFA6ACA9");
    private final int VIDEO_COLOR = Color.parseColor("#FF9933CC");
    private final int AUDIO_COLOR = Color.parseColor("#FFAA66CC");
    private final int DEFAULT_COLOR = Color.parseColor("#FFA6ACA9");
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_OTHER = 2;
    ImageView imageView;
    TextView label;
    AttachmentInfo attachmentInfo;
    /**
     * True once the file exists under attachmentDownloadDir; it decides whether a tap or the menu
     * downloads or opens the file.
     */
    boolean downloaded;
    ImageView progressView;
    AttachmentMenu menu;
    /**
     * Set to TYPE_IMAGE only for image MIME types, which get a decoded thumbnail once the file is
     * on disk.
     */
    int attachmentType = TYPE_OTHER;
    boolean locked = false;
    /**
     * Download callbacks post here so that view changes run on the thread that built the view,
     * whose Looper this Handler uses.
     */
    Handler handler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        switch (msg.what) {
        // Disables the menu and centres an animated indeterminate spinner over the tile.
        case MSG_DOWNLOADING:
          menu.setEnabled(false);
          ProgressBar p = new ProgressBar(context);
          progressView = new ImageView(context);
          Drawable d = p.getIndeterminateDrawable();
          if (d instanceof Animatable) {
            ((Animatable) d).start();
            // The drawable's callback is set so its animation frames invalidate imageView.
            d.setCallback(imageView);
          }
          progressView.setBackgroundDrawable(d);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
          params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
          addView(progressView, params);
          break;
        // Removes the spinner, swaps in a cropped thumbnail for images and marks the strip as
        // downloaded; msg.obj carries the downloaded File.
        case MSG_DOWNLOADED:
          menu.setEnabled(true);
          if (progressView != null) {
            removeView(progressView);
            progressView = null;
          }
          if (TYPE_IMAGE == attachmentType) {
            Bitmap bitmap = decodeSampledBitmap((File) msg.obj);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.postInvalidate();
            label.setVisibility(View.GONE);
          }
          menu.showDownloaded();
          downloaded = true;
          break;
        // msg.obj carries the Exception, whose message is shown below the label.
        case MSG_FAILED:
          menu.setEnabled(true);
          if (progressView != null) {
            removeView(progressView);
            progressView = null;
          }
          Exception e = (Exception) msg.obj;
          showError(e.getMessage());
          break;
        }
        return false;
      }

    });

    /**
     * Adds a red error text below the label, placed with the label's fixed id; each call adds
     * another text view.
     */
    private void showError(String message) {
      TextView t = new TextView(getContext());
      t.setTextColor(Color.RED);
      t.setTypeface(Typeface.DEFAULT_BOLD, android.graphics.Typeface.BOLD);
      t.setPadding(5, 3, 5, 3);
      t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
      String errorString = Popup.getPopupString("ags_error", "Error: ",
          context);
      t.setText(errorString + ":\n" + message);
      t.setGravity(Gravity.CENTER_HORIZONTAL);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.BELOW, label.getId());
      addView(t, params);
    }

    /**
     * Expects a content type of the form category/subtype: the category picks the tile colour, and
     * the subtype separates Word, Excel and PDF documents.
     */
    public AttachmentView(Context context, AttachmentInfo info) {
      super(context);
      this.attachmentInfo = info;
      String contentType = info.getContentType();
      String[] split = contentType.split("/");
      String mimetypeCategory = split[0];
      String mimetypeSubType = split[1];
      label = new TextView(context);
      imageView = new ImageView(context);
      imageView.setScaleType(ImageView.ScaleType.FIT_XY);

      String attachmentFileName = getAttachmentFileName(attachmentInfo);
      // A null file name, when the popup info has no layer name or is not an ArcGISPopupInfo,
      // means the tile starts as not downloaded.
      File file = attachmentFileName == null ? null : new File(attachmentDownloadDir, attachmentFileName);
      if (file != null && file.exists()) {
        downloaded = true;
      }
      if ("video".equalsIgnoreCase(mimetypeCategory)) {
        imageView.setBackgroundColor(VIDEO_COLOR);
      } else if ("image".equalsIgnoreCase(mimetypeCategory)) {
        attachmentType = TYPE_IMAGE;
        if (file != null && file.exists()) {
          Bitmap bitmap = decodeSampledBitmap(file);
          imageView.setImageBitmap(bitmap);
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          label.setVisibility(View.GONE);
        } else {
          imageView.setBackgroundColor(IMAGE_PLACEHOLDER_COLOR);
        }
      } else if ("audio".equalsIgnoreCase(mimetypeCategory)) {
        imageView.setBackgroundColor(AUDIO_COLOR);
      } else if ("application".equalsIgnoreCase(mimetypeCategory)) {
        if ("msword".equals(mimetypeSubType)
            || "vnd.openxmlformats-officedocument.wordprocessingml.document"
                .equals(mimetypeSubType)) {
          imageView.setBackgroundColor(WORD_COLOR);
        } else if ("excel".equals(mimetypeSubType)
            || "vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                .equals(mimetypeSubType)) {
          imageView.setBackgroundColor(EXCEL_COLOR);
        } else if ("pdf".equals(mimetypeSubType)) {
          imageView.setBackgroundColor(PDF_COLOR);
        }
      } else {
        imageView.setBackgroundColor(DEFAULT_COLOR);
      }
      // When not downloaded, a tap starts a download whose callbacks go through handler; once
      // downloaded, a tap opens the file with ACTION_VIEW and the attachment's content type.
      imageView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View view) {
          if (!downloaded) {
            attachmentManager.downloadAttachment(objectId,
                attachmentInfo.getId(), getAttachmentFileName(attachmentInfo),
                new AttachmentManager.AttachmentDownloadListener() {

                  @Override
                  public void onAttachmentDownloading() {
                    handler.sendEmptyMessage(MSG_DOWNLOADING);
                  }

                  @Override
                  public void onAttachmentDownloaded(File file) {
                    Message message = handler.obtainMessage(MSG_DOWNLOADED);
                    message.obj = file;
                    message.sendToTarget();
                  }

                  @Override
                  public void onAttachmentDownloadFailed(Exception exception) {
                    Message message = handler.obtainMessage(MSG_FAILED);
                    message.obj = exception;
                    message.sendToTarget();
                  }
                });
          } else {
            File file = new File(attachmentDownloadDir,
                getAttachmentFileName(attachmentInfo));
            if (file.exists()) {
              Intent intent = new Intent();
              intent.setAction(android.content.Intent.ACTION_VIEW);
              intent.setDataAndType(Uri.fromFile(file),
                  attachmentInfo.getContentType());
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              // The context is cast to an Activity here; when no app handles the type, a toast is
              // shown instead.
              try {
                ((Activity)getContext()).startActivity(intent);
              } catch (ActivityNotFoundException activityNotFoundException) {
                // No application available to open the file 
                Toast.makeText(
                    getContext(),
                    Popup.getPopupString(
                        "ags_no_application_available_to_view_this_file_type",
                        "No application available to view this file type",
                        getContext()), Toast.LENGTH_SHORT).show();
              }
            }
          }
        }
      });
      // Added first so the label and menu added later draw on top of it.
      addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);

      // Fixed id lets showError place its text below the label.
      label.setId(1);
      // The label shows the last extension in upper case, so "site.photo.jpg" gives "JPG"; a name
      // without a dot, such as "notes" typed text/plain, falls back to the category "TEXT".
      String[] splits = this.attachmentInfo.getName().split("[.]");
      String ext = mimetypeCategory;
      if (splits.length >= 2) {
        ext = splits[splits.length - 1];
      }
      label.setText(ext.toUpperCase());
      label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
      label.setTypeface(Typeface.DEFAULT_BOLD);
      label.setTextColor(Color.WHITE);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      addView(label, params);

      // The menu sits along the bottom and starts in the downloaded state when the file already
      // exists.
      menu = new AttachmentMenu(ArcGISAttachmentsAdapter.this.context);
      if (downloaded) {
        menu.showDownloaded();
      }
      params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
          RelativeLayout.TRUE);
      addView(menu, params);

    }

    /**
     * Reads the whole file into memory, reads the image's dimensions first, then decodes at a
     * sample size that brings the larger side down to columnWidth. Read failures show an error on
     * the tile, and null is returned when no dimensions are found.
     */
    Bitmap decodeSampledBitmap(File file) {
      FileInputStream fin = null;
      byte[] bytes = new byte[(int) file.length()];
      try {
        fin = new FileInputStream(file);
        fin.read(bytes);
      } catch (FileNotFoundException e) {
        String fileNotFoundMessage = Popup.getPopupString(
            "ags_attachment_does_not_exist_on_disk",
            "The Attachment does not exist on disk", context);

        showError(fileNotFoundMessage);
        e.printStackTrace();
      } catch (IOException e) {

        String ioErrorMessage = Popup.getPopupString(
            "ags_attachment_could_not_be_read_from_disk",
            "The Attachment could not be read from disk", context);
        showError(ioErrorMessage);

        e.printStackTrace();
      } finally {
        try {
          if (fin != null) {
            fin.close();
          }
        } catch (IOException e) {
          // ignore
        }
      }

      final BitmapFactory.Options options = new BitmapFactory.Options();
      // The bounds-only pass fills outWidth and outHeight without allocating pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

      if (options.outWidth == -1 || options.outHeight == -1)
        return null;

      // Example: a 1200x900 image with columnWidth 300 gives maxDim 1200; i rises to 4, where
      // 1200/4 = 300 is no longer above 300, so inSampleSize is 4.
      int maxDim = options.outHeight > options.outWidth ? options.outHeight
          : options.outWidth;
      int i = 1;

      // smallest sample size that fits the larger side into the column width
      while (((maxDim / i) > columnWidth)) {
        i++;
      }

      options.inSampleSize = i;
      options.inPurgeable = true;
      options.inJustDecodeBounds = false;

      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Strip background: a translucent grey fill, plus a light grey triangle in the bottom-right
     * corner while in edit mode.
     */
    protected class AttachmentMenuBackgroundDrawable extends ShapeDrawable
        implements PopupEditable {
      boolean editMode = false;
      public AttachmentMenuBackgroundDrawable() {
        super(new RectShape());

      }

      @Override
      public void draw(Canvas canvas) {
        Paint p = new Paint();
        Rect r = getBounds();
        RectF rf = new RectF(r.left, r.top, r.right, r.bottom);
        p.setAntiAlias(true);
        p.setColor(Color.argb(180, 100, 100, 100));
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(rf, p);

        p.setStrokeWidth(2);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.LTGRAY);
        if (editMode) {
          Path path = new Path();
          int paddingPx =  2;
          // The triangle's legs are a third of the strip height minus padding; a 60-pixel strip
          // gives 60/3 - 2 = 18, so the corners sit 2 and 18 pixels in from the bottom-right.
          int edgeLengthPx = ((r.bottom - r.top) / 3) - paddingPx;
          path.moveTo((r.right - paddingPx), (r.bottom - paddingPx));
          path.lineTo((r.right - paddingPx), (r.bottom - edgeLengthPx));
          path.lineTo((r.right - edgeLengthPx), (r.bottom - paddingPx));
          path.close();
          canvas.drawPath(path, p);
        }
      }
      @Override
      public void setEditMode(boolean editMode) {
        this.editMode = editMode;
      }

    }

    /**
     * Only the menu reacts to edit mode; tapping the image works either way.
     */
    @Override
    public void setEditMode(boolean editMode) {
      menu.setEditMode(editMode);
    }

    /**
     * Bottom strip showing the attachment name and its size or downloaded status. In edit mode it
     * becomes clickable and opens a MenuPopup with the options valid for the tile.
     */
    private class AttachmentMenu extends LinearLayout implements PopupEditable {
      private TextView statusText;
      AttachmentMenuBackgroundDrawable background;
      /**
       * Installed only while in edit mode, by setEditMode.
       */
      private OnClickListener clickListener;
      private boolean editMode = false;

      public AttachmentMenu(Context context) {
        super(context);
        setOrientation(android.widget.LinearLayout.VERTICAL);
        setPadding(0, 0, 0, 0);
        background = new AttachmentMenuBackgroundDrawable();
        setBackgroundDrawable(background);
        clickListener = new OnClickListener() {
          // Created on the first click and reused, but its adapter and selection listener are
          // replaced on every click so the options follow the current downloaded flag.
          MenuPopup menuPopup;

          @Override
          public void onClick(View view) {
            if (menuPopup == null) {
              menuPopup = new MenuPopup(menu);
            }
            menuPopup.setAdapter(new MenuOptionsAdapter());
            menuPopup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

              @Override
              public void onItemSelected(AdapterView<?> adapterView,
                  View view, int index, long l) {
                // index is the tapped list position, forwarded by MenuPopup's item click listener.
                MENU_OPTIONS options = ((MenuOptionsAdapter) menuPopup
                    .getAdapter()).getOptionAt(index);
                switch (options) {
                // Removes the local copy when a file name can be built, then marks the entry
                // DELETED instead of removing it so getDeletedAttachmentIds can report it; the
                // notifications that follow hide the tile and mark the popup as modified.
                case DELETE:
                  String fileName = getAttachmentFileName(attachmentInfo);
                  if (fileName != null) {
                    attachmentManager.deleteAttachment(fileName);
                  }
                  mAttachmentInfos.put(attachmentInfo,
                      ATTACHMENT_STATUS.DELETED);
                  if (attachmentAdapterListener != null) {
                    attachmentAdapterListener.onAttachmentRemoved(attachmentInfo);
                  }
                  if (popup.getPopupListener()!=null){
                    popup.getPopupListener().onPopupModified();
                  }
                  notifyDataSetChanged();
                  AttachmentView.this.postInvalidate();
                  break;
                // Same download flow as tapping the tile, reporting through handler.
                case DOWNLOAD:
                  attachmentManager.downloadAttachment(objectId,
                      attachmentInfo.getId(), getAttachmentFileName(attachmentInfo),
                      new AttachmentManager.AttachmentDownloadListener() {

                        @Override
                        public void onAttachmentDownloading() {
                          handler.sendEmptyMessage(MSG_DOWNLOADING);
                        }

                        @Override
                        public void onAttachmentDownloaded(File file) {
                          Message message = handler.obtainMessage(MSG_DOWNLOADED);
                          message.obj = file;
                          message.sendToTarget();
                        }

                        @Override
                        public void onAttachmentDownloadFailed(
                            Exception exception) {
                          Message message = handler.obtainMessage(MSG_FAILED);
                          message.obj = exception;
                          message.sendToTarget();
                        }
                      });
                  break;
                // Does nothing if the file is not on disk.
                case OPEN:
                  File file = new File(attachmentDownloadDir,
                      getAttachmentFileName(attachmentInfo));
                  if (file.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file),
                        attachmentInfo.getContentType());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                      ((Activity)getContext()).startActivity(intent);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                      // No application available to open the file 
                      Toast.makeText(
                          getContext(),
                          Popup.getPopupString(
                              "ags_no_application_available_to_view_this_file_type",
                              "No application available to view this file type",
                              getContext()), Toast.LENGTH_SHORT).show();
                    }
                  }
                  break;
                }
              }

              @Override
              public void onNothingSelected(AdapterView<?> adapterView) {

              }
            });
            menuPopup.show2();
          }

        };
        // Name line: single-line and selected, with a scrolling movement method.
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setSingleLine();
        text.setMovementMethod(new ScrollingMovementMethod());
        text.setSelected(true);
        text.setPadding(5, 0, 5, 0);
        text.setGravity(Gravity.LEFT);
        text.setText(attachmentInfo.getName());

        addView(text);
        statusText = new TextView(context);
        statusText.setTextColor(Color.WHITE);
        statusText.setSingleLine();
        statusText.setPadding(5, 0, 5, 0);
        statusText.setGravity(Gravity.LEFT);
        // Below 1000 KB (1,024,000 bytes) the size is shown in kilobytes, otherwise in megabytes;
        // 512000 bytes gives 500 KB. A missing localized unit falls back to "KB" or "MB".
        String text2;
        if (attachmentInfo.getSize() / 1024 < 1000) {
          String baseString = Popup.getPopupString(
              "ags_kilobyte_abbreviation", context);
          if (baseString == null)
            baseString = "KB";
          text2 = (attachmentInfo.getSize() / 1024 + " " + baseString);
        } else {
          String baseString = Popup.getPopupString(
              "ags_megabyte_abbreviation", context);
          if (baseString == null)
            baseString = "MB";
          text2 = (attachmentInfo.getSize() / 1024 / 1024 + " " + baseString);
        }
        statusText.setText(text2);
        addView(statusText);

      }

      /**
       * Replaces the size text with the localized downloaded status.
       */
      public void showDownloaded() {
        statusText.setText(Popup.getPopupString("ags_attachment_downloaded",
            "Downloaded", getContext()));
      }

      /**
       * Two-item option list: Open and Delete when downloaded, Download and Delete otherwise. It
       * holds no data of its own to observe, so observer registration does nothing.
       */
      private class MenuOptionsAdapter implements ListAdapter {

        private MENU_OPTIONS[] notDownloadedOptions = new MENU_OPTIONS[] {
            MENU_OPTIONS.DOWNLOAD, MENU_OPTIONS.DELETE };
        private MENU_OPTIONS[] downloadedOptions = new MENU_OPTIONS[] {
            MENU_OPTIONS.OPEN, MENU_OPTIONS.DELETE };

        public MenuOptionsAdapter() {
        }

        @Override
        public int getCount() {
          // downloaded is read on each call, so a tile that finishes downloading shows the other
          // option set the next time the menu opens.
          return downloaded ? downloadedOptions.length
              : notDownloadedOptions.length;
        }

        /**
         * Maps a position to an option from the set matching downloaded; a position beyond both
         * arrays gives null.
         */
        public MENU_OPTIONS getOptionAt(int position) {
          MENU_OPTIONS option = null;
          if (downloaded && position < downloadedOptions.length) {
            option = downloadedOptions[position];
          } else if (position < notDownloadedOptions.length) {
            option = notDownloadedOptions[position];
          }
          return option;
        }

        @Override
        public Object getItem(int position) {
          return getOptionAt(position);
        }

        @Override
        public long getItemId(int position) {
          return position;
        }

        @Override
        public boolean hasStableIds() {
          return false;
        }

        @Override
        public int getItemViewType(int position) {
          return 1;
        }

        @Override
        public View getView(int position, View convertView,
            ViewGroup viewGroup) {
          // Reuses convertView as a TextView when given; new rows are at least 48 dp high and 196
          // dp wide, with 16 dp side padding.
          TextView textView = null;
          if (convertView != null) {
            textView = (TextView) convertView;
          } else {
            textView = new TextView(context);
            textView.setMinHeight(PopupUtil.convertDpInPixels(context, 48));
            textView.setMinWidth(PopupUtil.convertDpInPixels(context, 196));
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding(
                PopupUtil.convertDpInPixels(context, 16),
                0,
                PopupUtil.convertDpInPixels(context, 16),
                0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setBackgroundColor(Color.WHITE);
            textView.setLayoutParams(new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT,
                ListView.LayoutParams.WRAP_CONTENT));
          }

          // Localized label for the option, with an English fallback when the string is missing.
          String option = null;
          MENU_OPTIONS opt = getOptionAt(position);
          switch (opt) {
          case DELETE:
            String delete = Popup.getPopupString("ags_delete", context);
            option = (delete == null) ? "Delete" : delete;
            break;
          case OPEN:
            String open = Popup.getPopupString("ags_open", context);
            option = (open == null) ? "Open" : open;
            break;
          case DOWNLOAD:
            String download = Popup.getPopupString("ags_download", context);
            option = (download == null) ? "Download" : download;
            break;
          }

          textView.setText(option);

          return textView;
        }

        @Override
        public int getViewTypeCount() {
          return 1;
        }

        @Override
        public boolean isEmpty() {
          return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public boolean areAllItemsEnabled() {

          return true;
        }

        @Override
        public boolean isEnabled(int position) {
          return true;
        }

      }

      /**
       * Dropdown anchored at the menu strip: a ListView inside a focusable PopupWindow, where a
       * tap is forwarded to the list's item-selected listener and then closes the window.
       */
      private class MenuPopup {

        private View anchor;

        public MenuPopup(View anchor) {
          listView = new ListView(anchor.getContext());
          listView.setBackgroundColor(Color.DKGRAY);
          listView.setPadding(2, 2, 2, 2);
          listView.setLayoutParams(new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT));
          // Item clicks become onItemSelected calls, which is where AttachmentMenu handles the
          // chosen option.
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                long l) {
              if (MenuPopup.this.listView.getOnItemSelectedListener() != null) {
                MenuPopup.this.listView.getOnItemSelectedListener()
                    .onItemSelected(parent, view, index, l);
              }
              popupWindow.dismiss();
            }

          });
          this.anchor = anchor;
          popupWindow = new PopupWindow(listView);

        }

        ListView listView;
        PopupWindow popupWindow;

        // vertical offset that places the list above the anchor when it does not fit below
        private int computeDropDownOffset(View anchor, int width, int height) {
          int toRet = 0;

          int[] windowPos = new int[2];
          int[] dropDownPos = new int[2];

          anchor.getLocationInWindow(windowPos);
          dropDownPos[0] = windowPos[0];
          dropDownPos[1] = windowPos[1] + anchor.getHeight()
              + listView.getHeight();

          boolean onTop = false;

          int[] anchorPos = new int[2];
          anchor.getLocationOnScreen(anchorPos);

          Rect displayFrame = new Rect();
          anchor.getWindowVisibleDisplayFrame(displayFrame);

          View rootView = anchor.getRootView();
          if (dropDownPos[1] + height > displayFrame.bottom
              || dropDownPos[0] + width - rootView.getWidth() > 0) {
            anchor.getLocationInWindow(windowPos);
            dropDownPos[0] = windowPos[0];
            dropDownPos[1] = windowPos[1] + anchor.getHeight()
                + listView.getHeight();
            anchor.getLocationOnScreen(anchorPos);

            int distanceToBottom = displayFrame.bottom
                - (anchorPos[1] + anchor.getHeight());
            int distanceToTop = anchorPos[1] - displayFrame.top;

            onTop = (distanceToBottom < distanceToTop);
          }
          if (onTop) {
            toRet = listView.getHeight() + anchor.getHeight();
          }

          return toRet;
        }

        /**
         * Shows the window as a dropdown at the anchor's width, then measures the list and resizes
         * the window to the measured width and to the measured height times the adapter's count. A
         * background drawable is set so that touches outside the window close it.
         */
        public void show2() {
          popupWindow.setWidth(anchor.getWidth());
          popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
          popupWindow.setBackgroundDrawable(new BitmapDrawable());
          popupWindow.setTouchable(true);
          popupWindow.setFocusable(true);
          popupWindow.setOutsideTouchable(true);
          popupWindow.setClippingEnabled(false);
          popupWindow.showAsDropDown(anchor);
          listView.measure(anchor.getWidth(), 0);
          int width = listView.getMeasuredWidth();
          int height = Math.round(listView.getMeasuredHeight()
              * getAdapter().getCount());
          popupWindow.update(anchor, 0, 0, width, height);

        }

        public void dismiss() {
          popupWindow.dismiss();
        }

        public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
          popupWindow.setOnDismissListener(listener);
        }

        public void setOnItemSelectedListener(
            AdapterView.OnItemSelectedListener onItemSelectedListener) {
          listView.setOnItemSelectedListener(onItemSelectedListener);
        }

        public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
          return listView.getOnItemSelectedListener();
        }

        public ListAdapter getAdapter() {
          return listView.getAdapter();
        }

        public void setAdapter(ListAdapter adapter) {
          listView.setAdapter(adapter);
        }

      }

      /**
       * Acts only on a real change: the background draws or drops its corner marker, and the strip
       * gains or loses the click listener that opens the menu.
       */
      @Override
      public void setEditMode(boolean editMode) {
        if (editMode != this.editMode) {
          background.setEditMode(editMode);
          setOnClickListener(editMode ? clickListener : null);
          this.editMode = editMode;
        }
      }

    }
  }

  /**
   * Only a real change updates the flag and refreshes observers, which then rebuild tiles through
   * getView in the new mode.
   */
  @Override
  public void setEditMode(boolean editMode) {
    if (editMode != this.editMode) {
      this.editMode = editMode;
      notifyDataSetChanged();
    }
  }

  /**
   * Id written into the JSON of locally created attachment infos.
   */
  private int nextId;

  /**
   * Files in the attachment store for entries still marked NEW, resolved from their built file
   * names.
   */
  List<File> getNewAttachmentFiles() {
    ArrayList<File> attachmentFiles = new ArrayList<File>();
    for (AttachmentInfo attInfo : mAttachmentInfos.keySet()) {
      if (ATTACHMENT_STATUS.NEW.equals(mAttachmentInfos.get(attInfo))) {
        attachmentFiles.add(attachmentManager
            .getAttachmentFile(getAttachmentFileName(attInfo)));
      }
    }
    return attachmentFiles;
  }

  /**
   * Ids of all entries marked DELETED, in map order.
   */
  List<Integer> getDeletedAttachmentIds() {
    ArrayList<Integer> attachmentIds = new ArrayList<Integer>();
    for (AttachmentInfo attInfo : mAttachmentInfos.keySet()) {
      if (ATTACHMENT_STATUS.DELETED.equals(mAttachmentInfos.get(attInfo))) {
        attachmentIds.add(Integer.valueOf(attInfo.getId()));
      }
    }
    return attachmentIds;
  }

  /**
   * Resolves a picked content or file Uri to a File, copies it into the attachment store through
   * createAttachmentInfo and adds it as NEW. Any other scheme, an unresolved path or a failed copy
   * leaves the adapter unchanged.
   */
  void addAttachmentFromUri(Uri uri) {
    File source = null;
    if ("content".equals(uri.getScheme())) {
      // Attempt to get a file handle through the provider
      String[] projection = { MediaStore.Images.Media.DATA };
      // For content Uris the path comes from the MediaStore DATA column of the first row; a null
      // cursor or value leaves source null.
      Cursor cursor = context.getContentResolver().query(uri, projection, null,
          null, null);
      if (cursor != null) {
        try {
          int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          if (cursor.moveToFirst()) {
            String maybeSource = cursor.getString(column_index);
            if (maybeSource != null) {
              source = new File(maybeSource);
            }
          }
        } finally {
          cursor.close();
        }
      }

    } else if ("file".equals(uri.getScheme())) {
      // Attempt to get a file handle directly
      URI uri2;
      try {
        // A malformed Uri leaves source null.
        uri2 = new URI(uri.toString());
        source = new File(uri2);
      } catch (URISyntaxException e) {
      }
    }

    if (source != null) {
      AttachmentInfo attachmentInfo = createAttachmentInfo(source);
      if (attachmentInfo != null) {
        // After storing the entry, the internal listener, the list observers and the popup
        // listener are notified in turn.
        mAttachmentInfos.put(attachmentInfo, ATTACHMENT_STATUS.NEW);
        if (attachmentAdapterListener != null) {
          attachmentAdapterListener.onAttachmentAdded(attachmentInfo);
        }
        notifyDataSetChanged();
        if (popup.getPopupListener()!=null){
          popup.getPopupListener().onPopupModified();
        }
      }
    }
  }

  /**
   * Builds a flat local file name from layer name, object id, attachment id and attachment name;
   * layer "Parcels", object 12, attachment 3 and name "a/b.jpg" give "Parcels_12_3_a_b.jpg".
   * Returns null unless the popup's info is an ArcGISPopupInfo with a layer name.
   */
  String getAttachmentFileName(AttachmentInfo attachmentInfo) {

    if (!(popup.getPopupInfo() instanceof ArcGISPopupInfo)) {
      return null;
    }
    ArcGISPopupInfo absPopupInfo = (ArcGISPopupInfo) popup.getPopupInfo();
    if (absPopupInfo.getLayerName() == null) {
      return null;
    }

    String fileName = absPopupInfo.getLayerName() + "_" + objectId + "_"
        + attachmentInfo.getId() + "_" + attachmentInfo.getName();
    // Both '/' and the platform separator become '_', so the name stays a single path segment
    // under the store directory.
    return fileName.replace('/', '_').replace(File.separatorChar, '_');
  }

  /**
   * Returns null when the source is null or missing, when building or parsing the JSON fails, or
   * when copying the file fails.
   * The info is built as JSON {id, size, name, contentType} and read back through
   * AttachmentInfo.fromJson.
   */
  AttachmentInfo createAttachmentInfo(File source) {
    if (source == null || !source.exists()) {
      return null;
    }

    AttachmentInfo attachmentInfo = null;

    String jsonPayLoad = null;

    try {
      JsonFactory jfactory = new JsonFactory();
      StringWriter sw = new StringWriter();
      JsonGenerator jsonGenerator = jfactory.createJsonGenerator(sw);

      jsonGenerator.writeStartObject();
      jsonGenerator.writeNumberField("id", nextId);
      jsonGenerator.writeNumberField("size", source.length());
      jsonGenerator.writeStringField("name", source.getName());

      // Content type comes from the text after the last dot of the absolute path, looked up in
      // MimeTypeMap; "/sdcard/DCIM/photo.jpg" gives "jpg". With no dot or no known type it stays
      // application/octet-stream.
      String contentType = "application/octet-stream";
      String ext = "";
      String sourceAbsPath = source.getAbsolutePath();

      if (sourceAbsPath.contains(".")) {
        ext = sourceAbsPath.substring(sourceAbsPath.lastIndexOf(".") + 1);
        if (ext != null && !"".equals(ext)) {
          MimeTypeMap instance = MimeTypeMap.getSingleton();
          String mimeType = instance.getMimeTypeFromExtension(ext);
          if (mimeType != null) {
            contentType = mimeType;
          }
        }
      }

      jsonGenerator.writeStringField("contentType", contentType);
      jsonGenerator.writeEndObject();
      jsonGenerator.close();
      jsonPayLoad = sw.toString();
      sw.close();
    } catch (JsonGenerationException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // nextToken moves the parser onto the opening brace before AttachmentInfo.fromJson reads the
    // object; any failure here leaves attachmentInfo null.
    try {
      JsonParser parser = null;
      if (jsonPayLoad != null) {
        parser = new JsonFactory().createJsonParser(jsonPayLoad);
      }
      if (parser != null) {
        parser.nextToken();
        attachmentInfo = AttachmentInfo.fromJson(parser);
      }
    } catch (Exception e) {
    }
    // Attempt to copy the attachment source file to its attachment destination
    if (attachmentInfo != null) {
      try {

        // The copy goes to the store location for the built name, which is where
        // getNewAttachmentFiles looks later; without a name the info is returned with no copy
        // made.
        String fileName = getAttachmentFileName(attachmentInfo);
        if (fileName != null) {
          File destination = attachmentManager.getAttachmentFile(fileName);
          copyFile(source, destination);
        }

      } catch (IOException e) {
        return null;
      }
    }
    return attachmentInfo;

  }

  /**
   * Copies src into dst over file channels, creating dst first if needed; a missing src returns
   * without copying.
   */
  private void copyFile(File src, File dst) throws IOException {
    if (!src.exists())
      return;
    if (!dst.exists())
      dst.createNewFile();

    FileChannel inChannel = null;
    FileChannel outChannel = null;
    try {
      inChannel = new FileInputStream(src).getChannel();
      outChannel = new FileOutputStream(dst).getChannel();
      if (outChannel != null && inChannel != null) {
        // FileOutputStream opens dst truncated, so transferring the full source size from position
        // 0 replaces its content.
        outChannel.transferFrom(inChannel, 0, inChannel.size());
      }
    } finally {
      // The nested finally closes the output channel even if closing the input channel throws.
      try {
        if (inChannel != null)
          inChannel.close();
      } finally {
        if (outChannel != null)
          outChannel.close();
      }
    }
  }

  /**
   * Callbacks from the adapter: retrieval start and result, plus each attachment added locally or
   * removed through the menu.
   */
  interface InternalAttachmentAdapterListener {

    public void onAttachmentRetrieving();

    public void onAttachmentsRetrieved(List<AttachmentInfo> attInfos);

    public void onAttachmentAdded(AttachmentInfo attInfo);

    public void onAttachmentRemoved(AttachmentInfo attInfo);
  }
	
}
