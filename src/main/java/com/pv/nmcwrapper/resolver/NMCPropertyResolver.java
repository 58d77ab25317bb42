/*
 * Adds a derived ExtraInfo property to metadata records. getProperties advertises it, and
 * getProperty builds it from other properties chosen by ObjectType, returning null for any other
 * property name or type.
 */
package com.pv.nmcwrapper.resolver;

import com.pv.metadata.data.MetadataRecord;

public class NMCPropertyResolver implements MetadataRecord.PropertyResolver
{
	public final static String EXTRA_INFO = "ExtraInfo";
	
	private String mProperties[] = new String[] { EXTRA_INFO };
	
	public String[] getProperties() {
		return mProperties;
	}

	public String getProperty(String property, MetadataRecord rec) {
		if (property.equals(EXTRA_INFO)) {
			String type = rec.getProperty("ObjectType");
			String objectClass = rec.getProperty("ObjectClass");
			if (type != null){
				String isAlbum = "object.container.album.musicAlbum";
				// Albums match by ObjectClass even when ObjectType is not Audio. The separator
				// appears only when both parts exist, so Artist A with no Album gives A, and
				// neither gives an empty string.
				if (type.equals("Audio") || (objectClass != null && objectClass.equals(isAlbum))) {
					String info = new String();
					String artist = rec.getProperty("Artist");
					if (artist != null)
						info += artist;
					String album = rec.getProperty("Album");
					if (album != null) {
						if (info.length() > 0)
							info += " / ";
						info += album;
					}
					return info;
				} else if (type.equals("Video")) {
					String info = rec.getProperty("Resource@Duration");
					return info;
				} else if (type.equals("Image")) {
					String date = rec.getProperty("Date");
					String info = date;
					return info;
				} else if (type.equals("Server") || type.equals("Renderer")) {
					// Missing device fields appear as the text null through string concatenation.
					String info = "Manufacturer: " + rec.getProperty("manufacturer") +
										", ModelName: " + rec.getProperty("modelName") +
										", ModelNumber: " + rec.getProperty("modelNumber");
					return info;
				}
			}
		}
		return null;
	}
}
