package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.MultipartPart;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;

/**
 * Uploads a file in parts. It registers an upload, posts each part, then commits with the part
 * list and a checksum.
 */
public class ItemUploadTask extends AbstractServiceTask
{
  private static final long serialVersionUID = 1L;
  /**
   * 2097152 bytes is 2 MiB. The read buffer below has this size, so each part holds at most 2 MiB.
   */
  private static final int CHUNK_SIZE = 2097152;

  public ItemUploadTask(ItemUploadParameters paramItemUploadParameters, String paramString, UserCredentials paramUserCredentials)
  {
    super(paramItemUploadParameters, paramString,  paramUserCredentials);
  }

  public ItemUploadTask(ItemUploadParameters paramItemUploadParameters, String paramString, UserCredentials paramUserCredentials, TaskListener<UploadResponse> paramTaskListener)
  {
    super(paramItemUploadParameters, paramString, paramUserCredentials, paramTaskListener);
  }

  public UploadResponse upload()
    throws Exception
  {
    UploadResponse localUploadResponse;
    ItemUploadParameters localItemUploadParameters = (ItemUploadParameters)getActionInput();

    File localFile = localItemUploadParameters.getFile();
    // A missing file sends no request and returns an empty response whose success flag is false.
    if (localFile.exists())
    {
      CredentialCache localCredentialCache = getServiceCredentials();

      localUploadResponse = uploadFile(localFile, localItemUploadParameters.getContentType(), localCredentialCache);
    }
    else
    {
      localUploadResponse = new UploadResponse();
    }
    return localUploadResponse;
  }

  private UploadResponse uploadFile(File paramFile, String paramString, CredentialCache paramCredentialCache)
    throws Exception
  {
    HashMap localHashMap = new HashMap();

    String str1 = paramFile.getName();

    JsonParser localJsonParser = null;
    UploadResponse localUploadResponse;
    localHashMap.put("itemName", str1);
    try
    {
      // Registration sends only the file name and yields the item id used in every later URL.
      localJsonParser = JsonRequestHandler.sendJsonRequest(
        getServiceURL() + "/uploads/register?f=json",
        localHashMap, false, paramCredentialCache);

      localUploadResponse = UploadResponse.fromJson(localJsonParser);
    }
    finally
    {
      if (localJsonParser != null) {
        localJsonParser.close();
      }
    }
    if (localUploadResponse.isSuccess())
    {
      String str2 = localUploadResponse.getItemId();

      int i = 0;
      HashMap localHashMap2 = new HashMap();

      String str3 = "";
      FileInputStream localFileInputStream = null;
      MessageDigest localMessageDigest;
      try
      {
        localFileInputStream = new FileInputStream(paramFile);
        // The digest is updated as the stream is read, so it covers exactly the bytes sent in
        // parts.
        localMessageDigest = MessageDigest.getInstance("MD5");

        DigestInputStream localDigestInputStream = new DigestInputStream(localFileInputStream, localMessageDigest);

        byte[] arrayOfByte = new byte[2097152];

        // upload the file part by part until it is read or a part fails
        int m;
        // Part numbers start at 1. A 5 MiB file read in full buffers gives parts 1, 2 and 3 and
        // the parts list "1,2,3".
        while ((m = localDigestInputStream.read(arrayOfByte)) > -1)
        {
          // Each part is named after the file with its number, for example "data.zip_2".
          String str4 = str1 + "_" + ++i;
          if (!str3.isEmpty()) {
            str3 = str3 + ",";
          }
          str3 = str3 + i;

          // Only the first m bytes belong to this part. The rest of the buffer may still hold the
          // previous part.
          ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte, 0, m);

          // The same map is reused, so partId is replaced on each pass.
          localHashMap2.put("partId",
            Integer.toString(i));

          MultipartPart localMultipartPart = new MultipartPart(
            localByteArrayInputStream, str4, "file", paramString,
            localHashMap2);

          localJsonParser = JsonRequestHandler.postMultipart(
            getServiceURL() + "/uploads/" + str2
            + "/uploadPart", localMultipartPart, 1, paramCredentialCache);

          localUploadResponse = UploadResponse.fromJson(localJsonParser);
          localJsonParser.close();
          if (!localUploadResponse.isSuccess())
          {
            // A failed part stops the loop. That failure response is returned and the commit is
            // skipped.
            break;
          }
        }
      }
      finally {
        if (localFileInputStream != null) {
          localFileInputStream.close();
        }
        if (localJsonParser != null) {
          localJsonParser.close();
        }
      }
      // The commit is sent only when the last response reported success.
      if (localUploadResponse.isSuccess())
      {
        try {
          // The commit reuses the registration map, so itemName is removed and the parts and
          // checksum are sent instead.
          localHashMap.remove("itemName");
          localHashMap.put("parts", str3);

          StringBuilder localStringBuilder = new StringBuilder();
          for (byte b : localMessageDigest.digest()) {
            localStringBuilder.append(String.format("%02x", b & 0xff));
          }
          String str6 = localStringBuilder.toString();
          localHashMap.put("checksum", str6);
          localJsonParser = JsonRequestHandler.sendJsonRequest(
            getServiceURL() + "/uploads/" + str2
            + "/commit",
            localHashMap, false, paramCredentialCache);
          localUploadResponse = UploadResponse.fromJson(localJsonParser);
        }
        finally
        {
          if (localJsonParser != null)
            localJsonParser.close();
        }
      }
    }

    return localUploadResponse;
   }

  @Override
  public Object execute()
    throws Exception
  {
    return upload();
  }
}
