package com.esri.client.local;

import com.esri.runtime.ArcGISRuntime;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A thread which perform local server handshake tasks like providing a token.
 */
class LocalServerHandshakeThread extends Thread {
	Process process;
	int id;

	/**
	 * @param process - a process which needs hand shaking.
	 */
	LocalServerHandshakeThread(Process process, int id) {
		this.process = process;
		this.id = id;
	}

	@Override
	public void run() {
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(process.getOutputStream());
			writeHandshakeToken(os);			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The token is followed by a newline. With a null token only the newline is sent. run closes
	 * the stream afterwards, so the process sees end of input.
	 */
	private void writeHandshakeToken(BufferedOutputStream os) throws NoSuchMethodException, IOException, IllegalAccessException, InvocationTargetException {
		// the token getter is not public, so it is called through reflection
		Method tokenMethod = ArcGISRuntime.class.getDeclaredMethod("getLocalServerHandshakeToken");
		tokenMethod.setAccessible(true);  
		// Invoking with a null receiver requires the getter to be static.
		byte[] token = (byte[])tokenMethod.invoke(null);
		if (token != null) {
			os.write(token);
		}
		os.write('\n');
	}
}
