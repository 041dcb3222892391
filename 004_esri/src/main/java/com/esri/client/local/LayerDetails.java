/*
 * Holds a read-only description of one layer or table of a local service, built from its service
 * info. Each constructor copies the id and name, forms the URL by appending "/" and the id to the
 * service URL, and records whether the entry is a table. The editable and queryable flags are
 * package-private so the owning service can fill them in afterwards. toString gives a one-line
 * summary.
 */
package com.esri.client.local;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.Table;

/**
 * Class that provides details about a layer that is part of a LocalService.
 *
 *@see LocalService
 */
public class LayerDetails {
	
	private int id;
	private String url;
	private String name;
	/**
	 * LocalFeatureService sets editable and queryable from its service's capabilities; for other
	 * services both stay false.
	 */
	boolean editable;
	boolean queryable;
	/**
	 * Set to true only by the Table constructor.
	 */
	private boolean table;
	private LocalService parentService;

	public LayerDetails(LayerServiceInfo layerInfo, String url, LocalService parentService) {
		this.id = layerInfo.getId();
		// E.g. a service URL ending in "/FeatureServer" with id 0 gives ".../FeatureServer/0".
		this.url = url + '/' + new Integer(this.id).toString();
		this.name = layerInfo.getName();
		this.table = false;
		this.parentService = parentService;
	}

	public LayerDetails(Table tableInfo, String url, LocalService parentService){
		this.id = tableInfo.getId();
		this.url = url + '/' + new Integer(this.id).toString();
		this.name = tableInfo.getName();
		this.table = true;
		this.parentService = parentService;
	}

	public int getId() {
		return this.id;
	}

	public String getUrl() {
		return this.url;
	}

	public String getName() {
		return this.name;
	}

	public boolean isTable() {
		return this.table;
	}

	public boolean isQueryable() {
		return this.queryable;
	}

	public boolean isEditable() {
		return this.editable;
	}

	public LocalService getParentService()
	{
		return parentService;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// E.g. an editable, queryable table with id 3 named Roads gives "Table (3): Roads,
		// editable, queryable".
		sb.append(String.format("%s (%d): %s", this.table ? "Table" : "Layer", new Integer(this.id), this.name));
		if (this.editable)
			sb.append(", editable");
		else
			sb.append(", readonly");
		// Only the queryable case is written; a layer that cannot be queried gets no text for it.
		if (this.queryable)
			sb.append(", queryable");
		return sb.toString();
	}
}
