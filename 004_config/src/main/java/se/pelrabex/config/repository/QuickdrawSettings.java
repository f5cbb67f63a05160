/*
 * Holds the quick-draw configuration: an enabled flag, the Insets gap between a source symbol and
 * a newly drawn one, default button attachments, and override attachments for each model type. It
 * is built from a DOM element, either passed in or read by loadDefault from the bundled
 * repository_defaults.xml resource. createXML writes it back in the same element structure, so its
 * output can be parsed again by the constructor. Each attachment groups buttons for the four sides
 * of one source symbol type, and each button names an edge type, an output type and a reverse
 * flag. The private helpers match direct child elements by exact node name.
 */
package se.pelrabex.config.repository;

import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.config.repository.xml.RepositorySetting;

public class QuickdrawSettings {

    /**
     * The constructor overwrites this from the enabled attribute; afterwards only setEnabled
     * changes it.
     */
    private boolean enabled = true;
    /**
     * A successful constructor overwrites all four sides of this same object in place.
     * getDistanceToNewSymbol hands out this object itself.
     */
    private Insets distance = new Insets(10, 10, 10, 10);
    /**
     * Not final because setDefault replaces it with a copy. getDefault returns it directly, so
     * callers can edit it in place.
     */
    private List<QuickdrawAttachment> defaultButtons = new ArrayList<>();
    /**
     * Keyed by the model-type attribute. getOverrideByModelType stores an empty list for any key
     * it is asked about, so keys may exist that have no buttons.
     */
    private final Map<String, List<QuickdrawAttachment>> overrideButtonsByModelType
            = new HashMap<>();

    private static final String XMLNS = "http://www.2c8.com/ns/config";

    /**
     * A null element is rejected here. The distance-to-new-symbol child and its top, left, bottom
     * and right children must exist with integer text, otherwise a NullPointerException or
     * NumberFormatException is thrown. The default child must exist or getChildren throws
     * IllegalArgumentException, while override children are optional.
     */
    public QuickdrawSettings(Element element) {
        if (element == null) {
            throw new IllegalArgumentException("element can not be null");
        }
        // parseBoolean ignores case, so "TRUE" gives true, while a missing attribute reads as an
        // empty string and gives false.
        this.enabled = Boolean.parseBoolean(element.getAttribute("enabled"));

        Element distanceElem = getFirstChild(element, "distance-to-new-symbol");
        // The text is trimmed before parsing, so content such as " 12 " becomes 12, and the value
        // is written into the existing Insets.
        this.distance.top = Integer.parseInt(getTextContent(getFirstChild(distanceElem, "top")));
        this.distance.left = Integer.parseInt(getTextContent(getFirstChild(distanceElem, "left")));
        this.distance.bottom = Integer.parseInt(getTextContent(getFirstChild(distanceElem, "bottom")));
        this.distance.right = Integer.parseInt(getTextContent(getFirstChild(distanceElem, "right")));

        Element defElem = getFirstChild(element, "default");
        // Attachments keep document order. An empty default element gives an empty list.
        for (Element attachmentElem : getChildren(defElem, "attachment")) {
            defaultButtons.add(new QuickdrawAttachment(attachmentElem));
        }

        // A later override element with the same model-type replaces the earlier list, because put
        // overwrites. A missing attribute gives the empty string as key.
        for (Element overrideElement : getChildren(element, "override")) {
            String modelType = overrideElement.getAttribute("model-type");
            List<QuickdrawAttachment> overrideButtons = new ArrayList<>();
            for (Element attachmentElem : getChildren(overrideElement, "attachment")) {
                overrideButtons.add(new QuickdrawAttachment(attachmentElem));
            }
            overrideButtonsByModelType.put(modelType, overrideButtons);
        }
    }

    /**
     * Создает настройки быстрого рисования на основе настроек по умолчанию
     * @return настройки быстрого рисования
     */
    public static QuickdrawSettings loadDefault() {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The resource path is absolute on the classpath, and the parser is built with the
            // factory defaults.
            Document doc = builder.parse(QuickdrawSettings
                    .class
                    .getResourceAsStream("/repository_defaults.xml"));
            // Only the first quickdraw child of the root is used. If there is none, null reaches
            // the constructor, which throws IllegalArgumentException.
            Element quickdrawElem = getFirstChild(doc.getDocumentElement(), "quickdraw");
            return new QuickdrawSettings(quickdrawElem);
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            // Checked parse and I/O failures are rethrown unchecked, so callers need no throws
            // clause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Если да, значит быстрое рисывание включено (но может не работать если ни
     * одна кнопка не определена, то есть выключена)
     * @return включено ли быстрое рисование
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Кнопки, по умолчанию появляющиеся при быстром рисовании символов
     * @return кнопки
     */
    public Collection<QuickdrawAttachment> getDefault() {
        // Returns the live list, not a copy, so adding to it changes what createXML and toString
        // output.
        return defaultButtons;
    }

    /**
     * Sets the default buttons displayed regardless of model type.
     *
     * @param buttons default buttons
     */
    public void setDefault(Collection<QuickdrawAttachment> buttons) {
        // Copies the collection, so later changes to the caller's collection are not seen. A null
        // argument throws NullPointerException.
        this.defaultButtons = new ArrayList<>(buttons);
    }

    /**
     * Returns the buttons that override the default buttons.<br> If some model
     * type does not have such buttons explicitly defined an empty list is
     * returned.
     *
     * @param modelType symbol source model type
     * @return buttons that override the default buttons
     */
    public Collection<QuickdrawAttachment> getOverrideByModelType(
            String modelType) {
        // Lookup with a side effect: an unknown model type gets a new empty list stored under it.
        // The same live list is returned, so getOverrideByModelType("x").add(a) leaves key x
        // mapped to [a].
        List<QuickdrawAttachment> result = overrideButtonsByModelType.get(modelType);
        if (result == null) {
            result = new ArrayList<>();
            overrideButtonsByModelType.put(modelType, result);
        }
        return result;
    }

    public boolean isOverridenModelTypeEmpty(String modelType) {
        // Going through getOverrideByModelType means checking an unknown model type also stores an
        // empty list for it.
        Collection<QuickdrawAttachment> result = getOverrideByModelType(modelType);

        //все fd-кнопки для данного типа моделей отключены (пусты)
        if (result.isEmpty()) {
            return true;
        }
        // Returns false at the first attachment that has any button. A list holding only empty
        // attachments counts as empty.
        for (QuickdrawAttachment qbs : result) {
            if (!qbs.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void setOverrideByModelType(String modelType,
            Collection<QuickdrawAttachment> buttons) {
        // Stores a copy that replaces any earlier list for the model type. A null collection
        // throws NullPointerException.
        overrideButtonsByModelType.put(modelType, new ArrayList<>(buttons));
    }

    /**
     * Отступ между фигурой с которой наччинается рисование быстрого связа и
     * фигурой, строящейся быстро.
     *
     * @return Insets расстояние между фигурами отдельно по каждому направлению
     * (верх, лево, низ, право)
     */
    public Insets getDistanceToNewSymbol() {
        // Returns the stored Insets itself, so changing its fields changes these settings.
        return distance;
    }

    public void setDistanceToNewSymbols(Insets distance) {
        // Keeps the reference as given. A null value makes the next createXML throw
        // NullPointerException when it reads the sides.
        this.distance = distance;
    }

    /**
     * Возвращает список типов моделей, для которых переопределены кнопки
     * быстрого рисования.
     *
     * @return типы моделей с непустыми переопределёнными кнопками
     */
    public Set<String> getOverriddenModelTypes() {
        // A model type qualifies once any one of its attachments has a button. Types holding only
        // empty lists, such as those created by lookups, are left out. HashSet iteration order is
        // unspecified.
        Set<String> overridenModelTypes = new HashSet<>();
        for (String modelType : overrideButtonsByModelType.keySet()) {
            for (QuickdrawAttachment attachment
                    : overrideButtonsByModelType.get(modelType)) {
                if (!attachment.isEmpty()) {
                    overridenModelTypes.add(modelType);
                    break;
                }
            }
        }
        return overridenModelTypes;
    }

    public Element createXML(Document document) {
        // Every element is created in the XMLNS namespace, and the root takes its name from the
        // code of RepositorySetting.QUICKDRAW.
        Element quickdrawElement = document.createElementNS(XMLNS,
                RepositorySetting.QUICKDRAW.getCode());

        // Written as "true" or "false", which the constructor's parseBoolean reads back.
        quickdrawElement.setAttribute("enabled",
                Boolean.toString(this.isEnabled()));

        Element distElem;
        Element distTopElem, distLeftElem, distBottomElem, distRightElem;

        Insets insets = this.getDistanceToNewSymbol();
        distElem = document.createElementNS(XMLNS, "distance-to-new-symbol");
        distTopElem = document.createElementNS(XMLNS, "top");
        distLeftElem = document.createElementNS(XMLNS, "left");
        distBottomElem = document.createElementNS(XMLNS, "bottom");
        distRightElem = document.createElementNS(XMLNS, "right");

        distTopElem.setTextContent(Integer.toString(insets.top));
        distLeftElem.setTextContent(Integer.toString(insets.left));
        distBottomElem.setTextContent(Integer.toString(insets.bottom));
        distRightElem.setTextContent(Integer.toString(insets.right));

        // Sides are appended as top, left, bottom, right. The constructor looks each one up by
        // name, so this order only shapes the output text.
        distElem.appendChild(distTopElem);
        distElem.appendChild(distLeftElem);
        distElem.appendChild(distBottomElem);
        distElem.appendChild(distRightElem);

        quickdrawElement.appendChild(distElem);

        // The default element is written even with no attachments, which keeps the output readable
        // by the constructor, where a missing default throws.
        Element defElem = document.createElementNS(XMLNS, "default");
        for (QuickdrawAttachment attachment : getDefault()) {
            // Attachments with no buttons on any side are dropped, so they do not survive a write
            // and read round trip.
            if (!attachment.isEmpty()) {
                Element buttonsElem = document.createElementNS(XMLNS, "attachment");
                // Each side is written only when it has buttons. A missing side reads back as an
                // empty list in createButtons.
                buttonsElem.setAttribute("source-type", attachment.getSourceType());
                createQuickdrawButtonsXML("top", attachment.getTop(), buttonsElem, document);
                createQuickdrawButtonsXML("left", attachment.getLeft(), buttonsElem, document);
                createQuickdrawButtonsXML("bottom", attachment.getBottom(), buttonsElem, document);
                createQuickdrawButtonsXML("right", attachment.getRight(), buttonsElem, document);
                defElem.appendChild(buttonsElem);
            }
        }
        quickdrawElement.appendChild(defElem);

        // Only model types with a non-empty attachment get an override element, emitted in HashSet
        // order.
        for (String overridenModelType : getOverriddenModelTypes()) {
            Element overrideElem = document.createElementNS(XMLNS, "override");
            overrideElem.setAttribute("model-type", overridenModelType);
            // Each type here came from the map's keys, so this lookup finds an existing list and
            // adds no new key.
            for (QuickdrawAttachment attachment : getOverrideByModelType(overridenModelType)) {
                if (!attachment.isEmpty()) {
                    Element buttonsElem = document.createElementNS(XMLNS, "attachment");
                    buttonsElem.setAttribute("source-type", attachment.getSourceType());
                    createQuickdrawButtonsXML("top", attachment.getTop(), buttonsElem, document);
                    createQuickdrawButtonsXML("left", attachment.getLeft(), buttonsElem, document);
                    createQuickdrawButtonsXML("bottom", attachment.getBottom(), buttonsElem, document);
                    createQuickdrawButtonsXML("right", attachment.getRight(), buttonsElem, document);
                    overrideElem.appendChild(buttonsElem);
                }
            }
            quickdrawElement.appendChild(overrideElem);
        }
        return quickdrawElement;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Only default attachments are listed, each on its own tab-indented line. Overrides, the
        // distance and the enabled flag are not included.
        builder.append("{quickdraw default=");
        for (QuickdrawAttachment attachment : defaultButtons) {
            builder.append("\n\t").append(attachment);
        }
        builder.append("}");
        return builder.toString();
    }

    private static void createQuickdrawButtonsXML(String direction,
            List<QuickdrawButton> buttons, Element parent, Document document) {
        // A side without buttons produces no element at all. Each button becomes a button element
        // whose three attributes are the names QuickdrawButton(Element) reads back, with reverse
        // written as "true" or "false".
        if (!buttons.isEmpty()) {
            Element topElem = document.createElementNS(XMLNS, direction);
            for (QuickdrawButton button : buttons) {
                Element buttonElem = document.createElementNS(XMLNS, "button");
                buttonElem.setAttribute("edge-type", button.getEdgeType());
                buttonElem.setAttribute("output-type", button.getOutputType());
                buttonElem.setAttribute("reverse", Boolean.toString(button.isReverse()));
                topElem.appendChild(buttonElem);
            }
            parent.appendChild(topElem);
        }
    }

    /**
     * Buttons for one source symbol type, kept in one list per side. The lists are final but
     * mutable, and the getters return them directly, so callers edit an attachment by changing
     * those lists.
     */
    public static class QuickdrawAttachment {

        private final String sourceType;
        private final List<QuickdrawButton> top;
        private final List<QuickdrawButton> left;
        private final List<QuickdrawButton> bottom;
        private final List<QuickdrawButton> right;

        /**
         * Starts with four empty lists, so isEmpty is true until buttons are added.
         */
        public QuickdrawAttachment(String sourceType) {
            this.sourceType = sourceType;
            this.top = new ArrayList<>();
            this.left = new ArrayList<>();
            this.bottom = new ArrayList<>();
            this.right = new ArrayList<>();
        }

        public QuickdrawAttachment(Element element) {
            // A missing source-type attribute gives the empty string.
            this.sourceType = element.getAttribute("source-type");

            this.top = createButtons("top", element);
            this.left = createButtons("left", element);
            this.bottom = createButtons("bottom", element);
            this.right = createButtons("right", element);
        }

        public String getSourceType() {
            return sourceType;
        }

        public List<QuickdrawButton> getTop() {
            return top;
        }

        public List<QuickdrawButton> getLeft() {
            return left;
        }

        public List<QuickdrawButton> getBottom() {
            return bottom;
        }

        public List<QuickdrawButton> getRight() {
            return right;
        }

        public boolean isEmpty() {
            // True only when all four sides are empty. A single button on any side makes the
            // attachment count for serialization and override detection.
            return top.isEmpty() && left.isEmpty() && bottom.isEmpty()
                    && right.isEmpty();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // Sides without buttons are left out. For example, one top button gives {attachment
            // sourceType='s' top=[{button ...}]}.
            builder.append("{attachment sourceType='").append(sourceType).append("'");
            if (!top.isEmpty()) {
                builder.append(" top=").append(top);
            }
            if (!left.isEmpty()) {
                builder.append(" left=").append(left);
            }
            if (!bottom.isEmpty()) {
                builder.append(" bottom=").append(bottom);
            }
            if (!right.isEmpty()) {
                builder.append(" right=").append(right);
            }
            builder.append("}");
            return builder.toString();
        }

        @Override
        public QuickdrawAttachment clone() {
            // Fills new lists but shares the QuickdrawButton objects. Those have only final
            // fields, and list edits on the copy leave the original untouched.
            QuickdrawAttachment copy = new QuickdrawAttachment(this.sourceType);
            copy.top.addAll(this.top);
            copy.left.addAll(this.left);
            copy.bottom.addAll(this.bottom);
            copy.right.addAll(this.right);
            return copy;
        }

        /**
         * Uses only its arguments, which lets the constructor call it while the final lists are
         * still unassigned. Only the first child element named after the side is read, and a
         * missing side yields an empty list.
         */
        private List<QuickdrawButton> createButtons(String direction, Element element) {
            List<QuickdrawButton> buttons = new ArrayList<>();
            Element directionElem = getFirstChild(element, direction);
            if (directionElem != null) {
                for (Element buttonElem : getChildren(directionElem, "button")) {
                    buttons.add(new QuickdrawButton(buttonElem));
                }
            }
            return buttons;
        }
    }

    /**
     * One quick-draw button: an edge type, an output type and a reverse flag, all fixed at
     * construction.
     */
    public static class QuickdrawButton {

        private final String edgeType;
        private final String outputType;
        private final boolean reverse;

        public QuickdrawButton(Element element) {
            // Missing attributes read as empty strings. reverse is true only for a
            // case-insensitive "true".
            this.edgeType = element.getAttribute("edge-type");
            this.outputType = element.getAttribute("output-type");
            this.reverse = Boolean.parseBoolean(element.getAttribute("reverse"));
        }

        /**
         * The parameters come in the order edge type, reverse, output type, which differs from the
         * field order.
         */
        public QuickdrawButton(String edgeType, boolean reverse, String outputType) {
            this.edgeType = edgeType;
            this.outputType = outputType;
            this.reverse = reverse;
        }

        public String getEdgeType() {
            return edgeType;
        }

        public String getOutputType() {
            return outputType;
        }

        public boolean isReverse() {
            return reverse;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{button");

            builder.append(" edgeType='").append(edgeType).append("'");
            builder.append(" outputType='").append(outputType).append("'");
            builder.append(" reverse=").append(reverse);

            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * Scans direct children only, skipping non-element nodes. Returns the first element whose node
     * name equals nodeName exactly, prefix included, or null if none matches. A null parent throws
     * NullPointerException.
     */
    private static Element getFirstChild(Element parent, String nodeName) {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) list.item(i);
                if (element.getNodeName().equals(nodeName)) {
                    return element;
                }
            }
        }
        return null;
    }

    private static String getTextContent(Element element) {
        // Trims surrounding whitespace so indented XML text parses as a number. A null element
        // throws NullPointerException.
        return element.getTextContent().trim();
    }

    /**
     * Unlike getFirstChild, this rejects a null parent with IllegalArgumentException. It returns
     * all matching direct child elements in document order, or an empty list.
     */
    private static List<Element> getChildren(Element parent, String nodeName) {
        if (parent == null) {
            throw new IllegalArgumentException("parent can not be null");
        }
        List<Element> result = new ArrayList<>();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) list.item(i);
                if (element.getNodeName().equals(nodeName)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

}
