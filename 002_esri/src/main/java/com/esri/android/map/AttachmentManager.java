/*
 * Manages attachments for one layer URL. The constructor fixes a download folder named from the
 * URL's hash, under the given root or else the app's cache directory. The listing and download
 * methods each call the listener's start method on the caller's thread. They then run the request
 * on a shared thread pool and post the outcome back through a main-looper Handler. Downloaded
 * files land in that folder under the name the caller gives, and getAttachmentFile and
 * deleteAttachment find them there by the same name.
 */
package com.esri.android.map;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ags.AttachmentParameters;
import com.esri.core.internal.tasks.ags.QueryAttachmentInfosTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

/**
 * The attachments of one feature layer for a popup: lists a feature's attachments and downloads
 * them into a folder of the app, off the UI thread; listeners hear back on the UI thread.
 */
public class AttachmentManager {

  /** Hears of a feature's attachment list. */
  public interface AttachmentRetrievalListener {
    void onAttachmentRetrieving();

    void onAttachmentRetrieved(List<AttachmentInfo> attachments);
  }

  /** Hears of one attachment's download. */
  public interface AttachmentDownloadListener {
    void onAttachmentDownloading();

    void onAttachmentDownloaded(File file);

    void onAttachmentDownloadFailed(Exception exception);
  }

  /**
   * The pool is static, so every manager shares it; a cached pool starts threads as tasks arrive
   * and reuses idle ones.
   */
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

  /**
   * Bound to the main looper, so listener callbacks run on the UI thread whichever thread built
   * the manager.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private final String layerUrl;

  private final UserCredentials credentials;

  private final File downloadDir;

  public AttachmentManager(Context context, String layerUrl, UserCredentials credentials, File rootDir) {
    this.layerUrl = layerUrl;
    this.credentials = credentials;
    File root = rootDir != null ? rootDir : context.getCacheDir();
    // For example, a URL whose hashCode is -12345 gives the folder "attachments12345"; the same
    // URL always maps to the same folder.
    this.downloadDir = new File(root, "attachments" + Math.abs(layerUrl.hashCode()));
    downloadDir.mkdirs();
  }

  public File getAttachmentDownloadDir() {
    return downloadDir;
  }

  public File getAttachmentFile(String fileName) {
    return new File(downloadDir, fileName);
  }

  public boolean deleteAttachment(String fileName) {
    return getAttachmentFile(fileName).delete();
  }

  public void retrieveAttachmentInfos(final int objectId, final AttachmentRetrievalListener listener) {
    // Runs synchronously before the task is queued, so a UI can show progress at once.
    listener.onAttachmentRetrieving();
    EXECUTOR.submit(new Runnable() {
      @Override
      public void run() {
        try {
          AttachmentParameters params = new AttachmentParameters();
          params.setObjectId(objectId);
          // The query runs on a pool thread; a null result is turned into an empty list before it
          // reaches the listener.
          final AttachmentInfo[] infos = new QueryAttachmentInfosTask(params, layerUrl, credentials, null).execute();
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onAttachmentRetrieved(Arrays.asList(infos == null ? new AttachmentInfo[0] : infos));
            }
          });
        } catch (Exception e) {
          // After logging, the listener still gets an empty list, the same one it gets for a
          // feature without attachments.
          android.util.Log.e("ArcGIS", "attachments of " + objectId + " not read", e);
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onAttachmentRetrieved(Arrays.asList(new AttachmentInfo[0]));
            }
          });
        }
      }
    });
  }

  public void downloadAttachment(final int objectId, final int attachmentId, final String fileName,
      final AttachmentDownloadListener listener) {
    listener.onAttachmentDownloading();
    EXECUTOR.submit(new Runnable() {
      @Override
      public void run() {
        try {
          // The URL is layerUrl + "/objectId/attachments/attachmentId", for example ".../0" +
          // "/7/attachments/3". The whole body is held in memory before it is written.
          byte[] data = ResourceFetcher.fetchBytes(layerUrl + "/" + objectId + "/attachments/" + attachmentId, null,
              CredentialCache.forUrl(layerUrl, credentials));
          // A FileOutputStream truncates an existing file of this name, so an earlier download is
          // replaced.
          final File file = getAttachmentFile(fileName);
          OutputStream out = new FileOutputStream(file);
          try {
            out.write(data);
          } finally {
            // Closed in finally, so the stream is released even when the write fails; that
            // exception then reaches the failure callback.
            out.close();
          }
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onAttachmentDownloaded(file);
            }
          });
        } catch (final Exception e) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onAttachmentDownloadFailed(e);
            }
          });
        }
      }
    });
  }
}
