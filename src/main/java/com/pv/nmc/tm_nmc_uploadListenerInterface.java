package com.pv.nmc;

/**
 * tm_nmc_uploadListener interface
 */
public interface tm_nmc_uploadListenerInterface 
{
  // Callback for upload data
  public int uploadCallback(byte[] streamData);

}
