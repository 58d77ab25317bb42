package com.pv.nmcwrapper.parser;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns the metadata of one item into the property names the rest of the code
 * reads. A DIDL item or container gives Object@id and the other attributes as "Object@"+name,
 * dc: and upnp: elements give their name with a capital first letter (dc:title is Title,
 * upnp:albumArtURI is AlbumArtURI), upnp:class gives ObjectClass and the ObjectType derived from
 * it, and res gives Resource@URI with its attributes as "Resource@"+name (Resource@Size,
 * Resource@Duration, Resource@ProtocolInfo). Elements without a prefix, such as those of a device
 * description, keep their name: friendlyName, manufacturer, UDN, isLocalDevice.
 */
public class MetadataParser extends DefaultHandler {
	private HashMap<String, String> mMetadata = new HashMap<String, String>();
	/**
	 * Key of the element whose text is being read, or null outside such an element.
	 */
	private String mKey = null;
	private StringBuilder mText = new StringBuilder();

	public HashMap<String, String> getMetadata() {
		return mMetadata;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		mText.setLength(0);
		if (localName.equals("item") || localName.equals("container")) {
			// Attributes of the object itself: id, parentID, restricted, childCount.
			putAttributes("Object@", attributes);
			mKey = null;
		} else if (localName.equals("res")) {
			// Only the first resource is kept, as the single-value keys read it.
			if (!mMetadata.containsKey("Resource@URI")) {
				putAttributes("Resource@", attributes);
				mKey = "Resource@URI";
			} else {
				mKey = null;
			}
		} else if (localName.equals("class")) {
			mKey = "ObjectClass";
		} else if (uri != null && uri.length() > 0) {
			mKey = Character.toUpperCase(localName.charAt(0)) + localName.substring(1);
		} else {
			mKey = localName;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may hand one text node over in several calls.
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The wrapping element and empty elements leave no entry.
		String value = mText.toString().trim();
		if (mKey != null && value.length() > 0) {
			mMetadata.put(mKey, value);
			if (mKey.equals("ObjectClass") && objectType(value) != null) {
				mMetadata.put("ObjectType", objectType(value));
			}
		}
		mKey = null;
		mText.setLength(0);
	}

	private void putAttributes(String prefix, Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getLocalName(i);
			if (prefix.equals("Resource@")) {
				name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			}
			mMetadata.put(prefix + name, attributes.getValue(i));
		}
	}

	/**
	 * The type names the icon resolver and the hash codes use, e.g. "object.item.audioItem.musicTrack"
	 * gives Audio and "object.container.storageFolder" gives Directory; null for other classes.
	 */
	private static String objectType(String objectClass) {
		if (objectClass.startsWith("object.item.audioItem")) {
			return "Audio";
		} else if (objectClass.startsWith("object.item.imageItem")) {
			return "Image";
		} else if (objectClass.startsWith("object.item.videoItem")) {
			return "Video";
		} else if (objectClass.startsWith("object.container.playlistContainer")) {
			return "PlaylistDirectory";
		} else if (objectClass.startsWith("object.container")) {
			return "Directory";
		}
		return null;
	}
}
