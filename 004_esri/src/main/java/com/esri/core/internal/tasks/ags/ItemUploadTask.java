/*
 * Uploads a local file to a service in three phases. First it registers the file name at
 * /uploads/register to get an item id. Then it posts the file as multipart parts to
 * /uploads/{id}/uploadPart. Finally it commits at /uploads/{id}/commit with the comma-separated
 * part numbers and an MD5 checksum of the bytes read. Each phase runs only if the previous
 * UploadResponse reports success, every request uses the same credential cache, and the last
 * response obtained is the one returned.
 */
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

public class ItemUploadTask extends AbstractServiceTask
{
  private static final long serialVersionUID = 1L;
  /**
   * Each part holds at most 2,097,152 bytes (2 MiB), as many as one read returns.
   */
  private static final int CHUNK_SIZE = 2097152;

  public ItemUploadTask(ItemUploadParameters params, String serviceURL, UserCredentials credentials)
  {
    super(params, serviceURL,  credentials);
  }

  public ItemUploadTask(ItemUploadParameters params, String serviceURL, UserCredentials credentials, TaskListener<UploadResponse> listener)
  {
    super(params, serviceURL, credentials, listener);
  }

  public UploadResponse upload()
    throws Exception
  {
    UploadResponse response;
    ItemUploadParameters params = (ItemUploadParameters)getActionInput();

    File file = params.getFile();
    // For a missing file no request is sent, and a new UploadResponse is returned whose success
    // flag defaults to false.
    if (file.exists())
    {
      CredentialCache credentialCache = getServiceCredentials();

      response = uploadFile(file, params.getContentType(), credentialCache);
    }
    else
    {
      response = new UploadResponse();
    }
    return response;
  }

  private UploadResponse uploadFile(File file, String contentType, CredentialCache credentialCache)
    throws Exception
  {
    // Reused for two requests: it carries itemName for register, and that key is later swapped for
    // parts and checksum before commit.
    HashMap requestParams = new HashMap();

    String fileName = file.getName();

    JsonParser parser = null;
    UploadResponse response;
    requestParams.put("itemName", fileName);
    try
    {
      parser = JsonRequestHandler.sendJsonRequest(
        getServiceURL() + "/uploads/register?f=json",
        requestParams, false, credentialCache);

      response = UploadResponse.fromJson(parser);
    }
    finally
    {
      if (parser != null) {
        parser.close();
      }
    }
    if (response.isSuccess())
    {
      String itemId = response.getItemId();

      // Pre-incremented in the loop, so parts are numbered from 1.
      int partNumber = 0;
      HashMap partParams = new HashMap();

      String parts = "";
      FileInputStream fileStream = null;
      MessageDigest digest;
      try
      {
        fileStream = new FileInputStream(file);
        // The digest sees every byte read through digestStream, so the checksum covers exactly the
        // content that was split into parts.
        digest = MessageDigest.getInstance("MD5");

        DigestInputStream digestStream = new DigestInputStream(fileStream, digest);

        byte[] buffer = new byte[CHUNK_SIZE];

        // upload the file part by part until it is read or a part fails
        int bytesRead;
        while ((bytesRead = digestStream.read(buffer)) > -1)
        {
          String partName = fileName + "_" + ++partNumber;
          // Builds the part list sent at commit, for example "1,2,3" after three parts.
          if (!parts.isEmpty()) {
            parts = parts + ",";
          }
          parts = parts + partNumber;

          // Only the first bytesRead bytes belong to this part. The rest of the buffer may still hold the
          // previous part.
          ByteArrayInputStream partStream = new ByteArrayInputStream(buffer, 0, bytesRead);

          // partParams is reused, so each part overwrites partId with its own number.
          partParams.put("partId",
            Integer.toString(partNumber));

          MultipartPart part = new MultipartPart(
            partStream, partName, "file", contentType,
            partParams);

          parser = JsonRequestHandler.postMultipart(
            getServiceURL() + "/uploads/" + itemId
            + "/uploadPart", part, 1, credentialCache);

          response = UploadResponse.fromJson(parser);
          parser.close();
          if (!response.isSuccess())
          {
            // The first failed part stops the loop. Its response is what the method returns, and
            // commit is skipped.
            break;
          }
        }
      }
      finally {
        if (fileStream != null) {
          fileStream.close();
        }
        if (parser != null) {
          parser.close();
        }
      }
      // Commit runs only when register and every part succeeded. An empty file sends no parts, so
      // commit is called with parts "" and the MD5 of no bytes.
      if (response.isSuccess())
      {
        try {
          requestParams.remove("itemName");
          requestParams.put("parts", parts);

          StringBuilder sb = new StringBuilder();
          for (byte b : digest.digest()) {
            // Each MD5 byte becomes two lowercase hex digits. Masking with 0xff makes a byte of -1
            // print as "ff", and the 16 bytes give a 32-character checksum.
            sb.append(String.format("%02x", b & 0xff));
          }
          String checksum = sb.toString();
          requestParams.put("checksum", checksum);
          parser = JsonRequestHandler.sendJsonRequest(
            getServiceURL() + "/uploads/" + itemId
            + "/commit",
            requestParams, false, credentialCache);
          response = UploadResponse.fromJson(parser);
        }
        finally
        {
          if (parser != null)
            parser.close();
        }
      }
    }

    return response;
   }

  @Override
  public Object execute()
    throws Exception
  {
    return upload();
  }
}
