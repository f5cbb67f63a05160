/*
 * Holds the output settings shared by vector renderers and hands them to the drawable renderer
 * that each subclass supplies. Callers set values by name through setAttribute, which checks them,
 * creates any requested image directories and stores the result in fields; getAttribute reads them
 * back under the same names. createDrawableRenderer then asks the subclass for a fresh renderer
 * through createVectorDrawableRenderer and copies the shadow, image directory, relative URL and
 * font settings onto it, so attributes must be set before that call to take effect.
 * isVertexVisible also hides web components that carry a URL unless drawing them is enabled.
 */
package se.pelrabex.mt.renderer.vector;

import java.awt.Rectangle;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.renderer.AbstractModelRenderer;
import se.pelrabex.mt.renderer.DrawableFactoryLookup;
import se.pelrabex.mt.renderer.LookAndFeelLookup;

/**
 * Superclass for vector based model renderers. Manages target dependent
 * attributes such as shadowDirectory.
 */
public abstract class AbstractVectorModelRenderer<T>
        extends AbstractModelRenderer<T> {

    /** Draw shadow? Value: Boolean */
    public static final String ATTRIBUTE_USE_SHADOW = "useShadow";
    /** Directory for shadows, or null if no shadow dir
     * specified. Type: File */
    public static final String ATTRIBUTE_SHADOW_DIRECTORY = "shadowDirectory";
    /** Directory in which images can be saved when an object has a fill image.
     * Type: File */
    public final static String ATTRIBUTE_FILL_IMG_DIRECTORY =
            "fillImgDirectory";
    /** Directory in which images can be stored when a text label has an image. */
    public final static String ATTRIBUTE_LABEL_IMG_DIRECTORY = "labelImgDirectory";
    /**
     * Relative URL for the target, stored as a String and forwarded to the drawable renderer only
     * when it is non-null.
     */
    public static final String ATTRIBUTE_TARGET_REL_URL = "target-rel-url";
    /** Minify javascript code? Value: Boolean */
    public static final String ATTRIBUTE_MINIFY_JS = "minifyJS";
    /** Draw web components? Value: Boolean */
    public static final String ATTRIBUTE_DRAW_WEB_COMPONENT = "draw.web.component";
    /** SVG/HTML (?) Attribute for explicitly setting witdh of SVG image. */
    public static final String ATTRIBUTE_WIDTH = "width";
    /** SVG/HTML (?) Attribute for explicitly setting height of SVG image. */
    public static final String ATTRIBUTE_HEIGHT = "height";
    /** reduce font size by */
    public static final String ATTRIBUTE_REDUCE_FONT_SIZE_BY = "reduceFontSizeBy";

    /**
     * The directory fields stay null until setAttribute finds or creates the directory; while
     * null, the matching attribute is not forwarded to the drawable renderer.
     */
    private File shadowDirectory = null;
    private File fillImgDirectory = null;
    private File labelImgDirectory = null;
    /**
     * Off unless set to exactly Boolean.TRUE; it is only read back through getAttribute.
     */
    private boolean minifyJS;
    private boolean drawWebComponent = false;
    private boolean useShadow = true;
    private String targetRelDir;
    /**
     * Defaults to 0.5, and setting the attribute to null restores that value; it is forwarded to
     * every drawable renderer created.
     */
    private float reduceFontSizeBy = 0.5f;
    private static boolean showWarning = true;
    /**
     * Width and height are kept as text, so an Integer 800 becomes "800"; subclasses read them
     * through getWidth and getHeight.
     */
    private String width;
    private String height;

    public AbstractVectorModelRenderer(DrawableSupport support,
            DrawableFactoryLookup factoryLookup,
            LookAndFeelLookup lafLookup) {
        super(support, factoryLookup, lafLookup);
    }

    /**
     * A vertex is hidden here only when drawing web components is off, it is a web component, and
     * its symbol has a non-empty WebComponent.url property; a null or empty URL, or any other
     * vertex, leaves the decision to the superclass.
     */
    @Override
    protected boolean isVertexVisible(T target, MTCompleteVertex vertex,
            Rectangle bounds) {

        // web components with a URL are hidden unless drawing them is enabled
        if(!drawWebComponent && isWebComponentType(vertex)) {
            String prop = vertex.getSymbol().getProperty("3e47e390-7b90-11df-8c4a-0800200c9a66",
                    "WebComponent.url");
            if(prop != null && !prop.isEmpty()) {
                return false;
            }
        }

        return super.isVertexVisible(target, vertex, bounds);
    }

    @Override
    protected DrawableRenderer<T> createDrawableRenderer() {
        // The subclass supplies the renderer, and the current settings are copied onto it, so a
        // later setAttribute call on this object does not change a renderer that was already
        // created.
        DrawableRenderer<T> renderer = createVectorDrawableRenderer();

        if (useShadow) {
            // getAttribute returns the absolute path of shadowDirectory or null, so this check
            // forwards the File only when a directory was set and could be created.
            String shadowDir = (String) getAttribute(ATTRIBUTE_SHADOW_DIRECTORY);
            if (shadowDir != null) {
                renderer.setAttribute(ATTRIBUTE_SHADOW_DIRECTORY,
                        shadowDirectory);
            }
            // The flag is forwarded in both branches, so the drawable renderer always receives an
            // explicit true or false.
            renderer.setAttribute(ATTRIBUTE_USE_SHADOW, true);
        } else {
            renderer.setAttribute(ATTRIBUTE_USE_SHADOW, false);
        }

        if (fillImgDirectory != null) {
            renderer.setAttribute(ATTRIBUTE_FILL_IMG_DIRECTORY,
                    fillImgDirectory);
        }

        if (labelImgDirectory != null) {
            renderer.setAttribute(ATTRIBUTE_LABEL_IMG_DIRECTORY,
                    labelImgDirectory);
        }

        if (targetRelDir != null) {
            renderer.setAttribute(ATTRIBUTE_TARGET_REL_URL, targetRelDir);
        }

        renderer.setAttribute(ATTRIBUTE_REDUCE_FONT_SIZE_BY, reduceFontSizeBy);

        return renderer;
    }

    /**
     * Returns the target-specific drawable renderer; createDrawableRenderer calls it first and
     * then applies the shared settings to the result.
     */
    protected abstract DrawableRenderer<T> createVectorDrawableRenderer();

    /**
     * Dispatches on the exact attribute name, and an unknown name throws IllegalArgumentException,
     * so a subclass with extra attributes has to handle them without passing them on to this
     * method.
     */
    @Override
    public void setAttribute(String name, Object value) throws
            IllegalArgumentException {
        if (name.equals(ATTRIBUTE_SHADOW_DIRECTORY)) {
            // Accepts a File or a path String; any other type throws IllegalArgumentException.
            if (value instanceof File) {
                shadowDirectory = (File) value;
            } else if (value instanceof String) {
                shadowDirectory = new File((String) value);
            } else {
                throw new IllegalArgumentException("Attribute " + name
                        + " takes a string or a file, not "
                        + value.getClass().getName());
            }
            // A missing directory is created together with its parents; if that fails, a warning
            // is logged and the field is reset to null, which switches off shadow directory
            // forwarding instead of failing the call.
            if (!shadowDirectory.exists() && !shadowDirectory.mkdirs()) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        "Failed to create directory, shadows are disabled: {0}",
                        shadowDirectory);
                shadowDirectory = null;
            }
        } else if (name.equals(ATTRIBUTE_FILL_IMG_DIRECTORY)) {
            if (value instanceof File) {
                fillImgDirectory = (File) value;
            } else if (value instanceof String) {
                fillImgDirectory = new File((String) value);
            } else {
                throw new IllegalArgumentException("Attribute "
                        + "ATTRIBUTE_FILL_IMG_DIRECTORY takes a string or a "
                        + "file, not "
                        + ((value != null) ? value.getClass().getName() : "null"));
            }
            // Same create-or-disable step as for shadows; if creation fails, fill images get no
            // directory.
            if (!fillImgDirectory.exists() && !fillImgDirectory.mkdirs()) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        "Failed to create directory, fill images are disabled: {0}",
                        fillImgDirectory);
                fillImgDirectory = null;
            }
        } else if (name.equals(ATTRIBUTE_LABEL_IMG_DIRECTORY)) {
            if (value instanceof File) {
                labelImgDirectory = (File) value;
            } else if (value instanceof String) {
                labelImgDirectory = new File((String) value);
            } else {
                throw new IllegalArgumentException("Attribute "
                        + "ATTRIBUTE_LABEL_IMG_DIRECTORY takes a string or a "
                        + "file, not "
                        + value.getClass().getName());
            }
            // Same create-or-disable step; if creation fails, label images get no directory.
            if (!labelImgDirectory.exists() && !labelImgDirectory.mkdirs()) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        "Failed to create directory, label images are disabled: {0}",
                        labelImgDirectory);
                labelImgDirectory = null;
            }
        } else if (name.equals(ATTRIBUTE_MINIFY_JS)) {
            // Only Boolean.TRUE turns this on; a String "true" or null leaves it off.
            minifyJS = Boolean.TRUE.equals(value);
        } else if (name.equals(ATTRIBUTE_DRAW_WEB_COMPONENT)) {
            // Same rule as minifyJS: only Boolean.TRUE enables drawing.
            drawWebComponent = Boolean.TRUE.equals(value);
        } else if(name.equals(ATTRIBUTE_WIDTH) ) {
            width = value != null ? value.toString() : null;
        } else if(name.equals(ATTRIBUTE_HEIGHT)) {
            height = value != null ? value.toString() : null;
        } else if (ATTRIBUTE_USE_SHADOW.equals(name)) {
            // Takes a Boolean or a String; Boolean.valueOf ignores case, so "TRUE" enables shadows
            // while "yes" or a null String disables them.
            useShadow = (value instanceof Boolean)
                    ? (Boolean) value
                    : Boolean.valueOf((String) value);
        } else if (ATTRIBUTE_TARGET_REL_URL.equals(name)) {
            targetRelDir = (String) value;
        } else if (ATTRIBUTE_REDUCE_FONT_SIZE_BY.equals(name)) {
            // The value is parsed from its text, so a Double 1.5 or the String "1.5" both give
            // 1.5f; text that is not a number throws NumberFormatException.
            reduceFontSizeBy = value != null ? Float.parseFloat(value.toString()) : 0.5f;
        } else {
            throw new IllegalArgumentException("Unknown attribute: "
                    + name);
        }
    }

    /**
     * Mirrors setAttribute by name, but returns directories as absolute path Strings, not Files;
     * unknown names throw IllegalArgumentException.
     */
    @Override
    public Object getAttribute(String name) throws IllegalArgumentException {
        if (name.equals(ATTRIBUTE_SHADOW_DIRECTORY)) {
            return (shadowDirectory != null) ? shadowDirectory.getAbsolutePath() : null;
        } else if (name.equals(ATTRIBUTE_FILL_IMG_DIRECTORY)) {
            return (fillImgDirectory != null) ? fillImgDirectory.getAbsolutePath()
                    : null;
        } else if (name.equals(ATTRIBUTE_LABEL_IMG_DIRECTORY)) {
            return (labelImgDirectory != null) ? labelImgDirectory.getAbsolutePath()
                    : null;
        } else if (name.equals(ATTRIBUTE_MINIFY_JS)) {
            return minifyJS;
        } else if(name.equals(ATTRIBUTE_DRAW_WEB_COMPONENT)) {
            return drawWebComponent;
        } else if (name.equals(ATTRIBUTE_WIDTH)) {
            return width;
        } else if (name.equals(ATTRIBUTE_HEIGHT)) {
            return height;
        } else if (ATTRIBUTE_USE_SHADOW.equals(name)) {
            return useShadow;
        } else if (ATTRIBUTE_TARGET_REL_URL.equals(name)) {
            return targetRelDir;
        } else if (ATTRIBUTE_REDUCE_FONT_SIZE_BY.equals(name)) {
            return reduceFontSizeBy;
        } else if ("performance.indicator".equals(name)) {
            // this renderer reports no performance indicator
            return null;
        } else {
            throw new IllegalArgumentException("Unknown attribute: "
                    + name);
        }
    }

    /**
     * Null until ATTRIBUTE_WIDTH is set; the same holds for getHeight and ATTRIBUTE_HEIGHT.
     */
    protected String getWidth() {
        return width;
    }

    protected String getHeight() {
        return height;
    }
}
