/*
 * Central model of an HTML publish profile. It caches repository data (languages, attribute types,
 * layer types, static lists and custom relations) and owns the section objects that each read and
 * write one part of the profile XML. load refreshes the cached lists and then passes the documents
 * to every section in the order the sections were added; save creates the root element and lets
 * each section append to it. createImages renders icons into PNG files under an image directory,
 * drawing on the languages, layer types, theme, layouts, and model and symbol types. load must run
 * before createImages and before the layer-type and static-list lookups, since those lists are
 * filled only there.
 */
package se.pelrabex.mt.publish.html.profile;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.publish.html.Context;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart;
import se.pelrabex.mt.publish.html.profile.layout.FunctionsLayout;
import se.pelrabex.mt.publish.html.profile.layout.LayoutsPart;
import se.pelrabex.mt.publish.html.profile.layout.MenuLayout;
import se.pelrabex.mt.publish.html.theme.ThemePart;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class HTMLProfile implements ProfilePart {

    /**
     * Written as the root's version attribute on every save.
     */
    public static final String CURRENT_VERSION = "1";
    private Context ctx;
    /**
     * The order of this list is the order in which the sections load and save.
     */
    private List<ProfilePart> subParts = new ArrayList<>();
    private List<MTLanguage> mtLanguages;
    private List<MTLayerTypeHeader> layerTypes;
    private List<MTAttributeType> mtDescriptionTypes;
    private List<PublishedList> staticLists;
    private List<MTList> symbolCustomRelations;
    private List<MTList> modelCustomRelations;
    /**
     * createImages writes the banner and favicon only when they are non-null.
     */
    private BufferedImage bannerImage;
    private byte[] faviconData;
    /**
     * Holds the text of the single active-part element, or null when the profile has none.
     */
    private String activePartString;

    public HTMLProfile(Context ctx) throws MTAccessException {
        // Context and store are required, so a missing one fails here with a NullPointerException
        // rather than later.
        this.ctx = Objects.requireNonNull(ctx);
        MTStore store = Objects.requireNonNull(ctx.getStore());
        // Languages and attribute types are read once at construction, unlike the lists that load
        // refreshes.
        mtLanguages = store.getCurrentLanguages();
        MTRepository currentRepository = store.getCurrentRepository();
        mtDescriptionTypes = currentRepository.findAttributeTypes();
        // Every section exists before any load runs. This lets a section look up another through
        // getPart, as ProfileInfoPart.setStartModel does with FilterPart.
        subParts.add(new AdvancedPart(this));
        subParts.add(new TranslationsPart(this));
        subParts.add(new ProfileInfoPart(this));
        subParts.add(new ThemePart(this));
        subParts.add(new LayoutsPart(this));
        subParts.add(new FilterPart(this));

        // Created once and refilled by load, which clears them before adding.
        symbolCustomRelations = new ArrayList<>();
        modelCustomRelations = new ArrayList<>();
    }

    public Context getContext() {
        return ctx;
    }

    public BufferedImage getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(BufferedImage bannerImage) {
        this.bannerImage = bannerImage;
    }

    public byte[] getFaviconData() {
        return faviconData;
    }

    public void setFaviconData(byte[] faviconData) {
        this.faviconData = faviconData;
    }

    @Override
    public void load(PublishProfile mtProfile, Document doc,
            Document defaultProfile) {
        try {
            // Rebuilt on every load: the layer types of each model type are appended in model-type
            // name order.
            layerTypes = new ArrayList<>();
            for (ModelType modelType : getAllModelTypes()) {
                layerTypes.addAll(ctx.getStore().getCurrentRepository()
                        .findLayerTypeHeaders(modelType));
            }
            // Sorted by title ignoring case. Collections.sort is stable, so equal titles keep the
            // provider's order.
            staticLists = ctx.getListProvider().findLists(false, false);
            Collections.sort(staticLists, new Comparator<PublishedList>() {
                @Override
                public int compare(PublishedList o1, PublishedList o2) {
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            });

            List<MTList> customRelations = ctx.getStore().getCurrentRepository().findRelativeLists();
            Collections.sort(customRelations, new Comparator<MTList>() {
                @Override
                public int compare(MTList o1, MTList o2) {
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            });
            // The lists are cleared rather than replaced. References already handed out by the
            // getters therefore stay valid and see the refreshed contents.
            modelCustomRelations.clear();
            symbolCustomRelations.clear();
            for (MTList relation : customRelations) {
                // A relation whose action object lowercases to "selection@model", such as
                // "Selection@Model", goes to the model list; every other relation goes to the
                // symbol list. Both lists stay in title order because the relations were sorted
                // first.
                if ("selection@model".equals(relation.getActionObject().toLowerCase())) {
                    modelCustomRelations.add(relation);
                } else {
                    symbolCustomRelations.add(relation);
                }
            }

            // Reset first so a profile without the element does not keep the previous value. Zero
            // or several active-part elements both leave it null.
            activePartString = null;
            NodeList nl = doc.getElementsByTagName("active-part");
            if (nl.getLength() == 1) {
                activePartString = ((Element) nl.item(0)).getTextContent();
            }
            // Sections load only after the shared lists above are filled, so they can use them.
            for (ProfilePart part : subParts) {
                part.load(mtProfile, doc, defaultProfile);
            }
        } catch (MTAccessException mTAccessException) {
            // Wrapped as unchecked because ProfilePart.load declares no checked exceptions.
            throw new RuntimeException(mTAccessException);
        }
    }

    @Override
    public void save(MutablePublishProfile mtProfile, Document emptyDoc) {
        // The document must not have a root yet. This root is appended, and sections such as
        // AdvancedPart and ProfileInfoPart then add to it through getDocumentElement.
        Element root = emptyDoc.createElement("html-publish");
        root.setAttribute("version", CURRENT_VERSION);
        emptyDoc.appendChild(root);
        // Omitted when null, which matches load leaving the value null when the element is absent.
        if (getActivePartString() != null) {
            Element e = emptyDoc.createElement("active-part");
            e.setTextContent(getActivePartString());
            root.appendChild(e);
        }
        for (ProfilePart part : subParts) {
            part.save(mtProfile, emptyDoc);
        }
    }

    /**
     * Matches the exact class, so a subclass is not found when asked for by its parent class.
     * Returns null when no section matches; for example, getPart(ThemePart.class) returns the
     * ThemePart added in the constructor.
     */
    public <T> T getPart(Class<T> clazz) {
        for (ProfilePart part : subParts) {
            if (part.getClass() == clazz) {
                return (T) part;
            }
        }
        return null;
    }

    public String getActivePartString() {
        return activePartString;
    }

    public void setActivePartString(String activePartString) {
        this.activePartString = activePartString;
    }

    public MTLanguage getCurrentLanguage() {
        return ctx.getStore().getCurrentLanguage();
    }

    public List<MTLanguage> getLanguages() {
        return mtLanguages;
    }

    public List<MTAttributeType> getDescriptionTypes() {
        return mtDescriptionTypes;
    }

    public List<MTLayerTypeHeader> getLayerTypes() {
        return layerTypes;
    }

    public List<MTList> getSymbolCustomRelations() {
        return symbolCustomRelations;
    }

    public List<MTList> getModelCustomRelations() {
        return modelCustomRelations;
    }

    /**
     * Symbol relations are searched before model relations and the first match wins. A UUID that
     * matches neither list yields null.
     */
    public MTList getCustomRelation(String uuid) {
        for (MTList relation : symbolCustomRelations) {
            if (relation.getUUID().equals(uuid)) {
                return relation;
            }
        }
        for (MTList relation : modelCustomRelations) {
            if (relation.getUUID().equals(uuid)) {
                return relation;
            }
        }
        return null;
    }

    /**
     * Same search order as the UUID lookup, but compares numeric IDs.
     */
    public MTList getCustomRelation(long id) {
        for (MTList relation : symbolCustomRelations) {
            if (relation.getID() == id) {
                return relation;
            }
        }
        for (MTList relation : modelCustomRelations) {
            if (relation.getID() == id) {
                return relation;
            }
        }
        return null;
    }

    public List<PublishedList> getStaticLists() {
        return staticLists;
    }

    /**
     * Returns null when no static list has this UUID. load must have run first, since staticLists
     * is null until then.
     */
    public PublishedList getStaticList(String uuid) {
        for (PublishedList list : staticLists) {
            if (list.getUUID().equals(uuid)) {
                return list;
            }
        }
        return null;
    }

    /**
     * Lists without a legacy ID never match. If several lists share the ID, findAny may return any
     * one of them.
     */
    public PublishedList getListFromLegacyID(long id) {
        return staticLists.stream().filter(
                list -> list.getLegacyID().map(
                        legacyId -> legacyId == id).orElse(false)).findAny().orElse(null);
    }

    public void createImages(File imageDir) throws IOException {
        // Two buffers, 16 and 24 pixels square, are reused for every icon. writeIcon clears them
        // before each paint, so one icon never bleeds into the next.
        BufferedImage tiny = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        BufferedImage small = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);

        File toolbarDir = new File(imageDir, "toolbar");
        // Each language's flag icon is named by the language UUID.
        for (MTLanguage lang : mtLanguages) {
            writeIcon(new HiDpiIcon(lang.getLocale().getIconURL()),
                    toolbarDir, lang.getUUID() + ".png", tiny, false);
        }

        File layersDir = new File(imageDir, "layers");
        layersDir.mkdir();
        // Each layer type gets a normal icon and a grayscale "-disabled" copy, both named by its
        // ID. The background layer follows the same pair pattern using a built-in icon.
        for (MTLayerTypeHeader layerType : layerTypes) {
            writeIcon(new HiDpiIcon(layerType.getIconURL()),
                    layersDir, layerType.getID() + ".png", tiny, false);
            writeIcon(new HiDpiIcon(layerType.getIconURL()),
                    layersDir, layerType.getID() + "-disabled.png", tiny, true);
        }
        writeIcon(new HiDpiIcon(URLS.createURL("icon:16/layers.png")),
                layersDir, "background.png", tiny, false);
        writeIcon(new HiDpiIcon(URLS.createURL("icon:16/layers.png")),
                layersDir, "background-disabled.png", tiny, true);

        // Banner and favicon files are written only when set. The favicon bytes are copied as they
        // are, not re-encoded.
        if (getBannerImage() != null) {
            File bannerFile = new File(imageDir, "toolbar/banner.png");
            ImageIO.write(getBannerImage(), "png", bannerFile);
        }

        if (getFaviconData() != null) {
            File faviconFile = new File(imageDir, "icons/favicon.ico");
            FileUtil.copy(new ByteArrayInputStream(getFaviconData()), faviconFile);
        }

        // Breakdown and info icons are drawn over a white oval, while the edit icon is drawn
        // plain.
        ThemePart theme = this.getPart(ThemePart.class);
        File iconDir = new File(imageDir, "icons");
        writeIconWithBackground(theme.getBreakdownIcon(), iconDir, "nav_down_green.png", tiny);
        writeIconWithBackground(theme.getInfoIcon(), iconDir, "information.png", tiny);

        File sidebarIconDir = new File(imageDir, "sidebars");
        sidebarIconDir.mkdirs();
        writeIcon(theme.getEditIcon(), sidebarIconDir, "edit.png", tiny, false);

        // Model type icons are drawn at 24 pixels and named by lowercased ID.
        for (ModelType type : this.getAllModelTypes()) {
            String fileName = type.getID().toLowerCase() + ".png";
            Icon icon = getIcon(type, 24);
            writeIcon(icon, iconDir, fileName, small, false);
        }

        Set<String> writtenIcons = new HashSet<>();
        for (SymbolType type : getAllSymbolTypes()) {
            List<SymbolVariant> variants = type.getVariants();
            // The variant ID is added only when a type has more than one variant. Type "Task" with
            // variants "A" and "B" gives task-a.png and task-b.png, while a single variant gives
            // task.png.
            boolean hasVariants = (variants.size() > 1);
            for (SymbolVariant variant : variants) {
                String fileName = (hasVariants)
                        ? type.getID().toLowerCase() + "-" + variant.getID().toLowerCase() + ".png"
                        : type.getID().toLowerCase() + ".png";

                // File names already written are skipped. When two types or variants lowercase to
                // the same name, the first in name order keeps the file.
                if (!writtenIcons.contains(fileName)) {
                    Icon icon = getIcon(variant, 24);
                    writeIcon(icon, iconDir, fileName, small, false);
                    writtenIcons.add(fileName);
                }
            }
        }
        iconDir = new File(imageDir, "toolbar");
        iconDir.mkdirs();

        // Toolbar buttons use fixed file names, taking their icons from the menu layout plus the
        // layers icon from the functions layout.
        MenuLayout menuLayout = getPart(LayoutsPart.class).getMenuLayout();
        writeIcon(menuLayout.getHomeIcon(), iconDir, "home.png", tiny, false);
        writeIcon(menuLayout.getTogglePanelsIcon(), iconDir, "show_model.png", tiny, false);
        writeIcon(menuLayout.getEmailIcon(), iconDir, "send_email.png", tiny, false);
        writeIcon(menuLayout.getBookmarkIcon(), iconDir, "tag.png", tiny, false);
        writeIcon(menuLayout.getPrintIcon(), iconDir, "print.png", tiny, false);
        writeIcon(menuLayout.getPdfIcon(), iconDir, "report_pdf.png", tiny, false);
        writeIcon(menuLayout.getExportIcon(), iconDir, "export.png", tiny, false);
        writeIcon(menuLayout.getDocIcon(), iconDir, "report_doc.png", tiny, false);

        FunctionsLayout functionsLayout = getPart(LayoutsPart.class).getFunctionsLayout();
        writeIcon(functionsLayout.getLayersIcon(), iconDir, "layers.png", tiny, false);
    }

    /**
     * Builds a fresh list on each call from every model extension, sorted by name ignoring case.
     * Equal names keep their extension order.
     */
    public List<SymbolType> getAllSymbolTypes() {
        List<SymbolType> types = new ArrayList<>();
        for (ModelExtension ext : ctx.getModelExtensions()) {
            types.addAll(ext.getSymbolTypes());
        }
        Collections.sort(types, new Comparator<SymbolType>() {
            @Override
            public int compare(SymbolType o1, SymbolType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return types;
    }

    /**
     * Works like getAllSymbolTypes for model types. Both load and createImages use it, so layer
     * types and model icons follow this order.
     */
    public List<ModelType> getAllModelTypes() {
        List<ModelType> types = new ArrayList<>();
        for (ModelExtension ext : ctx.getModelExtensions()) {
            types.addAll(ext.getModelTypes());
        }
        Collections.sort(types, new Comparator<ModelType>() {
            @Override
            public int compare(ModelType o1, ModelType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return types;
    }

    public URL getIconURL(String iconValue) {
        // Values with an "icon:" or "mt:" prefix go to URLS.createURL. Any other value is a file
        // name under /resources/icons/tiny on the class path, such as "save.png". A missing
        // resource is logged and null is returned.
        if (iconValue.startsWith("icon:") || iconValue.startsWith("mt:")) {
            return URLS.createURL(iconValue);
        } else {
            URL url = getClass().getResource("/resources/icons/tiny/" + iconValue);
            if (url == null) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Missing icon in html profile: " + iconValue);
            }
            return url;
        }
    }

    /**
     * The icon is drawn by the context's drawable icon factory at size by size pixels rather than
     * loaded from a file.
     */
    public Icon getIcon(SymbolVariant variant, int size) {
        return ctx.getDrawableIconFactory().createDrawableIcon(
                variant, new Dimension(size, size));
    }

    public Icon getIcon(ModelType modelType, int size) {
        return ctx.getDrawableIconFactory().createDrawableIcon(
                modelType, new Dimension(size, size));
    }

    /**
     * Wraps the URL in a HiDpiIcon and reuses the Icon-based writer.
     */
    private void writeIcon(URL iconURL, File dir, String fileName, BufferedImage tinyImage, boolean grayScale) {
        writeIcon(new HiDpiIcon(iconURL), dir, fileName, tinyImage, grayScale);
    }

    /**
     * The shared buffer is cleared first, so pixels outside the oval do not keep what the previous
     * icon left.
     */
    private void writeIconWithBackground(URL iconURL, File dir, String fileName, BufferedImage tinyImage) {
        HiDpiIcon icon = new HiDpiIcon(iconURL);
        // Failures are logged and not thrown, so one bad icon does not stop the rest of
        // createImages.
        try {
            Graphics2D g2 = tinyImage.createGraphics();
            Composite comp = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.CLEAR, 0.0f));
            g2.fillRect(0, 0, tinyImage.getWidth(), tinyImage.getHeight());
            // SRC at 0.7 replaces the cleared pixels with white at 70 percent opacity. The oval is
            // two pixels smaller than the buffer, 14 by 14 in a 16-pixel buffer, and anchored at
            // the top left.
            g2.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC, 0.7f));
            g2.setColor(Color.WHITE);
            g2.fillOval(0, 0,
                    tinyImage.getWidth() - 2,
                    tinyImage.getHeight() - 2);
            // The original composite is restored so the icon blends over the oval instead of
            // replacing it.
            g2.setComposite(comp);
            icon.paintIcon(null, g2, 0, 0);
            BufferedImage out = tinyImage;
            g2.dispose();
            ImageIO.write(out, "png", new File(dir, fileName));
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void writeIcon(Icon icon, File dir, String fileName, BufferedImage tinyImage, boolean grayScale) {
        // Any exception is logged and not thrown, so the remaining icons are still written.
        try {
            Graphics2D g2 = tinyImage.createGraphics();
            Composite comp = g2.getComposite();
            // Filling with the CLEAR composite sets every pixel to fully transparent, removing the
            // previous icon from the shared buffer.
            g2.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.CLEAR, 0.0f));
            g2.fillRect(0, 0, tinyImage.getWidth(), tinyImage.getHeight());
            // The default composite is restored so the icon blends normally onto the transparent
            // buffer.
            g2.setComposite(comp);
            // Painting starts at the top-left corner, so anything larger than the buffer is cut
            // off.
            icon.paintIcon(null, g2, 0, 0);
            BufferedImage out = tinyImage;
            if (grayScale) {
                ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                ColorConvertOp op = new ColorConvertOp(colorSpace, null);
                // The filter returns a new grayscale image, leaving the shared buffer's colours
                // unchanged.
                out = op.filter(tinyImage, null);
            }
            g2.dispose();
            ImageIO.write(out, "png", new File(dir, fileName));
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Delegates to the context, with no caching.
     */
    public Collection<AttributeDataType> getAttributeDataTypes() {
        return ctx.getAttributeDataTypes();
    }

}
