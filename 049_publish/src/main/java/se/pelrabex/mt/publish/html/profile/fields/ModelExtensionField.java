/*
 * Binds ExtensionField to a ModelFieldProvider under the "model-field-" type ID prefix, so the
 * type ID is that prefix plus the provider ID.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.util.Collection;
import java.util.Map;

import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.store.MTLanguage;

public class ModelExtensionField extends ExtensionField<ModelFieldProvider> {

    public ModelExtensionField(final ModelFieldProvider provider,
                               final Collection<MTLanguage> langs,
                               final MTLanguage currentLang) {
        // New fields start with an empty settings map.
        super("model-field-", provider, langs, currentLang);
    }

    @Override
    protected HTMLField extensionFieldCopyImpl(ModelFieldProvider provider,
            Map<String, String> settings, Collection<MTLanguage> langs,
            MTLanguage currentLang) {
        // Copies use the private constructor, which also copies the current settings entries into
        // the new field.
        return new ModelExtensionField(provider, settings, langs, currentLang);
    }

    private ModelExtensionField(final ModelFieldProvider provider,
            final Map<String, String> settings, final Collection<MTLanguage> langs,
            final MTLanguage currentLang) {
        super("model-field-", provider, settings, langs, currentLang);
    }
}
