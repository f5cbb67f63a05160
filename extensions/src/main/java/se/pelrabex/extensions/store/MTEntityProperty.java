package se.pelrabex.extensions.store;

public interface MTEntityProperty extends MTNamedObject {
    MTSymbol getSymbol();
}
