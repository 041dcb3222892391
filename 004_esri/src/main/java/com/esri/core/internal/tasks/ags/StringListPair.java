/*
 * Pairs two string lists set once by the constructor; the getters return the same list references,
 * so changes to those lists show through.
 */
package com.esri.core.internal.tasks.ags;

import java.util.List;

public class StringListPair
{
	private List<String> first;
	private List<String> second;

	public StringListPair(List<String> first, List<String> second)
	{
		this.first = first;
		this.second = second;
	}

	public List<String> getFirst()
	{
		return this.first;
	}

	public List<String> getSecond()
	{
		return this.second;
	}
}
