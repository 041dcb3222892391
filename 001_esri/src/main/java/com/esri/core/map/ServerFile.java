package com.esri.core.map;

import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file that a service offers for download, such as a job's result, by its URL.
 */
public class ServerFile {

	/**
	 * Told of the bytes read so far while a file downloads.
	 */
	public interface ProgressListener {
		void reportProgress(String filename, long totalRead, long downloadSize);
	}

	final String url;
	String name;
	long size = -1;
	UserCredentials credentials;
	ServerFolder parent;
	String path;
	ProgressListener progressListener;

	public ServerFile(String url) {
		this.url = url;
		String p = url;
		int q = p.indexOf('?');
		if (q >= 0)
			p = p.substring(0, q);
		this.name = p.substring(p.lastIndexOf('/') + 1);
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * The folder this file was listed in, or null.
	 */
	public ServerFolder getParent() {
		return parent;
	}

	/**
	 * The local path of the downloaded file; null before the download.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Downloads the file into the folder, replacing a file of its name.
	 */
	public File download(File folder) throws Exception {
		return download(folder, true);
	}

	/**
	 * Downloads the file into the folder, which is made if missing. Without overwrite, a file of
	 * its name that is there already is kept and returned.
	 */
	public File download(File folder, boolean overwrite) throws Exception {
		File target = new File(folder, new File(name).getName());
		path = target.getPath();
		if (target.exists() && !overwrite)
			return target;
		folder.mkdirs();
		long total = 0;
		try (InputStream in = ResourceFetcher.openStream(url, null, CredentialCache.forService(url, credentials));
				OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
				if (progressListener != null)
					progressListener.reportProgress(name, total, size);
			}
		}
		size = total;
		return target;
	}

	@Override
	public String toString() {
		return "ServerFile [url=" + url + "]";
	}
}
