package com.pv.types;

/**
 * tm_string_class_j
 *
 * Holder of a String that the control point fills in as an out-parameter
 */
public class tm_string_class_j
{
  public String Value;

  public tm_string_class_j(String value)
  {
    Value = value;
  }
}
