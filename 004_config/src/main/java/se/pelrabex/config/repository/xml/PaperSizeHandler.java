/*
 * Each paper-size child handler gathers text from its own sub-elements as their end tags arrive.
 * In createImpl, the child builds the matching size object and hands it to
 * PaperLayout.setPaperSize. The outer createImpl builds nothing itself and passes the parent it
 * was given straight to fillImpl. The children cast their parent to PaperLayout, so whatever
 * reaches them must be one, or a ClassCastException follows.
 */
package se.pelrabex.config.repository.xml;

import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.CustomPaperSize;
import se.pelrabex.config.repository.PaperLayout;
import se.pelrabex.config.repository.PredefinedPaperSize;
import se.pelrabex.config.xml.ContainerContentHandler;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

/**
 * Container handler for a paper size, delegating to a predefined or a custom
 * paper size handler.
 */
public class PaperSizeHandler extends ContainerContentHandler {

    public PaperSizeHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.PAPERSIZE);
        // The two children are keyed by PREDEFINED_PAPERSIZE and CUSTOM_PAPERSIZE, the settings
        // they pass to their own super constructors.
        addHandler(new PredefinedPaperSizeHandler(stackHelper));
        addHandler(new CustomPaperSizeHandler(stackHelper));
    }

    /** {@inheritDoc} */
    @Override
    public void createImpl(Preference parent) {
        fillImpl(parent);
    }

    /** {@inheritDoc} */
    @Override
    public StackContentHandler newInstance() {
        return new PaperSizeHandler(stackHelper);
    }

    /**
     * Reads a predefined paper size given by name and orientation.
     */
    private class PredefinedPaperSizeHandler extends StackContentHandler {

        /**
         * Both stay null until the matching NAME or ORIENTATION end tag is seen; if either element
         * is missing, PredefinedPaperSize receives null for it.
         */
        private String name;
        private String orientation;

        public PredefinedPaperSizeHandler(StackContentHandlerHelper stackHelper) {
            super(stackHelper, RepositorySetting.PREDEFINED_PAPERSIZE);
        }

        /** {@inheritDoc} */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // The base class handles the end tag first, and getValue is read only after that, for
            // the element that just closed; end tags other than NAME and ORIENTATION change
            // nothing here.
            super.endElement(uri, localName, qName);

            if (qName.equals(RepositorySetting.NAME.getCode())) {
                name = getValue();
            } else if (qName.equals(RepositorySetting.ORIENTATION.getCode())) {
                orientation = getValue();
            }
        }

        /** {@inheritDoc} */
        @Override
        public StackContentHandler newInstance() {
            return new PredefinedPaperSizeHandler(stackHelper);
        }

        /** {@inheritDoc} */
        @Override
        public void fillImpl(Preference parent) {
        }

        /** {@inheritDoc} */
        @Override
        public void createImpl(Preference parent) {
            PaperLayout paperLayout = (PaperLayout) parent;
            paperLayout.setPaperSize(new PredefinedPaperSize(name, orientation));
        }
    };

    /**
     * Reads a custom paper size given by width and height.
     */
    private class CustomPaperSizeHandler extends StackContentHandler {

        /**
         * Both default to 0.0f when no WIDTH or HEIGHT element has been read.
         */
        private float w;
        private float h;

        public CustomPaperSizeHandler(StackContentHandlerHelper stackHelper) {
            super(stackHelper, RepositorySetting.CUSTOM_PAPERSIZE);
        }

        /** {@inheritDoc} */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            if (qName.equals(RepositorySetting.WIDTH.getCode())) {
                // Float.parseFloat takes the element text, so "210.5" gives 210.5f; text that is
                // not a number makes it throw NumberFormatException, which endElement does not
                // catch.
                w = Float.parseFloat(getValue());
            } else if (qName.equals(RepositorySetting.HEIGHT.getCode())) {
                h = Float.parseFloat(getValue());
            }
        }

        /** {@inheritDoc} */
        @Override
        public StackContentHandler newInstance() {
            return new CustomPaperSizeHandler(stackHelper);
        }

        /** {@inheritDoc} */
        @Override
        public void fillImpl(Preference preference) {
        }

        /** {@inheritDoc} */
        @Override
        public void createImpl(Preference parent) {
            // The size is built from whatever w and h hold at this point, so both end tags must
            // have been handled before this runs.
            PaperLayout paperLayout = (PaperLayout) parent;
            paperLayout.setPaperSize(new CustomPaperSize(w, h));
        }
    };

}
