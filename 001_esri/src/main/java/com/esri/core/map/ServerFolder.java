package com.esri.core.map;

import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.io.UserCredentials;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of files that a service offers for download, as its listing JSON has it:
 * {"name": .., "folders": [{"name": .., "url": ..}], "files": [{"name": .., "size": .., "url": ..}]}.
 * Subfolders are listed when they are opened.
 */
public class ServerFolder {

	/**
	 * Told of the files and bytes downloaded so far while a folder downloads.
	 */
	public interface ProgressListener {
		void reportProgress(long filesDownloaded, long totalFiles, String filename, long bytesDownloaded,
				long totalDownloadSize);
	}

	final String name;
	String url;
	boolean opened;
	UserCredentials credentials;
	ServerFolder parent;
	String path;
	ProgressListener progressListener;
	final List<ServerFile> files = new ArrayList<ServerFile>();
	final List<ServerFolder> folders = new ArrayList<ServerFolder>();

	public ServerFolder(String name) {
		this.name = name;
		this.opened = true;
	}

	public String getName() {
		return name;
	}

	public void add(ServerFile file) {
		file.parent = this;
		files.add(file);
	}

	public boolean hasFiles() {
		return !files.isEmpty();
	}

	public List<ServerFile> getFiles() {
		return files;
	}

	public List<ServerFolder> getFolders() {
		return folders;
	}

	/**
	 * The local path the folder was downloaded to; null before the download.
	 */
	public String getPath() {
		return path;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Reads a folder listing; returns null unless the parser is on its START_OBJECT.
	 */
	public static ServerFolder fromJson(JsonParser jp, String name, UserCredentials credentials) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		ServerFolder folder = new ServerFolder(name);
		folder.credentials = credentials;
		folder.read(jp);
		return folder;
	}

	private void read(JsonParser jp) throws Exception {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			jp.nextToken();
			if (("files".equals(key) || "folders".equals(key)) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					String entryName = null, entryUrl = null;
					long size = -1;
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String n = jp.getCurrentName();
						jp.nextToken();
						if ("name".equals(n))
							entryName = jp.getText();
						else if ("url".equals(n))
							entryUrl = jp.getText();
						else if ("size".equals(n))
							size = jp.getLongValue();
						else
							jp.skipChildren();
					}
					if ("files".equals(key)) {
						ServerFile file = new ServerFile(entryUrl);
						if (entryName != null)
							file.name = entryName;
						file.size = size;
						file.credentials = credentials;
						add(file);
					} else {
						ServerFolder sub = new ServerFolder(entryName);
						sub.url = entryUrl;
						sub.opened = false;
						sub.credentials = credentials;
						sub.parent = this;
						folders.add(sub);
					}
				}
			} else {
				jp.skipChildren();
			}
		}
		opened = true;
	}

	/**
	 * Lists the folder from its URL if that is not done yet, and its subfolders too when
	 * recursive.
	 */
	public void open(boolean recursive) throws Exception {
		if (!opened && url != null) {
			JsonParser jp = JsonRequestHandler.requestJson(url, null, CredentialCache.forService(url, credentials));
			try {
				read(jp);
			} finally {
				jp.close();
			}
		}
		if (recursive) {
			for (ServerFolder sub : folders)
				sub.open(true);
		}
	}

	/**
	 * The first file of the name in this folder or, opening them as needed, its subfolders.
	 */
	public ServerFile findFile(String fileName) throws Exception {
		open(false);
		for (ServerFile file : files) {
			if (file.name.equals(fileName))
				return file;
		}
		for (ServerFolder sub : folders) {
			ServerFile file = sub.findFile(fileName);
			if (file != null)
				return file;
		}
		return null;
	}

	/**
	 * Downloads the files of this folder and its subfolders into the local folder, keeping their
	 * layout, and reports each file's progress.
	 */
	public void download(String localFolder) throws Exception {
		open(true);
		long[] totals = new long[2];
		count(totals);
		download(new File(localFolder), new long[2], totals, this);
		path = localFolder;
	}

	private void count(long[] totals) {
		for (ServerFile file : files) {
			totals[0]++;
			totals[1] += Math.max(file.size, 0);
		}
		for (ServerFolder sub : folders)
			sub.count(totals);
	}

	private void download(File local, final long[] done, final long[] totals, final ServerFolder top) throws Exception {
		for (ServerFile file : files) {
			final long before = done[1];
			ServerFile.ProgressListener fileListener = file.progressListener;
			if (top.progressListener != null) {
				file.setProgressListener(new ServerFile.ProgressListener() {
					@Override
					public void reportProgress(String filename, long totalRead, long downloadSize) {
						top.progressListener.reportProgress(done[0], totals[0], filename, before + totalRead, totals[1]);
					}
				});
			}
			file.download(local, true);
			file.setProgressListener(fileListener);
			done[0]++;
			done[1] = before + Math.max(file.size, 0);
			if (top.progressListener != null)
				top.progressListener.reportProgress(done[0], totals[0], file.name, done[1], totals[1]);
		}
		for (ServerFolder sub : folders) {
			String base = local.getCanonicalPath(), target = new File(local, sub.name).getCanonicalPath();
			if (!target.equals(base) && !target.startsWith(base + File.separator))
				throw new IOException("Folder name leads outside the local folder: " + sub.name);
			sub.download(new File(local, sub.name), done, totals, top);
			sub.path = new File(local, sub.name).getPath();
		}
	}

	@Override
	public String toString() {
		return "ServerFolder [name=" + name + ", files=" + files.size() + ", folders=" + folders.size() + "]";
	}
}
