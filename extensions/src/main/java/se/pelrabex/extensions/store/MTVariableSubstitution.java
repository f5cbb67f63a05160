package se.pelrabex.extensions.store;

public interface MTVariableSubstitution {
    String substituteVariables(MTDocumentHeader documentHeader);
}
