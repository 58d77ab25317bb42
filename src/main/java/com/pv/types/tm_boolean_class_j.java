package com.pv.types;

/**
 * tm_boolean_class_j
 *
 * Holder of a boolean that the control point fills in as an out-parameter
 */
public class tm_boolean_class_j
{
  public boolean Value;

  public tm_boolean_class_j(boolean value)
  {
    Value = value;
  }
}
