/*
 * Holds the canvas and model DTOs plus a logo string; TemplateEngine converts it through its
 * getters, so templates see the keys canvas, model and logo.
 */
package se.pelrabex.reportgenerator.api.data.payloads;

import se.pelrabex.mt.backend.dto.MtbCanvasDto;
import se.pelrabex.mt.backend.dto.MtbModelDto;

public class DefaultPayload {
    private final MtbCanvasDto canvas;
    private final MtbModelDto model;
    private final String logo;

    public DefaultPayload(MtbCanvasDto canvas, MtbModelDto model, String logo) {
        this.canvas = canvas;
        this.model = model;
        this.logo = logo;
    }

    public MtbCanvasDto getCanvas() {
        return canvas;
    }

    public MtbModelDto getModel() {
        return model;
    }

    public String getLogo() {
        return logo;
    }
}
