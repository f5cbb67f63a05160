package se.pelrabex.mt.router.def.search;

import java.util.HashMap;

/**
 * Named search measurements (queue sizes, nodes expanded, path cost). A name that was never set
 * reads as 0.
 */
public class Metrics {
  private final java.util.Map<String, Double> values = new HashMap<String, Double>();

  public void set(String name, double value) {
    values.put(name, value);
  }

  public int getInt(String name) {
    Double value = values.get(name);
    return value != null ? value.intValue() : 0;
  }
}
