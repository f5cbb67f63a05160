/*
 * An extension field whose content comes from a VertexFieldProvider. Both constructors pass the
 * "vertex-field-" prefix, the provider and the languages up to ExtensionField. The public
 * constructor starts from the provider alone. The private one also takes a settings map and is
 * reached only through extensionFieldCopyImpl.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.util.Collection;
import java.util.Map;

import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTLanguage;

public class VertexExtensionField
  extends ExtensionField<VertexFieldProvider>
{

  public VertexExtensionField(VertexFieldProvider provider, Collection<MTLanguage> langs, MTLanguage currentLang)
  {
    super("vertex-field-", provider, langs, currentLang);
  }

  @Override
  protected HTMLField extensionFieldCopyImpl(VertexFieldProvider provider,
                                             Map<String, String> settings,
                                             Collection<MTLanguage> langs,
                                             MTLanguage currentLang)
  {
    // Builds the copy through the private constructor so the given settings map goes along with
    // the provider and languages.
    return new VertexExtensionField(provider, settings, langs, currentLang);
  }

  private VertexExtensionField(VertexFieldProvider provider,
                               Map<String, String> settings,
                               Collection<MTLanguage> langs,
                               MTLanguage currentLang)
  {
    super("vertex-field-", provider, settings, langs, currentLang);
  }
}
