/*
 * Keeps a set of map resolutions sorted from largest to smallest, with values that are equal to
 * six significant digits counted as one entry. A TreeSet holds the data and a synchronized view
 * wraps it; every Collection method goes through the view, while lower, higher, highest and lowest
 * lock the view before reading the TreeSet directly, so both kinds of access share one lock.
 */
package com.esri.map;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ResolutionList implements Collection<Double>{

	private TreeSet<Double> sortedResloutions = null;
	private SortedSet<Double> syncResloutions = null;
	
	/*
	 *  Orders resolutions in descending order, compared to six significant
	 *  digits.
	 */
	class ResolutionComparator implements Comparator {
		/**
		 * Each value is rounded to six significant digits before comparing, so 156543.0339279998
		 * and 156543.04 both become 156543 and count as equal; a null argument throws
		 * NullPointerException on doubleValue.
		 */
		public int compareResolutions(Double resolution1, Double resolution2) {
			MathContext mc = new MathContext(6);
			BigDecimal bigDecRes1 = new BigDecimal(resolution1.doubleValue(), mc);
			BigDecimal bigDecRes2 = new BigDecimal(resolution2.doubleValue(), mc);
			int compareVal;
			// compare in reverse so that the set is sorted in descending order
			compareVal = bigDecRes1.compareTo(bigDecRes2) * -1;
			return compareVal;
			
		}
		
		public int compare(Object arg0, Object arg1)
		{
			return compareResolutions((Double)arg0, (Double)arg1);
		}
	}
	
	public ResolutionList()
	{
		super();
		sortedResloutions = new TreeSet<Double>(new ResolutionComparator());
		// The synchronized view locks on itself, which is the object getSyncObject returns.
		syncResloutions = Collections.synchronizedSortedSet(sortedResloutions);
		
	}
	
	
	public Object getSyncObject()
	{
		return syncResloutions;
	}

	public int size() {
		
		return syncResloutions.size();
	}

	public boolean isEmpty() {
		
		return syncResloutions.isEmpty();
	}

	public boolean contains(Object o) {
		
		return syncResloutions.contains(o);
	}

	/**
	 * The returned iterator takes no lock; under the Collections.synchronizedSortedSet contract,
	 * callers must hold getSyncObject while iterating.
	 */
	public Iterator<Double> iterator() {
		
		return syncResloutions.iterator();
	}

	public Object[] toArray() {
		Object[] ret = null;
		synchronized(syncResloutions){
			ret = syncResloutions.toArray();
		}	
		return ret;
	}

	@SuppressWarnings("hiding")
	public <Double> Double[] toArray(Double[] a) {
		Double[] ret = null;
		synchronized(syncResloutions){
			ret = syncResloutions.toArray(a);
		}	
		return ret;
	}

	public boolean add(Double e) {
		
		return syncResloutions.add(e);
	}

	public boolean remove(Object o) {
		
		return syncResloutions.remove(o);
	}

	public boolean containsAll(Collection<?> c) {
		
		return syncResloutions.containsAll(c);
	}

	public boolean addAll(Collection<? extends Double> c) {
		
		return syncResloutions.addAll(c);
	}

	public boolean removeAll(Collection<?> c) {
		
		return syncResloutions.removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		
		return syncResloutions.retainAll(c);
	}

	public void clear() {
		syncResloutions.clear();
	}

	//Functions unique to this class
	
	public void addFromLayer(Layer layerToAdd)
	{
		Iterator<Double> iter = layerToAdd.getResolutionList().iterator();
		while(iter.hasNext()){
			double val = iter.next();
			this.syncResloutions.add(new Double(val));			
		}
	}
	
	/*
	 * lower(), higher(), highest() and lowest() read the backing set while
	 * holding the lock returned by getSyncObject.
	 */
	public Double lower(Double e)
	{
		synchronized(syncResloutions){
			return sortedResloutions.lower(e);
		}
	}
	
	public Double higher(Double e)
	{
		synchronized(syncResloutions){
			return sortedResloutions.higher(e);
		}
	}
	
	/**
	 * Because the order is descending, last returns the smallest numeric resolution and first the
	 * largest; both throw NoSuchElementException on an empty set.
	 */
	public Double highest()
	{
		synchronized(syncResloutions){
			return sortedResloutions.last();
		}
	}
	
	public Double lowest()
	{
		synchronized(syncResloutions){
			return sortedResloutions.first();
		}
	}
}
