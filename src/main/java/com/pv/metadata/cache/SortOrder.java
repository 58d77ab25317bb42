/*
 * Orders metadata records by a chain of property keys, each ascending or descending. The
 * constructor sets the first key and then() appends lower-priority keys. compare walks the keys in
 * order and the first non-zero result decides, so records equal on every key compare as 0.
 */
package com.pv.metadata.cache;

import com.pv.metadata.data.MetadataRecord;

import java.util.Comparator;
import java.util.LinkedList;

public class SortOrder implements Comparator<MetadataRecord> {
	
	public static final String ASCENDING="+";
	public static final String DESCENDING="-";
	
	/**
	 * Compares one property case-insensitively. A record holding the property sorts before one
	 * lacking it, and two records that both lack it tie, so the next key decides.
	 */
	private static class SortElement implements Comparator<MetadataRecord> {
		
		private String mKey = null;
		private String mDirection;
		
		SortElement(String key, String direction) {
			mKey = key; 
			mDirection = direction;
		}

		public String toString() {
			return mDirection + mKey;
		}
		
		@Override
		public int compare(MetadataRecord object1, MetadataRecord object2) {
			int result = 0;
			if (object1!=null && object2!=null && object1==object2) result = 0;
			if (object1!=null && object1.hasProperty(mKey)) {
				if (object2!=null && object2.hasProperty(mKey)) {
					result = object1.getProperty(mKey).compareToIgnoreCase(object2.getProperty(mKey));
				} else {
					result = -1;
				}
			} else {
				if (object2!=null && object2.hasProperty(mKey)) {
					result = 1;
				} else {
					result = 0;
					// ...continue sorting on lower-priority items
				}
			}
			// Any direction other than "+" negates the result, which also moves records lacking
			// the key to the end.
			return mDirection.equals(SortOrder.ASCENDING) ? result : -result;
		}
	}
	
	private LinkedList<SortElement> mElements = new LinkedList<SortElement>();
	
	public SortOrder(String field, String direction) {
		mElements.add(new SortElement(field, direction));
	}
		
	public SortOrder then(String field, String direction) {
		mElements.add(new SortElement(field, direction));
		return this;
	}
	
	/**
	 * Joins the elements with commas, e.g. "+title,-year".
	 */
	public String toString() {
		String text = new String();
		for (SortElement element : mElements) {
			if (text.length()>0) {
				text+=",";
			}
			text+=element.toString();
		}
		return text;
	}

	@Override
	public int compare(MetadataRecord object1, MetadataRecord object2) {
		int result = 0;
		for (SortElement e : mElements) {
			result = e.compare(object1, object2);
			if (result!=0) return result;
		}
		return result;
	}

}
