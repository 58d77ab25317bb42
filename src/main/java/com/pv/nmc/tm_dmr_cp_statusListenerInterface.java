package com.pv.nmc;

/**
 * tm_dmr_cp_statusListener interface
 */
public interface tm_dmr_cp_statusListenerInterface 
{
  // Callback for renderer events and state changes
  public void statusCallback(int nContext, int nRendererEvent, String strMetadata);

}
