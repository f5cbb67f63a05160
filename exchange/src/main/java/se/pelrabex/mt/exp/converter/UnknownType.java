package se.pelrabex.mt.exp.converter;

/**
 * Placeholder for a model, edge or symbol type that no installed extension defines, used while
 * an old export file is converted. It is the XML layer's unknown type under the converter's name.
 */
public class UnknownType extends se.pelrabex.mt.xml.UnknownType {

    public UnknownType(String id) {
        super(id);
    }
}
