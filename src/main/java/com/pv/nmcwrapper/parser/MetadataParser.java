package com.pv.nmcwrapper.parser;

import java.util.HashMap;

import org.xml.sax.helpers.DefaultHandler;

// TODO(issue 3): written out with the control point.
public class MetadataParser extends DefaultHandler {
	private HashMap<String, String> mMetadata = new HashMap<String, String>();

	public HashMap<String, String> getMetadata() {
		return mMetadata;
	}
}
