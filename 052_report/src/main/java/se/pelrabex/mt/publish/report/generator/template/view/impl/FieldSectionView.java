/*
 * Builds a section for one report field: an optional heading first, then the given views in order.
 * The heading appears only when the field asks to show one. The icon form also lets the field
 * choose the caller's automatic heading over its configured heading text.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.net.URL;

import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;

public class FieldSectionView extends SectionView {
    public FieldSectionView(String id, ReportField field, IView... content) {
        super(id);

        if (field.isShowHeading()) {
            addContent(new HeadingView(field.getHeading()));
        }

        for (IView view : content) {
            addContent(view);
        }
    }

    public FieldSectionView(String id, ReportField field, URL icon,
            String automaticHeading, PictureFactory pf, IView... content) {
        super(id);

        if (field.isShowHeading()) {
            if (field.isAutomaticHeading()) {
                addContent(new HeadingView(automaticHeading, icon, pf));
            } else {
                addContent(new HeadingView(field.getHeading(), icon, pf));
            }
        }

        for (IView view : content) {
            addContent(view);
        }
    }
}
