package com.pv.nmcwrapper.context;

import android.util.Xml;

import com.pv.metadata.data.BitmapData;
import com.pv.metadata.data.BitmapVersion;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmc.tm_device_icon_j;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.parser.MetadataParser;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

import org.xml.sax.SAXException;

/**
 * NMCContext is an abstract parent class that provides common functionality for NMC contexts.<p>
 *             
 *             NMCContext encapsulates a 'context' that can be passed to most NMC 
 *             SDK methods. A context is created when a child class is constructed
 *             and is deleted on finalization if it is still valid.<p>
 */
public abstract class NMCContext {
	public static final String TAG = "NMCContext";
	
	// Metadata field names
	/** ObjectClass */
	public static final String CLASS 				= "ObjectClass";
	/** Object@id */
	public static final String OBJECTID 			= "Object@id";
	/** nmc:hashCode */
	public static final String HASHCODE 			= "nmc:hashCode";
	/** isLocalDevice */
	public static final String ISLOCAL				= "isLocalDevice";
	/** nmc:isDirectory */
	public static final String ISDIRECTORY 			= "nmc:isDirectory";
	/** nmc:serverHashCode */
	public static final String SERVER 				= "nmc:serverHashCode";
	/** isAppleDevice */
	public static final String ISAPPLEDEVICE 		= "isAppleDevice";
	/** nmc:bookmark */
	public static final String BOOKMARK 			= "nmc:bookmark";
    /** nmc:icon */
    public static final String ICON 				= "nmc:icon";
    
	// CP error codes
	protected static int CP_ERR_POWER_DOWN	= 11;

	/** A context ID. This can be passed to certain NMC SDK methods that take an nmcContext param */
	private int 	mContext = 0;
	/** Flags if this context is still valid or not */
	private boolean mIsValid = true;
	/** Observers */
	protected LinkedList<WeakReference<Observer>> mObservers = new LinkedList<WeakReference<Observer>>();
	/** A cached bookmark for the current item */
	protected String  			mCurrentBookmark;
	/** A cached level for the current item */
	protected int 				mCurrentLevel 			= -1;

	/**
	 * createContext() runs from this constructor, before any subclass field initializers or
	 * constructor body, so an override must not rely on subclass state.
	 */
	protected NMCContext() throws NMCException {
		mContext = createContext();
	}

	/**
	 * Called prior to invocation of garbage collection. If this context is 
	 *             valid (not already deleted), this will trigger a call to close().
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		// isValid() is false once close() has zeroed mContext, so a closed context is never
		// deleted a second time here.
		if(isValid()) {
			close();
		}
	}
	
	protected abstract int createContext() throws NMCException;

	protected abstract void deleteContext() throws NMCException;
	
	/**
	 * Closes this context. This deletes the context and unregisters all observers.
	 *             This context will be rendered unusable after this method is called.
	 *
	 *             @throws NMCException If an error occurs
	 */
	public void close() throws NMCException {
		// deleteContext() runs first. If it throws, observers stay registered, mIsValid stays true
		// and mContext keeps its value, so the context still counts as valid and finalize() will
		// try to close it again.
		deleteContext();
		unregisterAll();
		
		mIsValid = false;
		mContext = 0;
	}
	
	/**
	 * Re-initializes this context and repositions in the stored bookmark. Call this
	 *             method if an error occurs using the context as it may be out of
	 *             sync with the metadata interface.
	 *             @throws NMCException If an error occurs
	 */
	public void reset() throws NMCException {
		// With no saved bookmark, reset only logs and leaves the position unchanged.
		if(mCurrentBookmark != null) {
			int oldLevel		= mCurrentLevel;
			String oldBookmark 	= mCurrentBookmark;
			
			goToBookmark(mCurrentBookmark, false);
			
			// This is read back from the field, so a level change is only detected if
			// goToBookmark() records the new location through saveCurrentLocation().
			int newLevel = mCurrentLevel;
			
			// An oldLevel of -1 means no level was ever saved, so any new level is accepted.
			if(oldLevel >= 0 && newLevel != oldLevel) {
				// The level is different, so restore the state before throwing an error
				saveCurrentLocation(oldBookmark, oldLevel);
				
				throw new NMCException("Level changed from " + oldLevel + " to " + newLevel + " on reset.", 7);
			}
		}

		Log.d(TAG, "Context " + mContext + " reset.");
	}
	
	/**
	 * Builds a bookmark for the current item.
	 * @return The bookmark string
	 * @throws NMCException
	 */
	public abstract String getBookmark() throws NMCException;

	/**
	 * Sets the context's current position to the item corresponding to
	 *             the specified bookmark.
	 * @param bookmark The desired bookmark
	 * @param highlight A value indicating if the items matching the bookmark should be highlighted in the browser while enumerating
	 * @throws NMCException If an error occurs
	 */
	public abstract void goToBookmark(String bookmark, boolean highlight) throws NMCException;
	
	/**
	 * Sets the context's current position to the specified index.
	 * @param index The index to move to 
	 * @throws NMCException If an error occurs
	 */
	public abstract void goToIndex(int index) throws NMCException;

	/**
	 * Gets the current index into the container.
	 * @return Returns the index
	 * @throws NMCException If an error occurs
	 */
	public abstract int getIndex() throws NMCException;

	/**
	 * Gets a count of the number of children at the current level.
	 * @return Returns the number of children
	 * @throws NMCException If an error occurs
	 */
	public abstract int getCount() throws NMCException;
	
	/**
	 * Invoke iocontrol CPAPI handler.
	 * @param functionName Function name
	 * @return IO control specific response string
	 * @throws NMCException If an error occurs
	 */
	public abstract String ioCtl(String functionName) throws NMCException;
	
	/**
	 * Gets the name of the data at the current index-level.
	 * @return String containing name of data at current index-level
	 * @throws NMCException If an error occurs
	 */
	public abstract String getCurrentItemName() throws NMCException;
	
	/**
	 * Gets the name of this context.
	 * @return The name
	 * @throws NMCException If an error occurs
	 */
	public abstract String getName() throws NMCException;
	
	/**
	 * Gets the specified metadata value at the specified index.
	 * @param nameKey The name of a metadata property to retrieve
	 * @param index The 0 based index into the current collection for which to retrieve metadata
	 * @return The metadata value for the given index and key or null if an error occurs
	 */
	public abstract String getCurrentItemMetadata(String nameKey, int index);

	/**
	 * Gets the specified metadata value at the current index.
	 * @param nameKey Name of a metadata property to retrieve
	 * @return The metadata value for the given index or null if an error occurs
	 */
	public String getCurrentItemMetadata(String nameKey) {
		return getCurrentItemMetadata(nameKey, 0);
	}
	
	/**
	 * Returns null if any NMCException occurs, after observers have been notified through
	 * notifyError(). Null and empty values are left out, and a repeated key keeps its last value.
	 */
	public MetadataRecord getCurrentItemMetadata(String[] keys) {
		MetadataRecord item = null;

		try {
			HashMap<String,String> map 	= new HashMap<String,String>();
			boolean hasIcon 			= false;
			String value;
			
			for(int i=0; i<keys.length; i++) {
				String key = keys[i];
				
				if(ICON.equals(key)) {
					// Icon is special case
					hasIcon = true;
					// The ICON key maps to itself as a placeholder. The real icon data is attached
					// after the record is built.
					map.put(key, key);
				} else {
					value = getCurrentItemMetadata(key);
					
					if(value != null && value.length() > 0) {
						// Only add non-empty values
						map.put(key, value);
					}
				}
			}

			item = new MetadataRecord(getIndex(), map);
			
			Log.v(TAG, "Name is " + item.getProperty("friendlyName"));
			
			if(hasIcon) {
	            BitmapData bmpd = getCurrentItemBitmaps(ICON);
	            
	            // getCurrentItemBitmaps() can return null, in which case null is stored for ICON.
	            item.setBitmapData(ICON, bmpd);
			}
		} catch (NMCException e) {
			// Notify
			notifyError(e);
		}
		
		return item;
	}
	
	/**
	 * Returns a hashmap containing all the metadata associated with the
	 * current orphaned item.
	 * @return HashMap containing orphaned item's metadata
	 * @throws NMCException If an error occurs
	 */
	public HashMap<String,String> getCurrentItemMetadata() throws NMCException {
		HashMap<String, String> retVal = new HashMap<String, String>();
		// Initialized so the catch block always has a value to log.
		String xmlString = "";

		try {
			xmlString = getAllCurrentItemMetadata();
			String bookmark = getBookmark();
			// The fragment is wrapped in one root element that declares the pv, dc, upnp and dlna
			// prefixes, so prefixed tags parse as a single XML document.
			xmlString = "<metadata xmlns:pv='pv' xmlns:dc='dc' xmlns:upnp='upnp' xmlns:dlna='dlna'>" + xmlString + "</metadata>";
			
			MetadataParser mp = new MetadataParser(); 
			Xml.parse(xmlString, mp);
			
			// This replaces the whole map, so the BOOKMARK entry is added afterwards.
			retVal = mp.getMetadata(); 
			retVal.put(BOOKMARK, bookmark);
		} catch (SAXException e) {
			Log.e(TAG, "XML Parse Error. Source=" + xmlString);
			throw new NMCException("Error parsing XML", e);
		}
		
		return retVal;
	}
	
	/**
	 * Returns a String containing all the metadata associated with the
	 * current orphaned item as returned by CP interface 
	 * @return String containing orphaned item's metadata
	 * @throws NMCException If an error occurs
	 */
	public abstract String getAllCurrentItemMetadata() throws NMCException;

	/**
	 * Returns a URI for the best matching icon for the current item.
     * @param desiredWidth The desired icon width
     * @param desiredHeight The desired icon height
	 * @return URI to icon
	 */
	public String getCurrentItemIcon(int desiredWidth, int desiredHeight) {
	    BitmapData bmpd = getCurrentItemBitmaps(null);

		BitmapVersion version = (bmpd == null) ? null : bmpd.findVersion(desiredWidth, desiredHeight);
		return (version == null) ? null : version.getUri();
	}
	/**
	 * Gets an information hint about the icon URI to be resolved
	 * @return An informative hint about the icon URI
	 */
	public String getCurrentItemHashCode() throws NMCException {
		// Fields are joined with "|" in a fixed order: ObjectType, then friendlyName at level 0 or
		// Title below it, then type-specific extras. For example, an Audio item titled Song by
		// Band lasting 0:03:20 gives "Audio|Song|Band|0:03:20". Returns null when ObjectType is
		// missing.
		String hashCode = null;
		String objectType = getCurrentItemMetadata("ObjectType");
		
		if(objectType != null) {
			hashCode = new String(objectType);
			
			if(getLevel() == 0) {
				// A missing name is concatenated as the text "null", so the second field is always
				// present.
				hashCode += "|" + getCurrentItemMetadata("friendlyName");
			} else {
				hashCode += "|" + getCurrentItemMetadata("Title");
			}
			
			if(objectType.equals("Server") || objectType.equals("Renderer")) {
				String udn = getCurrentItemMetadata("UDN");
				
				if(udn != null) {
					hashCode += "|" + udn;
				}
			} else if(objectType.equals("Audio")) {
				// Missing extras are skipped rather than left empty, so a duration without an
				// artist moves into the artist's slot; parseHashCode() tells it by its form.
				String artist = getCurrentItemMetadata("Artist");
				
				if(artist != null) {
					hashCode += "|" + artist;
				}
				
				String duration = getCurrentItemMetadata("Resource@Duration");
				
				if(duration != null) {
					hashCode += "|" + duration;
				}
			} else if(objectType.equals("Image")) {
				String date = getCurrentItemMetadata("Date");
				
				if(date != null) {
					hashCode += "|" + date;
				}
				
				String size = getCurrentItemMetadata("Resource@Size");
				
				if(size != null) {
					hashCode += "|" + size;
				}
			} else if(objectType.equals("Video")) {
				String duration = getCurrentItemMetadata("Resource@Duration");
				
				if(duration != null) {
					hashCode += "|" + duration;
				}
			}
		}
		
		return hashCode;
	}
	/**
	 * Convenience method for parsing a prettified HashCode, as produced by {@link NMCContext#getCurrentItemHashCode()}
	 * @return A HashMap containing the fields and values extracted from the HashCode
	 */
	public static HashMap<String, String> parseHashCode(String hashCode) {
		// Returns null for a null input or one without "|". String.split drops trailing empty
		// parts, so "Audio|" yields one part and also returns null. "Server|Den|abc" maps
		// ObjectType=Server, Title and friendlyName=Den, UDN=abc.
		HashMap<String, String> retVal = null;

		if(hashCode != null && hashCode.contains("|")) {
			// Splits on every "|", so a value that itself contains "|" shifts all later fields.
			String[] hashParts = hashCode.split("\\|");

			if(hashParts.length >= 2) {
				retVal = new HashMap<String, String>();
				String objectType = hashParts[0];
				
				retVal.put("ObjectType", objectType);
				
				String title = hashParts[1];
				
				retVal.put("Title", title);
				
				if(objectType.equals("Server") || objectType.equals("Renderer")) {
					retVal.put("friendlyName", title);
					
					if(hashParts.length >= 3) {
						retVal.put("UDN", hashParts[2]);
					}
				} else if(objectType.equals("Audio")) {
					// With no artist, the duration stands in the artist's slot.
					boolean noArtist = hashParts.length == 3 && hashParts[2].matches("\\d+:\\d{2}:\\d{2}(\\.\\d+)?");
					if(hashParts.length >= 3 && !noArtist) {
						retVal.put("Artist", hashParts[2]);
					}
					
					if(hashParts.length >= 4) {
						retVal.put("Resource@Duration", hashParts[3]);
					} else if(noArtist) {
						retVal.put("Resource@Duration", hashParts[2]);
					}
				} else if(objectType.equals("Image")) {
					if(hashParts.length >= 3) {
						retVal.put("Date", hashParts[2]);
					}
					
					if(hashParts.length >= 4) {
						retVal.put("Resource@Size", hashParts[3]);
					}
				} else if(objectType.equals("Video")) {
					if(hashParts.length >= 3) {
						retVal.put("Resource@Duration", hashParts[2]);
					}
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Returns the BitmapData for the current item.
	 * @param key The key the BitmapData is created for
	 * @return The BitmapData for the current item, or null if device icon info could not be read
	 */
	public BitmapData getCurrentItemBitmaps(String key) {
	    BitmapData bmpd = new BitmapData(key);
		
	    try {
		    if(getLevel() == 0) {
		    	// For devices, we have plain bitmap data
				// Get the device's icon or icons, if defined
				tm_int32_class_j tmInt = new tm_int32_class_j(0);
				// A non-zero native return gives null. A count of zero falls through and returns
				// the empty BitmapData.
				int retVal = tm_device_icon_j.tm_get_device_icon_count_jni(getContext(), tmInt);
				
				if(retVal != 0) {
					bmpd = null;
				} else {
					int count = tmInt.Value;
					
					if(count > 0) {
						Instrumentation.Stopwatch sw = Instrumentation.getInstance().getStopwatch("NMCContext.getCurrentItemIcon (device icon resolving)").start();
	
						for(int i=0; i<count; i++) {
							tm_int32_class_j width 		= new tm_int32_class_j(0);
							tm_int32_class_j height 	= new tm_int32_class_j(0);
							tm_string_class_j mimeType 	= new tm_string_class_j(new String());
							tm_string_class_j uri 		= new tm_string_class_j(new String());
							
							retVal = tm_device_icon_j.tm_get_device_icon_info_jni(getContext(), i, width, height, mimeType, uri);
							
							if(retVal != 0) {
								// A failure on any single icon discards the icons already gathered
								// and returns null.
								return null;
							} else {
								Log.v(TAG, "Icon info found. Width=" + width.Value + ", height=" + height.Value + ", mimeType=" + mimeType.Value + ", uri=" + uri.Value + ".");
								
								bmpd.addBitmapVersion(uri.Value, mimeType.Value, width.Value, height.Value);
							}
						}
						
						sw.stop();
						
						return bmpd;
					}
				}
		    } else {
				// For other levels, we have potentially multiple values to check
		    	int count = 0;
		    	
		    	// AlbumArtURI values are read at index 0, 1, 2 and so on until the first null.
		    	String value = getCurrentItemMetadata("AlbumArtURI", count);

		    	while(value != null) {
		    		bmpd.addBitmapVersion(value);
		    		
		    		count++;
		    		
			    	value = getCurrentItemMetadata("AlbumArtURI", count);
		    	}

		    	// Resources are only consulted when no AlbumArtURI was found.
		    	if(count <= 0) {
		    		// If we didn't find an AlbumArtUri, look for an image res
		        	value = getCurrentItemMetadata("Resource.Count");

		        	if(value != null) {
						Instrumentation.Stopwatch sw = Instrumentation.getInstance().getStopwatch("NMCContext.getCurrentItemIcon (photo thumbnail resolving)").start();

		        		// A non-numeric count throws NumberFormatException, which is caught
		        		// below. A non-numeric resolution skips that resource.
		        		count = Integer.parseInt(value);

		        		for(int i=0; i<count; i++) {
			            	value = getCurrentItemMetadata("Resource@MediaType", i);
			            	
			            	if("Image".equals(value)) {
				            	// Found an image resource. 
				            	String uri = getCurrentItemMetadata("Resource@URI", i);
			
				            	if(uri != null) {
				            		String[] temp = uri.replaceFirst("[?#].*", "").split("\\.");
				            		
				            		if(temp != null && temp.length > 1) {
				            			// The extension is the last alphanumeric run after the
				            			// final "." before any query. For example, "photo.JPG" gives "jpg".
				            			temp = temp[temp.length - 1].split("[^a-zA-Z0-9]");
				            			String ext = temp[temp.length - 1].toLowerCase();
				            			
				            			// Found an extension. Try to get resolution
				            			String resolution = getCurrentItemMetadata("Resource@Resolution", i);
				            			
				            			if(resolution != null) {
				            				String[] fields = resolution.split("x");
				            				
				            				// Only resources with a resolution of the form "WxH"
				            				// are added. For example, "640x480" gives width 640
				            				// and height 480.
				            				if(fields.length == 2) {
				            					int width;
				            					int height;
				            					try {
				            						width = Integer.parseInt(fields[0]);
				            						height = Integer.parseInt(fields[1]);
				            					} catch (NumberFormatException e) {
				            						// Skip a resource whose resolution is not numeric
				            						continue;
				            					}
				            					
				        	    				bmpd.addBitmapVersion(uri, ext, width, height);
				        	    				
				        	    				Log.v(TAG, "Photo version found: resolution=" + resolution + ", ext=" + ext + ", uri=" + uri + ".");
				            				}
				            			}
				            		}
				            	}
			            	}
			            }

		        		sw.stop();
		        	}
		    	}
		    }
	    } catch (NMCException e) {
	    	// Return whatever data was gathered so far
	    } catch (NumberFormatException e) {
	    	// Return whatever data was gathered so far
	    }
	    
	    return bmpd;
	}

    /**
	 * Callback helper function.
	 * Notifies the observer objects that an item has been detected.
	 * @param bookmark The bookmark of the item to detect
	 */
	protected synchronized void notifyDetected(String bookmark) {
		Log.v(TAG, "Item detected. Bookmark = " + bookmark);
		
		// Observers are held weakly, so a collected observer is skipped here. Its cleared entry
		// stays in the list until it is unregistered or cleared. Callbacks run while holding this
		// object's lock.
		for(int i=0; i<mObservers.size(); i++) {
			Observer observer = mObservers.get(i).get();
			
			if(observer != null) {
				observer.onDetected(this, bookmark);
			}
		}
	}
	
	/**
	 * Callback helper function.
	 * Notifies the observer objects that contact has been lost.
	 * @param bookmark The bookmark of the item for which to report contact lost
	 */
	protected synchronized void notifyContactLost(String bookmark) {
		Log.v(TAG, "Contact lost. Bookmark = " + bookmark);
		
		for(int i=0; i<mObservers.size(); i++) {
			Observer observer = mObservers.get(i).get();
			
			if(observer != null) {
				observer.onContactLost(this, bookmark);
			}
		}
	}
	
	/**
	 * Callback helper function.
	 * Notifies the observer objects that an asynchronous error has occurred.
	 * @param err The error that occurred
	 */
	protected synchronized void notifyError(NMCException err) {
		Log.e(TAG, err.toString());

		for(int i=0; i<mObservers.size(); i++) {
			Observer observer = mObservers.get(i).get();
			
			if(observer != null) {
				observer.onError(this, err);
			}
		}
	}
	
	/**
	 * Registers an observer for asynchronous event notification.
	 * @param observer The observer to notify
	 */
	public synchronized void registerObserver(Observer observer) {
		// Duplicate registration of the same instance is ignored.
		if(!isObserverRegistered(observer)) {
			mObservers.add(new WeakReference<Observer>(observer));
		}
	}
	
	/**
	 * Unregisters all observers for asynchronous event notification.
	*/
	public synchronized void unregisterAll() {
		mObservers.clear();
	}
	
	/**
	 * Unregisters an observer for asynchronous event notification.
	 * @param observer The observer to unregister
	 */
	public synchronized void unregisterObserver(Observer observer) {
		for(int i=mObservers.size() - 1; i>=0; i--) {
			// Removal walks backwards so that removing an index does not skip the next entry. A
			// cleared reference returns null from get(), so passing null removes every collected
			// entry.
			if(mObservers.get(i).get() == observer) {
				mObservers.remove(i);
			}
		}
	}
	
	/**
	 * Checks if the specified object is a registered observer for asynchronous 
	 * event notification.
	 * @param observer The observer to check if registered
	 * @return True if the observer is registered, false otherwise
	 */
	public synchronized boolean isObserverRegistered(Observer observer) {
		boolean retVal = false;
		
		for(int i=0; i<mObservers.size(); i++) {
			// Comparison is by identity. Passing null matches any entry whose observer has been
			// collected.
			if(mObservers.get(i).get() == observer) {
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Checks if this context is valid.
	 * @return True if the context is valid, false otherwise
	 */
	public boolean isValid() {
		// Both checks are needed: close() clears the flag and also zeroes the ID.
		return mIsValid && mContext > 0;
	}
	
	/**
	 * Returns the context associated with this instance. Throws an exception if the context is invalid.
	 * @return The context associated with this instance
	 * @throws NMCException If an error occurs
	 */
	public int getContext() throws NMCException {
		// The ID is 0 after close(), so any use of a closed context fails here.
		if(mContext <= 0) {
			throw new NMCException("Context invalid (already deleted?)");
		}
		
		return mContext;
	}
	
	/**
	 * Returns the context associated with this instance. Does not throw any errors and no validity checks are made.
	 * Intended for passing to methods that take the nmcContext parameter.
	 * @return The context associated with this instance
	 */
	public int getContextID() {
		// Returns 0 after close().
		return mContext;
	}
	
	/**
	 * Returns the level at the current index of the NMCContext.
	 * @return Level at current index
	 * @throws NMCException if service returns invalid data
	 */
	public abstract int getLevel() throws NMCException;
	
	/**
	 * Saves the current location state.
	 * @param bookmark Bookmark for current item
	 * @param level Level of current item
	 */
	protected void saveCurrentLocation(String bookmark, int level) {
		mCurrentBookmark = bookmark;
		mCurrentLevel = level;
	}
	
	/**
	 * Returns last valid bookmark
	 * @return String containing last valid bookmark
	 */
	protected String getCurrentBookmark() {
		return mCurrentBookmark;
	}
	
	/**
	 * Returns last valid level exposed by MetadataInterface
	 * @return Level exposed by MetadataInterface
	 */
	protected int getCurrentLevel() {
		return mCurrentLevel;
	}
	
	/**
	 * Callback interface class. If an object wishes to receive asynchronous event notification, it must implement this interface.  
	 * An object of the class is registered for asynchronous event notification.
	 */
	public interface Observer {
		/**
		 * Invoked when an item is detected.
		 * @param context The context that generated the event
		 * @param bookmark The bookmark of the item that was detected
		 */
		void onDetected(NMCContext context, String bookmark);
		
		/**
		 * Invoked when an item has been lost.
		 * @param context The context that generated the event
		 * @param bookmark The bookmark of the item for which contact was lost
		 */
		void onContactLost(NMCContext context, String bookmark);
		
		/**
		 * Invoked when an asynchronous error has occurred.
		 * 
		 * @param context The context that generated the event
		 * @param err The error that occurred
		 */
		void onError(NMCContext context, NMCException err);
	}
}
