package com.pv.nmc;

/**
 * tm_dms_cp_statusListener interface
 */
public interface tm_dms_cp_statusListenerInterface 
{
  // Callback for server events: detected, lost, updated
  public void statusCallback(int nContext, int nEventType, String strBookmark);

}
