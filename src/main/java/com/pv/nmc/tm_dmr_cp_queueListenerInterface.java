package com.pv.nmc;

/**
 * tm_dmr_cp_queueListener interface
 */
public interface tm_dmr_cp_queueListenerInterface 
{
  // Callback for queue changes and the play state of the queue
  public void queueCallback(int nContext, int nPlayState, int nPlayIndex, int nRemaining);

}
