package com.esri.client.local;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

import com.esri.core.internal.util.JsonHelper;

/**
 * A class used to describe the connection to a geodatabase from within a local service.
 */
public class WorkspaceInfo {

	private String workspaceId;
	private String connectionString;
	private String sdeConnectionFilePath;
	private WorkspaceFactoryType workspaceFactoryType;
	private boolean lockVersion;

	/**
	 * This method is a short form to creating a WorkspaceInfo object for a file geodatabase, provide the geodatabases folderPath
	 * 
	 * @param workspaceID
	 *            - an ID used to reference the workspace.
	 * @param pathToFolder
	 *            - Path to the geodatabase folder
	 */
	public static WorkspaceInfo CreateFileGeoDatabaseConnection(String workspaceID, String pathToFolder) {
		// The folder becomes the DATABASE property of the connection string. The three-argument
		// constructor then makes a relative folder absolute and locks the version, so file
		// geodatabase, shapefile and raster infos from these factories all have lockVersion true.
		return new WorkspaceInfo(workspaceID, WorkspaceFactoryType.FILE_GDB, "DATABASE=" + pathToFolder);
	}

	/**
	 * This method is a short form to creating a WorkspaceInfo object for a shapefile folder, provide the shapefiles folderPath
	 * 
	 * @param workspaceID
	 *            - an ID used to reference the workspace.
	 * @param pathToFolder
	 *            - Path to the shapefile folder
	 */
	public static WorkspaceInfo CreateShapefileFolderConnection(String workspaceID, String pathToFolder) {
		return new WorkspaceInfo(workspaceID, WorkspaceFactoryType.SHAPE_FILE, "DATABASE=" + pathToFolder);
	}

	/**
	 * This method is a short form to creating a WorkspaceInfo object for a raster folder, provide the raster folderPath
	 * 
	 * @param workspaceID
	 *            - an ID used to reference the workspace.
	 * @param pathToFolder
	 *            - Path to the raster folder
	 */
	public static WorkspaceInfo CreateRasterFolderConnection(String workspaceID, String pathToFolder) {
		return new WorkspaceInfo(workspaceID, WorkspaceFactoryType.RASTER, "DATABASE=" + pathToFolder);
	}

	/**
	 * This method is a short form to creating a WorkspaceInfo object for an SDE connection file. The version is not locked.
	 * 
	 * @param workspaceID
	 *            - an ID used to reference the workspace.
	 * @param pathToSdeConnectionFile
	 *            - Path to the ArcSDE connection file
	 */
	public static WorkspaceInfo CreateSDEConnectionFromFilePath(String workspaceID, String pathToSdeConnectionFile)
			throws IOException {
		return CreateSDEConnectionFromFilePath(workspaceID, pathToSdeConnectionFile, false);
	}

	/**
	 * This method is a short form to creating a WorkspaceInfo object for an SDE connection file with an option to lock versions.
	 * 
	 * @param workspaceID
	 *            - an ID used to reference the workspace.
	 * @param pathToSdeConnectionFile
	 *            - Path to the ArcSDE connection file
	 * @param lockVersion
	 *            - lock the SDE geodatabase version.
	 */
	public static WorkspaceInfo CreateSDEConnectionFromFilePath(String workspaceID, String pathToSdeConnectionFile,
			boolean lockVersion) throws IOException {
		// The connection string is null, so toJson writes the connection file path as
		// workspaceConnectionPath instead of a workspaceConnection string.
		WorkspaceInfo connection = new WorkspaceInfo(workspaceID, WorkspaceFactoryType.SDE, null, lockVersion);
		// An IOException from resolving the canonical path propagates to the caller, unlike the
		// swallowed one in the constructor.
		connection.setSdeConnectionFilePath(pathToSdeConnectionFile);
		return connection;
	}

	public static WorkspaceInfo CreateSDEConnection(String workspaceID, String connectionString) {
		return CreateSDEConnection(workspaceID, connectionString, false);
	}
	
	public static WorkspaceInfo CreateSDEConnection(String workspaceID, String connectionString, boolean lockVersion) {
		return new WorkspaceInfo(workspaceID, WorkspaceFactoryType.SDE, connectionString, lockVersion);
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public WorkspaceInfo(String id) {
		this.workspaceId = id;
	}

	/**
	 * Constructor; the version is locked.
	 * 
	 * @param id
	 */
	public WorkspaceInfo(String id, WorkspaceFactoryType type, String connectionString) {
		// This form always locks the version. Use the four-argument constructor to leave it
		// unlocked.
		this(id, type, connectionString, true);
	}

	public WorkspaceInfo(String id, WorkspaceFactoryType type, String connectionString, boolean lockVersion) {
		// The type must be assigned before setConnectionString runs, because that method uses the
		// type to decide whether to rewrite the DATABASE path.
		this(id);
		this.workspaceFactoryType = type;
		try {
			this.setConnectionString(connectionString);
		} catch (IOException e) {
			// An unresolvable DATABASE path is only printed. connectionString stays null, so
			// toJson throws later unless an SDE connection file path is set.
			e.printStackTrace();
		}
		this.lockVersion = lockVersion;
	}

	@Override
	public int hashCode() {
		// Hash and equality rest only on the id. Two infos with the same id but different
		// connections count as the same element in a set.
		return workspaceId != null ? workspaceId.hashCode() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof WorkspaceInfo) || workspaceId == null) {
			return false;
		}
		return workspaceId.equals(((WorkspaceInfo) obj).getId());
	}

	/**
	 * The kind of workspace a WorkspaceInfo connects to.
	 */
	public static enum WorkspaceFactoryType {

		SDE("SDE"),
		SHAPE_FILE("ShapeFile"),
		FILE_GDB("FileGDB"),
		RASTER("Raster");

		String label;

		/**
		 * Matching ignores case, so "shapefile" and "SHAPEFILE" both give SHAPE_FILE. Unknown text
		 * returns null, and null text throws a NullPointerException.
		 */
		static WorkspaceFactoryType parse(String text) {
			WorkspaceFactoryType type = null;
			if (text.equalsIgnoreCase("sde")) {
				type = SDE;
			}

			if (text.equalsIgnoreCase("Shapefile")) {
				type = SHAPE_FILE;
			}

			if (text.equalsIgnoreCase("FileGDB")) {
				type = FILE_GDB;
			}

			if (text.equalsIgnoreCase("Raster")) {
				type = RASTER;
			}

			return type;
		}

		WorkspaceFactoryType(String value) {
			this.label = value;
		}

		@Override
		public String toString() {
			// The label is the exact text written as workspaceFactory in toJson, e.g. "FileGDB".
			return label;
		}
	}

	/**
	 * Starts editable. WorkspaceInfoSet.disableEditing clears it, after which the guarded setters
	 * throw.
	 */
	private boolean editable = true;

	/**
	 * Toggle whether the properties of this object may be changed.
	 * @param editable
	 */
	void setEditable(boolean editable) {
		this.editable = editable;

	}

	/**
	 * Check to see if the workspace is editable and throw and exception if it is not.
	 */
	private void checkEditable() {
		if (!editable) {
			throw new UnsupportedOperationException("Workspace info cannot be changed on a running service.");
		}
	}

	/**
	 * Unique ID to the geodatabase workspace.
	 * 
	 * @return workspace id
	 */
	public String getId() {
		return this.workspaceId;
	}

	/**
	 * The connection string to the geodatabase.
	 * 
	 * @return connection string
	 */
	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * Set the connection string to the geodatabase. The connection string uses ";" to separate property values. For
	 * workspaces other than SDE a relative DATABASE path is made absolute.
	 * 
	 * @param connectionString
	 * @throws IOException
	 *             if the DATABASE path cannot be resolved
	 */
	public void setConnectionString(String connectionString) throws IOException {
		checkEditable();
		// Only SDE strings are stored verbatim. Changing the type afterwards does not re-run path
		// resolution on the stored string.
		if (this.workspaceFactoryType == WorkspaceFactoryType.SDE) {
			this.connectionString = connectionString;
		} else {
			this.connectionString = absolutizeDatabasePath(connectionString);
		}
	}

	/**
	 * Gets the ArcGIS ArcSDE connection file.
	 * 
	 * @return the ArcSDE connection file.
	 */
	public String getSdeConnectionFilePath() {
		return sdeConnectionFilePath;
	}

	/**
	 * Sets the ArcGIS ArcSDE connection file.
	 * 
	 * @throws IOException
	 *             - if the canonical path of the connection file can not be determined.
	 */
	public void setSdeConnectionFilePath(String sdeConnectionString) throws IOException {
		// The stored path is canonical, so a relative path is resolved against the working
		// directory at the time of this call.
		this.sdeConnectionFilePath = new File(sdeConnectionString).getCanonicalPath();
	}

	/**
	 * Returns the kind of workspace used to connect to feature class or table.
	 * 
	 * @return workspace type which one of:
	 *         <ul>
	 *         <li>ShapeFile
	 *         <li>FileGDB
	 *         <li>Raster
	 *         <li>SDE
	 *         </ul>
	 */
	public WorkspaceFactoryType getWorkspaceFactoryType() {
		return workspaceFactoryType;
	}

	/**
	 * Sets the kind of workspace used to connect to feature class or table.
	 * 
	 * @param workspaceType
	 *            which can be one of:
	 *            <ul>
	 *            <li>WorkspaceFactoryType.SHAPE_FILE
	 *            <li>WorkspaceFactoryType.FILE_GDB
	 *            <li>WorkspaceFactoryType.RASTER
	 *            <li>WorkspaceFactoryType.SDE
	 *            </ul>
	 */
	public void setWorkspaceFactoryType(WorkspaceFactoryType workspaceType) {
		checkEditable();
		this.workspaceFactoryType = workspaceType;
	}

	/**
	 * This property is used to lock the version of the geodatabase when making edits.
	 * @return lockVersion property state
	 */
	public boolean isLockVersion() {
		return lockVersion;
	}

	/**
	 * Sets the workspace info property
	 * @param lockVersion property state
	 */
	public void setLockVersion(boolean lockVersion) {
		checkEditable();
		this.lockVersion = lockVersion;
	}

	public String toJson() throws JsonGenerationException, IOException {

		// Check parameters
		if (workspaceFactoryType == null) {
			throw new RuntimeException("Workspace factory has not been set.");
		}

		if (connectionString == null && sdeConnectionFilePath == null) {
			throw new RuntimeException("Connection string or SDE connection file path has not been set.");
		}
		StringWriter writer=new StringWriter();
		JsonGenerator jsonWriter = JsonHelper.createGenerator(writer);
		jsonWriter.writeStartObject();

		jsonWriter.writeFieldName("id");
		jsonWriter.writeString(this.workspaceId);

		jsonWriter.writeFieldName("workspaceFactory");
		jsonWriter.writeString(this.workspaceFactoryType.toString());

		jsonWriter.writeFieldName("lockVersion");
		// Written as the JSON string "true" or "false", not as a JSON boolean.
		jsonWriter.writeString(Boolean.toString(this.lockVersion));

		if (connectionString != null) {
			jsonWriter.writeFieldName("workspaceConnection");
			jsonWriter.writeString(this.connectionString);
		}

		// When both are set, only the connection string is written. The file path is written only
		// on its own and when non-empty.
		if (connectionString == null && sdeConnectionFilePath != null && sdeConnectionFilePath.length() > 0) {
			jsonWriter.writeFieldName("workspaceConnectionPath");
			jsonWriter.writeString(sdeConnectionFilePath);
		}

		jsonWriter.writeEndObject();
		jsonWriter.close();
		return writer.toString();
	}

	/**
	 * Only the first DATABASE= value is examined, up to the next ";" or the end. For example
	 * "DATABASE=data;X=1" run from /w becomes "DATABASE=/w/data;X=1". Null, empty and absolute
	 * values come back unchanged.
	 */
	private String absolutizeDatabasePath(String connection) throws IOException {
		String path = connection;
		if (connection != null && connection.length() > 0) {
			String key = "DATABASE=";
			int start = connection.indexOf(key);
			if (start >= 0) {
				start += key.length();
				int end = connection.indexOf(";", start);
				if (end == -1) {
					end = connection.length();
				}
				String databasePath = connection.substring(start, end);

				File file = new File(databasePath);

				// Check to see if this is an absolute path
				if (databasePath.length() > 0 && !file.isAbsolute()) {
					// Only the DATABASE value is substituted; the rest of the string is kept.
					path = connection.substring(0, start) + file.getCanonicalPath() + connection.substring(end);
				}
			}
		}
		return path;
	}

}
