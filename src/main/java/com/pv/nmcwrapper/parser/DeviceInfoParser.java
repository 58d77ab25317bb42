/*
 * SAX handler that finds the device-info entry matching one device and copies its info values into
 * that device's MetadataRecord. Elements are ignored until one whose name equals the device
 * category (case-insensitive) opens. Inside it, match children test their text against record
 * properties, and info children are copied while the device still matches. Text is buffered by
 * characters and handled at the next start or end tag. Parsing stops with a SAXException wrapping
 * a CancellationException, so callers must read that exception as completion.
 */
package com.pv.nmcwrapper.parser;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.metadata.data.MetadataRecord;
import com.pv.utils.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class DeviceInfoParser implements ContentHandler {

	public static final String TAG = "DeviceInfoParser";
	public static final String SERVERS = "Servers";
	public static final String RENDERERS = "Renderers";
	
	MetadataRecord mDeviceInfo;
	AssetManager mAssetManager;
	String mDeviceCategory;
	String mCurrentElement;
	/**
	 * Name of the attribute set to "true" on the current match child; it picks the comparison mode
	 * and is cleared at every end tag.
	 */
	String mComparison;
	/**
	 * True from a device start tag until any criterion fails or its icon can't be loaded.
	 */
	boolean mMatched = false;
	boolean mMatchingEnabled = false;
	Bitmap mIcon = null;
	boolean mWithinInfoTags = false;
	boolean mWithinMatchTags = false;
	StringBuilder mText = new StringBuilder();
	
	public DeviceInfoParser( MetadataRecord deviceInfo, String deviceCategory, AssetManager assetManager ) {
		mDeviceInfo = deviceInfo; 
		mAssetManager = assetManager;
		mDeviceCategory = deviceCategory;
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		// Stubbed		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

		// Buffered text belongs to the element still held in mCurrentElement, so it is handled
		// before the new tag replaces it.
		handleText(mText.toString());
		mText.setLength(0);

		String localNameLC = localName.toLowerCase();

		if (localNameLC.equals(mDeviceCategory.toLowerCase())) {
			mMatchingEnabled = true;
		} else if (mMatchingEnabled){
			if (localNameLC.equals("device")) {
				// A device starts out matched, and stays so only while every match criterion
				// compared holds.
				mMatched = true;
			} else if (localNameLC.equals("match")) {
				mWithinMatchTags = true;
			} else if (localNameLC.equals("info")) {
				mWithinInfoTags = true;
			} else if (mWithinMatchTags){
				// The last attribute whose value is "true" in any case wins. For example,
				// regex="true" selects pattern matching.
				for (int i = 0; i < atts.getLength(); i++) {
					String attrLocalName = atts.getLocalName(i);
					if (atts.getValue(i).toLowerCase().equals("true")) {
						mComparison = attrLocalName;
					}
				}
			}
		}
		mCurrentElement = localName;
	}

	@Override
	public void startDocument() throws SAXException {
		//Stubbed
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		//Stubbed
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		//Stubbed
		
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		//Stubbed
		
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		//Stubbed
		
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		//Stubbed
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		handleText(mText.toString());
		mText.setLength(0);

		if (mMatchingEnabled) {
			
			String localNameLC = localName.toLowerCase();
			
			if (localNameLC.equals(mDeviceCategory.toLowerCase())) {
				// Closing the category element ends the parse whether or not a device matched;
				// mMatched tells the caller which.
				throw new SAXException("Parsing complete.", new CancellationException());
			} else if (localNameLC.equals("match")) {
				mWithinMatchTags = false;
			} else if (localNameLC.equals("info")) {
				mWithinInfoTags = false;
				// The first device whose criteria all held ends the parse here, so only its info
				// values reach the record.
				if (mMatched) {
					throw new SAXException("Parsing complete.", new CancellationException());
				}
			} 
		}
		// Resetting both fields drops text between a closing tag and the next tag. It also makes
		// each match child set its own mode.
		mCurrentElement = null;
		mComparison = null;
	}

	@Override
	public void endDocument() throws SAXException {
		//Stubbed
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		mText.append(ch, start, length);
	}

	private void handleText(String text) {

		// Whitespace-only text is ignored. SAX may deliver one element's text in several calls,
		// and the pieces are joined before the text is handled here.
		String value = text.trim();
		if (mMatchingEnabled && mCurrentElement != null && value.length() > 0 ) {
			String currentElementLC = mCurrentElement.toLowerCase();
			// Each known match child ANDs its result into mMatched, so one failed criterion
			// rejects the device. Child names not listed leave the flag unchanged.
			if (mWithinMatchTags) {
				if (currentElementLC.equals("devicename")) {
					mMatched &= compare(mComparison, mDeviceInfo.getProperty("friendlyName"), value);	
				} else if(currentElementLC.equals("manufacturer")) {
					mMatched &= compare(mComparison, mDeviceInfo.getProperty("manufacturer"), value);
				} else if(currentElementLC.equals("modelname")) {
					mMatched &= compare(mComparison, mDeviceInfo.getProperty("modelName"), value);
				} else if(currentElementLC.equals("modelnumber")) {
					mMatched &= compare(mComparison, mDeviceInfo.getProperty("modelNumber"), value);
				} else if(currentElementLC.equals("modeldescription")) {
					mMatched &= compare(mComparison, mDeviceInfo.getProperty("modelDescription"), value);
				} else if(currentElementLC.equals("islocal")) {
					mMatched &= compare(mComparison, mDeviceInfo.getProperty("isLocalDevice"), value);
				} else if(currentElementLC.equals("isappledevice")) {
					mMatched &= compare(mComparison, mDeviceInfo.getProperty("isAppleDevice"), value);
				}
			} else if (mMatched && mWithinInfoTags) {
				// Info values are stored under the element name exactly as written, not
				// lowercased.
				mDeviceInfo.setProperty(mCurrentElement, value);
				if (currentElementLC.endsWith("iconname")) {
					InputStream is = null;
					try {
						is = mAssetManager.open(value.toLowerCase() + ".png");
						BufferedInputStream bis = new BufferedInputStream(is, 1024);
						mIcon = BitmapFactory.decodeStream(bis);
						bis.close();
						is.close();
					} catch (Throwable e) {
						Log.e(TAG, "Error opening icon file " + value.toLowerCase() + ".png.");
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								// Nothing more can be done here.
							}
						}
					}
					// A device whose icon can't be opened or decoded counts as unmatched, so
					// closing its info does not stop the parse.
					if (mIcon == null) {
						mMatched = false;
					}						
				}
			}
		}
	}
	
	private boolean compare(String comparison, String lhs, String rhs) {
		
		boolean result;
		
		// A missing record property or empty side gives false.
		if (lhs != null && rhs != null) {
			
			String rhsLower = rhs.toLowerCase();
			String lhsLower = lhs.toLowerCase();
			
			// The mode is compared without case. A null or unrecognised mode falls back to
			// equality ignoring case. For example, startsWith with "Living Room TV" and "living"
			// gives true.
			if (comparison != null) {
				comparison = comparison.toLowerCase();
			}
			
			if (comparison != null && comparison.equals("regex")) {
				// The pattern is lowercased too. An invalid pattern throws PatternSyntaxException
				// out of the element callbacks.
				result = lhsLower.matches(rhsLower);
			} else if (comparison != null && (comparison.equals("includes") || comparison.equals("contains"))) {
				result = lhsLower.contains(rhsLower);
			} else if (comparison != null && comparison.equals("startswith")) {
				result = lhsLower.startsWith(rhsLower);
			} else {
				result = lhsLower.equals(rhsLower);
			}
			
		} else {
			result = false;
		}
		
		return result;
		
	}
	/**
	 * Returns the bitmap decoded from the last icon loaded, or null if none loaded; mIcon is never
	 * reset between devices.
	 */
	public Bitmap getIcon() {
		return mIcon;
	}
}
