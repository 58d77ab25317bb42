/*
 * Holds the NMC ioctl command names as string constants, so callers share one exact spelling of
 * each command text.
 */
package com.pv.nmc;

/**
 * tm_nmc_ioctl - constants for tm_nmc_ioctl command names
 */
public class tm_nmc_ioctl 
{
  /**
   * IOCtrl property strings 
   */
  public static final String START                       = "StartNMC";
  public static final String STOP                        = "StopNMC";
  public static final String GET_CLIENTS                 = "GetNMCClients";
  public static final String GET_RUNSTATE                = "GetNMCRunState";
  public static final String GET_REQUEST_TIMEOUT         = "GetNMCRequestTimeout";
  public static final String GET_STATE                   = "GetNMCState";
  public static final String GET_VERSION                 = "GetNMCVersion";
  public static final String RESCAN                      = "NMCRescan";

  public static final String SET_DATA_DIR                = "SetNMCDataDirectory";
  public static final String SET_USER_AGENT              = "SetNMCUserAgent";
  /**
   * The three mode commands share the text "SetNMCMode" and differ only in the word after the
   * space, so the chosen mode is part of the command string itself.
   */
  public static final String SET_MODE_STATIONARY         = "SetNMCMode Stationary";
  public static final String SET_MODE_MOBILE             = "SetNMCMode Mobile";
  public static final String SET_MODE_STANDALONE         = "SetNMCMode Standalone";
  public static final String SET_REQUEST_TIMEOUT         = "SetNMCRequestTimeout";
  public static final String GET_STATIONARY_URL          = "GetNMCStationaryURL";
  public static final String GET_STATIONARY_EXISTS       = "GetNMCStationaryExists";

  /**
   * From here down the values drop the "NMC" found in the commands above, so a search for that
   * text misses these six.
   */
  public static final String GET_STATIONARY_POLL_INTERVAL= "GetStationaryPollInterval";
  public static final String SET_STATIONARY_POLL_INTERVAL= "SetStationaryPollInterval";

  public static final String GET_STATIONARY_PLATFORM     = "GetStationaryPlatform";
  public static final String SET_STATIONARY_PLATFORM     = "SetStationaryPlatform";

  public static final String GET_INI_PROPERTY            = "GetIniProperty";
  public static final String SET_INI_PROPERTY            = "SetIniProperty";

}
