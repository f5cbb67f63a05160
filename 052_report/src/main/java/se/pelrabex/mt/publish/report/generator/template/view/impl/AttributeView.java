/*
 * Turns one attribute value into report views held in this block. The constructor picks a form:
 * rich-text data becomes one HTML view, a string rendering from the helper becomes one text view,
 * a non-string rendering is split at each "<br/>" into one nested block per piece, and a null
 * rendering falls back to the raw data for the language. The no-argument constructor leaves the
 * block empty, so a caller can fill it through one of the three setters instead.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.generator.template.view.IView;

public class AttributeView extends BlockView {
    public AttributeView(MTAttribute attr, String objectUUID, MTLanguage lang,
            AttributeHelper helper) {
        // Rich text skips the helper and its data is passed on as HTML unchanged.
        if ("se.pelrabex.rich.text".equals(attr.getType().getDataType())) {
            addContent(new HTMLTextView(attr.getData(lang)));
        } else {
            AttributeHelper.AttributeRendering rendering
                    = helper.getStringPresentation(attr, objectUUID, lang);
            if (rendering != null && rendering.isString()) {
                addContent(new TextView(rendering.getRendering()));
            } else if (rendering != null && !rendering.isString()) {
                // Example: the rendering "A<br/>B" yields an outer block holding two blocks, one
                // per piece, each wrapping a single text view.
                BlockView blockView = Stream.of(
                        rendering.getRendering().split("<br/>"))
                        .map(str -> new BlockView(new IView[]{new TextView(str)}))
                        .reduce(new BlockView(),
                                (bv, tv) -> {
                                    bv.addContent(tv);
                                    return bv;
                                },
                                (a, b) -> a);

                addContent(blockView);
            } else {
                addContent(new TextView(attr.getData(lang)));
            }
        }
    }

    public AttributeView() {
    }

    public void setPresentableValueForOthers(String val) {
        addContent(new TextView(val));
    }

    public void setPresentableValueForRichText(String val) {
        addContent(new HTMLTextView(val));
    }

    public void setPresentableValueForRelationFields(String val) {
        BlockView blockView = Stream.of(val.split("<br/>"))
                .map(str -> new BlockView(new IView[]{new TextView(str)}))
                .reduce(new BlockView(),
                        (bv, tv) -> {
                            bv.addContent(tv);
                            return bv;
                        },
                        (a, b) -> a);

        addContent(blockView);
    }
}
