/*
 * A leaf preference holding a readable, replaceable value and its runtime type.
 */
package se.pelrabex.config;

public interface PreferenceValue<T> extends Preference<T>{

    T getValue();

    void set(T value);

    Class getPreferenceType();
}
