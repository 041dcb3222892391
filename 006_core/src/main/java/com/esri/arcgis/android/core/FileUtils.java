package com.esri.arcgis.android.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String readTextFile(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** Returns text with insert placed at offset pos. */
	public static String insert(String text, int pos, String insert) {
		return text.substring(0, pos) + insert + text.substring(pos);
	}
}
