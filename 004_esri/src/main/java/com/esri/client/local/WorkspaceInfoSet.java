/*
 * Holds the WorkspaceInfo objects of one map service and refuses every change while that service
 * reports busy. Reads go straight to a HashSet, so uniqueness follows WorkspaceInfo.equals, which
 * compares workspace ids. disableEditing marks each held info as not editable, so its setters then
 * throw. toJson writes each info's own JSON as a raw element of one array.
 */
package com.esri.client.local;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

import com.esri.core.internal.util.JsonHelper;

/**
 * A collection of WorkspaceInfo objects. This object is associated to the LocalMapService.
 * This object is not thread safe: if you add or remove workspace info objects from different
 * threads your application should handle the synchronization.
 *
 */
public class WorkspaceInfoSet implements Collection<WorkspaceInfo> {
	/**
	 * Two infos with the same id count as one entry, while an info with a null id equals only
	 * itself.
	 */
	private Set<WorkspaceInfo> items;
	private LocalMapService mapService;
	private static String CHANGE_ERROR_MESSAGE = "Workspace info cannot be changed on a running service.";
	
	public WorkspaceInfoSet(LocalMapService mapService) {
		this.items = new HashSet<WorkspaceInfo>();
		if (mapService == null) throw new RuntimeException("mapService cannot be null");
		this.mapService = mapService;
	}

	@Override
	public int size() {
		return this.items.size();
	}

	@Override
	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return this.items.contains(o);
	}

	@Override
	public Iterator<WorkspaceInfo> iterator() {
		return this.items.iterator();
	}

	@Override
	public Object[] toArray() {
		return this.items.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return this.items.toArray(a);
	}

	@Override
	public boolean add(WorkspaceInfo e) {
		// The busy check comes before any change, so a rejected call leaves the set as it was.
		if (mapService.isBusy()) throw new UnsupportedOperationException(CHANGE_ERROR_MESSAGE);
		boolean add = this.items.add(e);
		// A duplicate id throws here rather than returning false as Collection.add would allow.
		if (!add) throw new UnsupportedOperationException("Duplicate entries are not allowed in the collection.");
		return add;
	}

	@Override
	public boolean remove(Object o) {
		if (mapService.isBusy()) throw new UnsupportedOperationException(CHANGE_ERROR_MESSAGE);
		return this.items.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return this.items.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends WorkspaceInfo> c) {
		if (mapService.isBusy()) throw new UnsupportedOperationException(CHANGE_ERROR_MESSAGE);
		// Unlike add, addAll skips duplicates silently and returns false only if nothing was
		// added.
		return this.items.addAll(c);
		
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		if (mapService.isBusy()) throw new UnsupportedOperationException(CHANGE_ERROR_MESSAGE);
		return this.items.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		if (mapService.isBusy()) throw new UnsupportedOperationException(CHANGE_ERROR_MESSAGE);
		return this.items.retainAll(c);
	}

	@Override
	public void clear() {
		if (mapService.isBusy()) throw new UnsupportedOperationException(CHANGE_ERROR_MESSAGE);
		this.items.clear();
	}

	/**
	 * Reaches only the infos held now; an info added later stays editable.
	 */
	void disableEditing() {
		Iterator<WorkspaceInfo> iterator = this.iterator();
		while (iterator.hasNext()) {
			iterator.next().setEditable(false);
		}
	}

	public String toJson() throws JsonGenerationException, IOException {
		StringWriter writer=new StringWriter();
		JsonGenerator jsonWriter = JsonHelper.createGenerator(writer);

		jsonWriter.writeStartArray();
		Iterator<WorkspaceInfo> iterator = this.iterator();
		while (iterator.hasNext()) {
			// An info's toJson throws if its factory type or both connection values are unset,
			// which aborts the whole array.
			jsonWriter.writeRawValue(iterator.next().toJson());
		}
		jsonWriter.writeEndArray();

		jsonWriter.close();
		return writer.toString();
	}
}
