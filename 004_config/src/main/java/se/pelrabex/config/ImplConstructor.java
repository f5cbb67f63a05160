/*
 * Two callbacks, each taking a Preference and returning nothing.
 */
package se.pelrabex.config;

public interface ImplConstructor {

    void createImpl(Preference pref);

    void fillImpl(Preference target);
}
