package com.pv.nmc;

/**
 * tm_nmc_stateListener interface
 */
public interface tm_nmc_stateListenerInterface 
{
  // Callback for a change of the library state
  public void stateCallback(String strState, String strValue);

}
