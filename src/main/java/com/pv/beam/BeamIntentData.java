/*
 * Holds the list of beamed URI strings and their MIME type, handed together to the application
 * singleton.
 */
package com.pv.beam;

import java.util.ArrayList;

public class BeamIntentData {

	private ArrayList<String> mURI = null;
	private String mMimeType  = null;

	BeamIntentData(ArrayList<String> aUri, String aMimeType) {
		mURI = aUri;
		mMimeType = aMimeType;
	}

	public ArrayList<String> getBeamURI() {
		return mURI;
	}

	public String getMimeType() {
		return mMimeType;
	}
}
