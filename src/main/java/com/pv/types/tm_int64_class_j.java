package com.pv.types;

/**
 * tm_int64_class_j
 *
 * Holder of a long that the control point fills in as an out-parameter
 */
public class tm_int64_class_j
{
  public long Value;

  public tm_int64_class_j(long value)
  {
    Value = value;
  }
}
