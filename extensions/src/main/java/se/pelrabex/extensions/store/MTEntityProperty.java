package se.pelrabex.extensions.store;

/**
 * A property of an information entity, kept as a symbol.
 */
public interface MTEntityProperty {

    Long getID();

    String getUUID();

    String getTitle();

    String getTitle(MTLanguageHeader language);

    MTSymbol getSymbol();
}
