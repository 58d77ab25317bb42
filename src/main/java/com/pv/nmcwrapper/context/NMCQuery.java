/*
 * Builds a search string out of key/comparison/value terms that are joined by "and" or "or", with
 * nested subqueries wrapped in parentheses. A constructor seeds the element list with one term or
 * subquery that has no operator. Each and() or or() call appends another element carrying that
 * operator and returns the same instance, so calls can be chained. toString() walks the list in
 * insertion order and renders each subquery through its own toString(). Parentheses appear only
 * around subqueries, so terms come out exactly in the order they were added.
 */
package com.pv.nmcwrapper.context;

import java.util.LinkedList;

public class NMCQuery {
	public static final String CLASS							= "upnp:class";
	public static final String TITLE							= "dc:title";
	public static final String OR								= "or";
	public static final String AND								= "and";
	public static final String EXISTS							= "exists";
	public static final String EQ								= "=";
	public static final String NE								= "!=";
	public static final String LT								= "<";
	public static final String GT								= ">";
	public static final String LE								= "<=";
	public static final String GE								= ">=";
	public static final String CONTAINS							= "contains";
	public static final String DOES_NOT_CONTAIN					= "doesNotContain";
	public static final String DERIVED_FROM						= "derivedfrom";
	public static final String CLASS_ITEM						= "object.item";
	public static final String CLASS_CONTAINER					= "object.container";
	public static final String CLASS_FOLDER						= "object.container.storageFolder";
	public static final String CLASS_PLAYLIST					= "object.container.playlistContainer";
	public static final String CLASS_AUDIO						= "object.item.audioItem.musicTrack";
	public static final String CLASS_IMAGE						= "object.item.imageItem.photo";
	public static final String CLASS_VIDEO						= "object.item.videoItem.movie";
	public static final String CLASS_MUSIC_ALBUM				= "object.container.album.musicAlbum";
	public static final String CLASS_MUSIC_ARTIST				= "object.container.person.musicArtist";
	public static final String CLASS_MUSIC_GENRE				= "object.container.genre.musicGenre";
	public static final String CLASS_PHOTO_ALBUM				= "object.container.album.photoAlbum";
	public static final String TRUE 							= "true";
	public static final String FALSE							= "false";
	public static final String ALL								= "*";
	public static final String ID								= "@id";
	public static final String REFID							= "@refID";
	public static final String PROTOCOL_INFO					= "@protocolInfo";
	public static final String ALBUM							= "upnp:album";
	public static final String ALBUM_ARTIST						= "upnp:albumArtist";
	public static final String ARTIST							= "upnp:artist";
	public static final String GENRE							= "upnp:genre";
	public static final String ACTOR							= "upnp:actor";
	public static final String AUTHOR							= "upnp:author";	
	public static final String CREATOR							= "dc:creator";	
	public static final String DESCRIPTION						= "dc:description";	
	public static final String DATE								= "dc:date";
	public static final String ORIGINAL_TRACK_NUMBER			= "upnp:originalTrackNumber";
	public static final String PLAY_COUNT						= "pv:playcount";
	public static final String RATING							= "pv:rating";
	public static final String LAST_PLAYED						= "pv:lastPlayedTime";
	public static final String LAST_UPDATED						= "pv:lastUpdated";
	public static final String ADDED_TIME						= "pv:addedTime";
	public static final String MODIFICATION_TIME				= "pv:modificationTime";
	public static final String EPISODE_COUNT					= "upnp:episodeCount";
	public static final String EPISODE_NUMBER					= "upnp:episodeNumber";
	public static final String ONLINE_ITEM						= "pv:online_item"; 
	public static final String ONLINE_SOURCE					= "pv:online_source";
	public static final String SIZE								= "res@size";
	public static final String RESOLUTION						= "res@resolution";
	public static final String DURATION							= "res@duration";
	public static final String ALBUM_ART_URI					= "upnp:albumArtURI";
	public static final String ONLINE_SERVICE_NAME				= "pv:onlineServiceName";
	public static final String ONLINE_SERVICE_TITLE				= "pv:onlineServiceTitle";
	public static final String ONLINE_SERVICE_ACCESS_COUNT		= "pv:onlineServiceAccessCount";
	public static final String AV_KEYWORDS						= "pv:avKeywords";
	public static final String SMART_PLAYLIST					= "pv:smartplaylist";
	
	/**
	 * Only the first element, added by a constructor, has a null operator. Elements added later by
	 * and() or or() each carry one.
	 */
	private LinkedList<QueryElement> mElements = new LinkedList<QueryElement>();
	
	private static class QueryElement {
		private String mLogicalOp;
		/**
		 * Holds either an NMCQuery or a KVP. toString() puts parentheses around the NMCQuery case
		 * only.
		 */
		private Object mValue;
		
		QueryElement(String logicalOp, NMCQuery subquery) {
			mLogicalOp = logicalOp;
			mValue = subquery;
		}
		
		QueryElement(String logicalOp, KVP kvp) {
			mLogicalOp = logicalOp;
			mValue = kvp;
		}
		
		QueryElement(NMCQuery subquery) {
			mLogicalOp = null;
			mValue = subquery;
		}
		
		QueryElement(KVP kvp) {
			mLogicalOp = null;
			mValue = kvp;
		}
		
		@Override
		public String toString() {
			String value = new String();
			
			// For example, or() given a subquery that renders as dc:title contains "x" produces:
			// or (dc:title contains "x").
			if(mLogicalOp != null) {
				value += mLogicalOp + " ";
			}
			
			if(mValue instanceof NMCQuery) {
				value += "(";
			}
			
			value += mValue.toString();
			
			if(mValue instanceof NMCQuery) {
				value += ")";
			}
			
			return value;
		}
	}
	
	private static class KVP {
		private String mKey;
		private String mComparison;
		private String mValue;
		
		public KVP(String key, String comparison, String value) {
			mKey = key;
			mComparison = comparison;
			mValue = value;
		}
		
		/**
		 * Decides whether the value gets quotes. contains, doesNotContain and derivedfrom always
		 * quote. = and != quote unless the value is exactly "true" or "false". Any other
		 * comparison, such as <, >= or exists, leaves the value bare. For example, (upnp:class,
		 * derivedfrom, object.item) renders as upnp:class derivedfrom "object.item", while (X,
		 * exists, true) renders as X exists true.
		 */
		private boolean isStringComparison() {
			if(mComparison.equals(CONTAINS) || mComparison.equals(DOES_NOT_CONTAIN) || mComparison.equals(DERIVED_FROM)) {
				return true;
			} else if((mComparison.equals(EQ) || mComparison.equals(NE)) 
					&& !mValue.equals(TRUE) && !mValue.equals(FALSE)) {
				return true;
			}
			
			return false;
		}
		
		@Override
		public String toString() {
			String value = new String();
			
			// A null key renders as an empty string, and the enclosing toString() still adds a
			// separating space for it.
			if(mKey != null) {
				value += mKey;
				
				// If either the comparison or the value is null, only the key is written.
				// isStringComparison() is reached only when both are present.
				if(mComparison != null && mValue != null) {
					value += " " + mComparison;
					
					if(isStringComparison()) {
						value += " \"" + mValue + "\"";
					} else {
						value += " " + mValue;
					}
				}
			}
			
			return value;
		}
	}

	/**
	 * Constructor for NMCQuery class
	 * @param key
	 * @param comparison
	 * @param value
	 */
	public NMCQuery(String key, String comparison, String value) {
		// The seed element has no operator, so the rendered query starts directly with this term.
		mElements.add(new QueryElement(new KVP(key, comparison, value)));
	}
	
	/**
	 * Constructor for NMCQuery class accepting an instance of itself for nesting queries
	 * @param subquery
	 */
	public NMCQuery(NMCQuery subquery) {
		mElements.add(new QueryElement(subquery));
	}
	
	/**
	 * Add and operation
	 * @param key
	 * @param comparison
	 * @param value
	 * @return NMCQuery
	 */
	public NMCQuery and(String key, String comparison, String value) {
		mElements.add(new QueryElement(AND, new KVP(key, comparison, value)));
		// Returning this allows chaining. For example, new NMCQuery(CLASS, DERIVED_FROM,
		// CLASS_AUDIO).and(TITLE, CONTAINS, "x") renders as upnp:class derivedfrom
		// "object.item.audioItem.musicTrack" and dc:title contains "x".
		return this;
	}
	
	/**
	 * Add and operation as an instance of NMCQuery
	 * @param subquery
	 * @return NMCQuery
	 */
	public NMCQuery and(NMCQuery subquery) {
		// The subquery is stored by reference and rendered only when toString() runs. Anything
		// appended to it afterwards therefore shows up inside this query's parentheses.
		mElements.add(new QueryElement(AND, subquery));
		return this;
	}
	
	/**
	 * Add or operation
	 * @param key
	 * @param comparison
	 * @param value
	 * @return NMCQuery
	 */
	public NMCQuery or(String key, String comparison, String value) {
		mElements.add(new QueryElement(OR, new KVP(key, comparison, value)));
		return this;
	}
	
	/**
	 * Add or operation as an instance of NMCQuery
	 * @param subquery
	 * @return NMCQuery
	 */
	public NMCQuery or(NMCQuery subquery) {
		mElements.add(new QueryElement(OR, subquery));
		return this;
	}
	
	@Override
	public String toString() {
		String value = new String();
			
		for(QueryElement i : mElements) {
			// A space is added only between elements, so the result has no leading or trailing
			// space.
			if(value.length() > 0) {
				value += " ";
			}
			
			value += i.toString();
		}
		
		return value;
	}
}
