package se.pelrabex.mt.backend.dto.documents;

import java.util.List;
import java.util.UUID;

/**
 * A request for the documents with the given keys, in a language of the repository (its default
 * language when none is given).
 */
public class MtbResolveDocumentDto {

    private UUID language;
    private List<String> documentKeys;

    public UUID getLanguage() {
        return language;
    }

    public void setLanguage(UUID language) {
        this.language = language;
    }

    public List<String> getDocumentKeys() {
        return documentKeys;
    }

    public void setDocumentKeys(List<String> documentKeys) {
        this.documentKeys = documentKeys;
    }
}
