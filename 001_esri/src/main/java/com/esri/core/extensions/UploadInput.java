/*
 * Wraps a local file as upload input: it reports a fixed binary MIME type, the file's length and
 * name, and opens a file stream that reports progress. The caller's monitor is wrapped so that
 * whatever total the progress machinery begins with is rescaled into file-length units before
 * reaching the caller.
 */
package com.esri.core.extensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.corebounce.io.ProgressInputStream;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.SubMonitor;

public class UploadInput {
	private final File file;
	private IProgressMonitor monitor;

	public UploadInput(File file, IProgressMonitor monitor) {
		this.file = file;
		this.monitor = monitor;
	}

	public String getMimeType() {
		return "application/octet-stream";
	}

	public long getLength() {
		return file.length();
	}

	public String getFileName() {
		return file.getName();
	}

	/**
	 * Each call opens a new stream on the file and a new monitor wrapper, so progress starts again
	 * from zero.
	 */
	public InputStream createInputStream() throws FileNotFoundException {
		SubMonitor sub = SubMonitor.convert(new ProgressMonitorWrapper(monitor) {
			private AtomicInteger worked = new AtomicInteger(0);
			private AtomicInteger totalWork = new AtomicInteger(0);

			@Override
			public void beginTask(String name, int totalWork) {
				this.totalWork.set(totalWork);
				// The caller's monitor is always begun with the file length as its total, whatever
				// total the sub-monitor asked for.
				super.beginTask(name, (int) getLength());
			}

			@Override
			public void worked(int work) {
				int w = worked.addAndGet(work);
				int t = totalWork.get();
				// Each step reports the change in the scaled running total rather than scaling one
				// step, so rounding never builds up. Example: total 100, file 1000 bytes, three
				// steps of 1 report 10, 10 and 10, for 30.
				int wb = (int)( (w-work)*getLength() / t);
				int wa = (int)( w*getLength() / t);
				super.worked(wa-wb);
			}

		}, "Uploading '" + getFileName() +"'", (int) getLength());

		return new ProgressInputStream(new FileInputStream(file), sub);
	}
}
