/*
 * Groups font-editing settings: label font details plus on/off switches for descriptions and
 * documents.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FontEditingType {

    private LabelFontType labelfont;
    private OnOffType descriptions;
    private OnOffType documents;

    /**
     * Renames the labelfont property to labels for both reading and writing, since Jackson joins
     * this getter with setLabelfont; input named labelfont does not bind to it.
     */
    @JsonProperty("labels")
    public LabelFontType getLabelfont() {
        return labelfont;
    }

    public void setLabelfont(LabelFontType labelfont) {
        this.labelfont = labelfont;
    }

    public OnOffType getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(OnOffType descriptions) {
        this.descriptions = descriptions;
    }

    public OnOffType getDocuments() {
        return documents;
    }

    public void setDocuments(OnOffType documents) {
        this.documents = documents;
    }
}
