package com.pv.nmc;

/**
 * tm_nmc_metadataListener interface
 */
public interface tm_nmc_metadataListenerInterface 
{

}
