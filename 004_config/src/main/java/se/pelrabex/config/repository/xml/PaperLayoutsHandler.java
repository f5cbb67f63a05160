/*
 * Builds a list of paper layouts from a container section. A fresh PaperLayout starts at each
 * paperlayout start tag and is filled from its child elements as they close. The child element
 * decides what gets created: an id element creates a predefined paper size, a width element a
 * custom one, and a top element the margin. Their siblings (orientation, height, and the other
 * three margins) therefore write into whatever object the latest id, width or top element created.
 * createImpl hands the whole list to the repository configuration and then calls fillImpl.
 */
package se.pelrabex.config.repository.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.CustomPaperSize;
import se.pelrabex.config.repository.IPaperLayout;
import se.pelrabex.config.repository.IPaperSize;
import se.pelrabex.config.repository.Margin;
import se.pelrabex.config.repository.PaperLayout;
import se.pelrabex.config.repository.PredefinedPaperSize;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.ContainerContentHandler;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class PaperLayoutsHandler extends ContainerContentHandler {

    /**
     * Holds every layout in document order; each is added as soon as its start tag is seen, before
     * its children are read.
     */
    private List<IPaperLayout> paperLayouts = new ArrayList<IPaperLayout>();

    /**
     * The layout whose children are being read; it is replaced at each paperlayout start tag.
     */
    private PaperLayout currentPaperLayout;

    private IPaperSize currentPaperSize;

    private Margin currentMargin;

    public PaperLayoutsHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.PAPERLAYOUTS);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (qName.equals(RepositorySetting.PAPERLAYOUT.getCode())) {
            currentPaperLayout = new PaperLayout();
            // Cleared so one layout's size and margin never carry over to the next; a later id,
            // width or top element in the new layout creates them again.
            currentPaperSize = null;
            currentMargin = null;

            paperLayouts.add(currentPaperLayout);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Every branch writes to currentPaperLayout, so these elements are expected only inside a
        // paperlayout element.
        if (qName.equals(RepositorySetting.UNIT.getCode())) {
            String unit = getValue();
            currentPaperLayout.setUnit(unit);
        } else if (qName.equals(RepositorySetting.NAME.getCode())) {
            String name = getValue();
            currentPaperLayout.setName(name);
        } else if (qName.equals(RepositorySetting.DEFAULT.getCode())) {
            boolean isDefault = Boolean.parseBoolean(getValue());
            currentPaperLayout.setDefault(isDefault);
        } else if (qName.equals(RepositorySetting.ID.getCode())) {
            // The id element both creates the predefined size and attaches it to the layout, and
            // the id is then set on it.
            currentPaperSize = new PredefinedPaperSize();
            currentPaperLayout.setPaperSize(currentPaperSize);

            String id = getValue();
            ((PredefinedPaperSize) currentPaperSize).setId(id);
        } else if (qName.equals(RepositorySetting.ORIENTATION.getCode())) {
            // Orientation is written to the size created by the most recent id element of this
            // layout.
            String orientation = getValue();
            ((PredefinedPaperSize) currentPaperSize).setOrientation(orientation);
        } else if (qName.equals(RepositorySetting.WIDTH.getCode())) {
            // A width element gives the layout a new custom size; a later height element writes to
            // this same object.
            currentPaperSize = new CustomPaperSize();
            currentPaperLayout.setPaperSize(currentPaperSize);

            float w = Float.parseFloat(getValue());
            ((CustomPaperSize) currentPaperSize).setWidth(w);
        } else if (qName.equals(RepositorySetting.HEIGHT.getCode())) {
            // Height goes to the custom size created by the preceding width element.
            float h = Float.parseFloat(getValue());
            ((CustomPaperSize) currentPaperSize).setHeight(h);
        } else if (qName.equals(RepositorySetting.TOP.getCode())) {
            // The margin is created by the top element, so bottom, left and right are written into
            // the margin that top created.
            currentMargin = new Margin();
            currentPaperLayout.setMargin(currentMargin);

            float top = Float.parseFloat(getValue());
            currentMargin.setTop(top);
        } else if (qName.equals(RepositorySetting.BOTTOM.getCode())) {
            float bottom = Float.parseFloat(getValue());
            currentMargin.setBottom(bottom);
        } else if (qName.equals(RepositorySetting.LEFT.getCode())) {
            float left = Float.parseFloat(getValue());
            currentMargin.setLeft(left);
        } else if (qName.equals(RepositorySetting.RIGHT.getCode())) {
            float right = Float.parseFloat(getValue());
            currentMargin.setRight(right);
        }
    }

    @Override
    public StackContentHandler newInstance() {
        return new PaperLayoutsHandler(stackHelper);
    }

    @Override
    public void createImpl(Preference parent) {
        RepositoryConfigurationImpl profile = (RepositoryConfigurationImpl) parent;
        // The list built during parsing is passed as it is, holding all layouts in parse order.
        profile.setPaperLayouts(paperLayouts);
        // fillImpl is the inherited implementation and runs after the layouts are set.
        fillImpl(parent);
    }
}
