/*
 * Pairs a consent source of any type with a three-state consent value that starts as ASK.
 */
package se.pelrabex.usagemonitor.backend;

public class ConsentInfo<T> {
  public static enum Consent {
    ASK,
    NO_CONSENT,
    HAS_CONSENT
  };

  public final T consentSource;
  public Consent consent;

  public ConsentInfo (T consentSource) {
    this.consentSource = consentSource;
    this.consent = Consent.ASK;
  }
}
