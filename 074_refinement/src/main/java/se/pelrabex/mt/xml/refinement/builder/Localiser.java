package se.pelrabex.mt.xml.refinement.builder;

import java.util.Locale;

/**
 * Callback to create internationalised strings.
 */
public interface Localiser
{
  /**
   * Lookup the given id in the current locale.
   * @param locale the current locale
   * @param id the id to lookup
   * @return the internationalised string to be shown in GUI, never {@code null}
   */
  public String localize(Locale locale, String id);
}
