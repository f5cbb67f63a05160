/*
 * Links documents to their responsible symbols from the ExternalLinks section without producing
 * new entities. For each ExternalLink it remembers the first UUID read. It then resolves that
 * document, and the symbol named by the Responsible value, through the lookup and sets the symbol
 * on the document.
 */
package se.pelrabex.mt.exp.converter;

import java.util.Map;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

public class SecondPassDocumentConverter extends AbstractConverter<MTDocument> {
  private String documentUUID;

  public SecondPassDocumentConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages, ConverterLookup lookup) {
    super(store, bmtFile, "ExternalLinks", languages, lookup);
  }

  @Override
  String getKey(MTDocument entity) {
    return entity.getUUID();
  }

  @Override
  public void peek(String name, Map<String, String> attributes) {
    if ("ExternalLink".equals(name)) {
      // The UUID is reset for each link so the first UUID inside it is taken as the document's;
      // later UUID elements in the same link are ignored.
      documentUUID = null;
    }
  }

  @Override
  public void read(String name, Map<String, String> attributes, String value) {
    if ("UUID".equals(name) && documentUUID == null) {
      documentUUID = value;
    }
    else if ("Responsible".equals(name) && documentUUID != null) {
      MTDocument doc = getLookup().getReference(MTDocument.class, documentUUID);
      MTCompleteSymbol symbol = getLookup().getReference(MTCompleteSymbol.class, value);
      // If either reference is missing from the lookup, the link is skipped silently, so documents
      // and symbols must already be registered there when this runs.
      if (doc != null && symbol != null) {
        doc.setResponsible(symbol);
      }
    }
  }

}
