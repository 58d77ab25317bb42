package com.pv.nmc;

/**
 * tm_nmc_downloadListener interface
 */
public interface tm_nmc_downloadListenerInterface 
{
  // Callback for download data; returns false to stop the download
  public boolean downloadCallback(byte[] streamData);

}
