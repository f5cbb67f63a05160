/*
 * The two context kinds, MODEL and SYMBOL, that request override lists name.
 */
package se.pelrabex.mt.backend.dto.query;

public enum MtbQueryContextType {
  MODEL,
  SYMBOL;
}
