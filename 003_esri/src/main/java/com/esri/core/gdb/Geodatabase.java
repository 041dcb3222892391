/*
 * Wraps a geodatabase opened through native code and keeps the native handle that its native calls
 * receive. Tables are exposed as GdbFeatureTable objects for the ids that the native side reports
 * as valid. Sync information comes back as JSON, is parsed through SyncGeodatabaseInfo and is
 * cached as SyncGeodatabaseParameters until setSyncParameters writes new JSON. A static block
 * initializes the native runtime before any instance opens a file, and dispose or finalization
 * releases the handle.
 */
package com.esri.core.gdb;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.util.NativeRuntime;
import com.esri.core.map.Feature;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParams;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseInfo;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Geodatabase {

	static {
		// make sure the runtime engine is initialized.
		NativeRuntime.getInstance().initialize();
	}
	
	/**
	 * Absolute form of the opening path. equals, hashCode and toString use only this, so two
	 * instances opened on the same file compare equal even though each holds its own handle.
	 */
	private String gdbPath;
	/**
	 * Native handle returned by nativeOpen and passed to every native call; releaseHandle sets it
	 * back to 0.
	 */
	private long handle = 0;
	
	private SyncGeodatabaseParameters syncParameters = null;
	
	/**
	 * The raw path goes to nativeOpen, while gdbPath stores it resolved against the working
	 * directory, so a relative path such as "data/a.geodatabase" is kept with the working
	 * directory prefixed.
	 */
	public Geodatabase(String path) {
		this.gdbPath = new File(path).getAbsolutePath();
		this.handle = nativeOpen(path);
	}
	
	public long getHandle() {
		return handle;
	}
	
	int compareNames(String a, String b) {
		return 0;
	}
	
	public List<GdbFeatureTable> getGdbTables() {
		ArrayList<GdbFeatureTable> tables = new ArrayList<GdbFeatureTable>();
		
		// Ids are probed from 0 upward, and the scan stops at the first id the native side
		// rejects. For example, valid ids 0, 1 and 2 give three tables, and if id 0 is invalid the
		// list is empty.
		for (int i = 0; nativeCheckTableValid(handle, i); ++i){
			tables.add( new GdbFeatureTable(i, this));
		}
		
		return tables;
	}
	

	/**
	 * Retrieves a feature table from the geodatabase.
	 * @param tableId the id of the selected table
	 * @return the selected feature table
	 */
	public GdbFeatureTable getGdbTable(int tableId)
	{
		System.out.println("Created table with id: " + tableId);
		
		// An invalid id raises a RuntimeException instead of returning null.
		if (nativeCheckTableValid(handle, tableId))
			return new GdbFeatureTable(tableId, this);
		else
			throw new RuntimeException("Table " + tableId + " does not exist in the geodatabase.");
	}
	
	public GdbFeatureTable getGdbTableWithFeatureServiceLayerId(int featureServiceId) {
		// Builds the full table list on each call and returns the first table whose service layer
		// id matches, or null when none does.
		for (GdbFeatureTable table : getGdbTables()) {
			if (table.getFeatureServiceLayerId() == featureServiceId)
				return table;
		}
		return null;
	}
	
	
	public boolean hasLocalEdits() {
		return nativeHasLocalEdits(handle);
	}
	
	public SyncModel getSyncModel() throws Exception {

		SyncModel syncModel = SyncModel.REPLICA ; // default to replica sync
		
		SyncGeodatabaseParameters params = this.getSyncParameters();
		
		if(params !=null ) {
			syncModel = params.getSyncModel();
		}	
		
		return syncModel;  
	}
	
	public boolean isSyncEnabled() {
		// Sync enabled when the geodatabase holds a replica: its sync info names a replica id.
		try {
			// Any failure to read or parse the sync JSON reports false instead of throwing.
			String replicaId = SyncGeodatabaseInfo.fromJson(JsonUtil.createParser(nativeGetSyncParameters(handle))).getReplicaId();
			return replicaId != null && replicaId.length() > 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean isSyncLocked() {
		return false;
	}
	
	public Map<String, List<List<Feature>>> getLocalEdits() {
		return null;
	}
	
	public boolean lockSync() {
		return false;
	}
	
	@Override
	public String toString() {
		return "Geodatabase [gdbPath=" + gdbPath + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((gdbPath == null) ? 0 : gdbPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Geodatabase other = (Geodatabase) obj;
		if (gdbPath == null) {
			if (other.gdbPath != null)
				return false;
		} else if (!gdbPath.equals(other.gdbPath))
			return false;
		return true;
	}


	/**
	 * Garbage collection also releases the native handle through releaseHandle.
	 */
	@Override
	protected void finalize( ) {
		releaseHandle();
	}
   
    /**
	 * Call this method when you are done with the Geodatabase object.
	 * This releases the native resources used by this object.
	 */

	public void dispose() {
		releaseHandle();
	}

	private void releaseHandle() {
		this.nativeRelease(this.getHandle());
		this.handle = 0;
	}
	
	public String[] getLayerNames() {
		return nativeGetLayerNames(this.getHandle());
	}

	public String getPath() {
		return gdbPath;
	}
	
	public GenerateGeodatabaseParams getRegisterParameters() throws IOException, Exception {
		GenerateGeodatabaseParams params = null;
		// Unlike getSyncParameters, this parses the native sync JSON anew on every call and caches
		// nothing.
		String json = nativeGetSyncParameters(this.handle);
		SyncGeodatabaseInfo sginfo = SyncGeodatabaseInfo.fromJson(JsonUtil.createParser(json));
		params = new GenerateGeodatabaseParams(sginfo);
		return params;
	}

	public SyncGeodatabaseParameters getSyncParameters() throws Exception {
		
		// Parsed once and cached. setSyncParameters writes to the native side and clears this
		// cache, so the next call parses the new value.
		if(this.syncParameters == null){
			SyncGeodatabaseInfo info = SyncGeodatabaseInfo.fromJson(JsonUtil.createParser(nativeGetSyncParameters(this.handle)));
			this.syncParameters = new SyncGeodatabaseParameters(info);
		}
		
		return this.syncParameters;
		
	}

	public void createClientDelta(String uvnFilePath) {
		this.nativeCreateDeltaDatabase(this.handle, uvnFilePath);
	}

	public void setSyncParameters(SyncGeodatabaseInfo syncGeodatabaseInfo) throws IOException {
		// toJson runs before the native write, so if it throws IOException neither the stored
		// parameters nor the cache change.
		this.nativeSetSyncParameters(this.handle, syncGeodatabaseInfo.toJson());
		this.syncParameters = null;
	}

	public void acknowledgeUpload() {
		this.nativeAcknowledgeUpload(this.handle);
	}

	public void syncServerDelta(String uvnFilePath) {
		this.nativeSyncServerDeltaDatabase(this.handle, uvnFilePath);
	}
	
	/**
	 * Each instance native method here other than nativeOpen takes the handle that nativeOpen
	 * returned.
	 */
	native long nativeOpen(String gdbPath);
	native boolean nativeCheckTableValid(long handle, int tableId);
	native void nativeRelease(long handle);
	native String [] nativeGetLayerNames(long handle);
	native String nativeGetSyncParameters(long handle);
	native void nativeSetSyncParameters(long handle, String json);
	native void nativeCreateDeltaDatabase(long handle, String uvnFilePath);
	native void nativeAcknowledgeUpload(long handle);
	native void nativeSyncServerDeltaDatabase(long handle, String uvnFilePath);
	native boolean nativeHasLocalEdits(long handle);

	public static void setTempFolder(String tempFolder) {
		
		boolean isFolderValid = false;
		
		// A null or empty name, a path that is not a directory, or a directory that cannot be
		// written all skip nativeSetTempDir and throw. A null argument appears as "null" in the
		// message.
		if(tempFolder != null && tempFolder.length() > 0) {
			File temp = new File(tempFolder);
			isFolderValid = temp.isDirectory() && temp.canWrite();
		}
		
		if(isFolderValid) {
			nativeSetTempDir(tempFolder);
		}
		else {
			throw new RuntimeException("The GDB temporary folder " + tempFolder + " is not set.");
		}
	}
	
	static native void nativeSetTempDir(String tempFolder);
	

}
