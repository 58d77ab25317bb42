package com.pv.types;

/**
 * tm_int32_class_j
 *
 * Holder of a int that the control point fills in as an out-parameter
 */
public class tm_int32_class_j
{
  public int Value;

  public tm_int32_class_j(int value)
  {
    Value = value;
  }
}
