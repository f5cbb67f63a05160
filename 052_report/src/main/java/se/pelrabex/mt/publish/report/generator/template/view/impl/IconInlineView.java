/*
 * Represents an inline icon whose picture a PictureFactory makes on request from one of three
 * sources: a URL, a model type or a symbol variant. Each constructor sets one source and leaves
 * the other two null, and createPicture picks the source by which field is set. The view has no
 * children, so rendering is only an enter and an exit on the renderer.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IPictureInlineView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.generator.template.view.Picture;

public class IconInlineView implements IPictureInlineView {
	private final PictureFactory pf;
	private final ModelType modelType;
	private final SymbolVariant symbolVariant;
	private final URL iconURL;

	public IconInlineView(PictureFactory pf, ModelType type) {
		Objects.requireNonNull(type, "type can not be null");

		this.pf = pf;
		this.modelType = type;
		this.symbolVariant = null;
		this.iconURL = null;
	}

	public IconInlineView(PictureFactory pf, SymbolVariant variant) {
		Objects.requireNonNull(variant, "variant can not be null");

		this.pf = pf;
		this.modelType = null;
		this.symbolVariant = variant;
		this.iconURL = null;
	}

	public IconInlineView(PictureFactory pf, URL url) {
		this.pf = pf;
		this.modelType = null;
		this.symbolVariant = null;
		this.iconURL = url;
	}

	/**
	 * The URL is tested first, then the model type, and otherwise the symbol variant is used. Only
	 * model and symbol icons receive the mime type and size, and only symbol icons the language; a
	 * URL icon is made from the directory and the URL alone.
	 */
	@Override
	public Picture createPicture(Path dir, String mimeType, Length width, Length height, MTLanguage lang)
			throws IOException {
		if (iconURL != null) {
			return pf.createIcon(dir, iconURL);
		} else if (modelType != null) {
			return pf.createModelIcon(dir, this.modelType, mimeType, width, height);
		} else {
			return pf.createSymbolIcon(dir, this.symbolVariant, lang, mimeType, width, height);
		}
	}

	@Override
	public void render(IViewRenderer renderer) throws Exception {
		renderer.enter(this);
		renderer.exit(this);
	}
}
