/*
 * Holds two display strings and an integer id for one row of a two-line list; each can be read and
 * replaced through getters and setters.
 */
package com.pv.twonkyremote;

public class DualLineItem {
    private String mLine1;
    private String mLine2;
    /**
     * Kept alongside the text; DualLineAdapter does not display it.
     */
    private int    mId;

    public DualLineItem(String line1, String line2, int id) {
            mLine1 = line1;
            mLine2 = line2;
            mId = id;
    }

    public String getLine1() {
            return mLine1;
    }
    public String getLine2() {
            return mLine2;
    }
    public int getId() {
        return mId;
    }

    public void setLine1(String line1) {
    	this.mLine1 = line1;
    }
    public void setLine2(String line2) {
    	this.mLine2 = line2;
    }
    public void setId(int id) {
    	this.mId = id;
    }
}
