package com.pv.nmc;

import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

/**
 * Static bridge to the native device icon list of the device that a DMS or DMR context stands on.
 * 0 is success; any other value is a native error code.
 */
public class tm_device_icon_j 
{
  public static native int tm_get_device_icon_count_jni( int nContext, 
                                                         tm_int32_class_j nCount);

  public static native int tm_get_device_icon_info_jni( int nContext, 
                                                        int nIndex,
                                                        tm_int32_class_j nWidth,
                                                        tm_int32_class_j nHeight,
                                                        tm_string_class_j strMimeType,
                                                        tm_string_class_j strURI);
}
