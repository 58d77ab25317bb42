/*
 * Holds a device's title and bookmark; equality compares titles only.
 */
package com.pv.twonkyremote;

public class DeviceNode {
	String m_title = null;
	String m_bookmark = null;

	DeviceNode() {
	}

	DeviceNode(String aTitle) {
		m_title = aTitle;
	}

	DeviceNode(String aTitle, String aBookmark) {
		m_title = aTitle;
		m_bookmark = aBookmark;
	}

	String getTitle() {
		return m_title;
	}

	String getBookmakr() {
		return m_bookmark;
	}

	/**
	 * This overloads rather than overrides equals(Object); a null m_title throws
	 * NullPointerException.
	 */
	boolean equals(DeviceNode aNode) {
		return (m_title.equals(aNode.getTitle()));
	}

}
