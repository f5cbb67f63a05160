package se.pelrabex.extensions.publish;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Field content that is a text in each language.
 */
public abstract class TextFieldContent implements FieldContent {

    @Override
    public String getContentID() {
        return "text";
    }

    public abstract String getContent(MTLanguage language);
}
