package se.pelrabex.mt.shell.modeling.impl;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.drawingboard.LayerPopup;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;

/**
 * A page that shows a model drawn by a model renderer. The user can hide and fade its layers,
 * copy it as an image, open the editors of a symbol with a double click and reach the actions of
 * the action providers for the symbol or the model with the context menu. The editor
 * configuration tells which of these features the page offers.
 */
public class ModelingPage implements Page<MTCompleteModel>, ModelingModel {

    private static final Logger LOG = Logger.getLogger(ModelingPage.class.getName());

    /**
     * The editing context that a double click asks the shell's editors for.
     */
    private static final String EDIT_CONTEXT = "modeling";

    private static final int GRID_SIZE = 10;
    private static final int MARGIN = 20;

    /**
     * Which features of the modelling editor a page offers.
     */
    public interface EditorConfig {

        boolean isAttributeViewEnabled();

        boolean isGridEnabled();

        boolean isMarginsEnabled();

        boolean isSettingsEnabled();

        boolean isPropertiesEnabled();

        boolean isBreakdownsEnabled();

        boolean isParticipatesInEnabled();

        boolean isCustomRelationsEnabled();

        boolean isOwnerEnabled();

        boolean isLayersEnabled();

        boolean isFillEnabled();

        boolean isConstrainProportionsEnabled();

        boolean isShowLabelEnabled();

        boolean isColorEnabled();

        boolean isBorderEnabled();

        boolean isFreezeEnabled();

        boolean isHolderEnabled();

        boolean isCopyAsImageEnabled();

        boolean isAddControlPointsEnabled();

        boolean isClearControlPointsEnabled();

        boolean isShowArrowsEnabled();
    }

    /**
     * The configuration with every feature on.
     */
    public static class DefaultConfig implements EditorConfig {

        @Override
        public boolean isAttributeViewEnabled() {
            return true;
        }

        @Override
        public boolean isGridEnabled() {
            return true;
        }

        @Override
        public boolean isMarginsEnabled() {
            return true;
        }

        @Override
        public boolean isSettingsEnabled() {
            return true;
        }

        @Override
        public boolean isPropertiesEnabled() {
            return true;
        }

        @Override
        public boolean isBreakdownsEnabled() {
            return true;
        }

        @Override
        public boolean isParticipatesInEnabled() {
            return true;
        }

        @Override
        public boolean isCustomRelationsEnabled() {
            return true;
        }

        @Override
        public boolean isOwnerEnabled() {
            return true;
        }

        @Override
        public boolean isLayersEnabled() {
            return true;
        }

        @Override
        public boolean isFillEnabled() {
            return true;
        }

        @Override
        public boolean isConstrainProportionsEnabled() {
            return true;
        }

        @Override
        public boolean isShowLabelEnabled() {
            return true;
        }

        @Override
        public boolean isColorEnabled() {
            return true;
        }

        @Override
        public boolean isBorderEnabled() {
            return true;
        }

        @Override
        public boolean isFreezeEnabled() {
            return true;
        }

        @Override
        public boolean isHolderEnabled() {
            return true;
        }

        @Override
        public boolean isCopyAsImageEnabled() {
            return true;
        }

        @Override
        public boolean isAddControlPointsEnabled() {
            return true;
        }

        @Override
        public boolean isClearControlPointsEnabled() {
            return true;
        }

        @Override
        public boolean isShowArrowsEnabled() {
            return true;
        }
    }

    private final EditorConfig config;
    private final Shell shell;
    private final DrawableIconFactory iconFactory;
    private final RevisionsModel revisions;
    private final MTStore store;
    private final ResourceBundle langBundle;
    private final RendererService rendererService;
    private final EventListenerList listeners = new EventListenerList();
    private final RevisionsModel.RevisionListener revisionListener;
    private final Canvas canvas = new Canvas();
    private final JScrollPane component = new JScrollPane(canvas);

    private ModelRenderer<Graphics2D> renderer;
    private MTRemoteChangeHandler remoteChangeHandler;
    private MTLanguage language;
    private final List<MTLayerType> layerTypes = new ArrayList<>();
    private final Set<MTLayerType> visibleLayerTypes = new LinkedHashSet<>();
    private final Map<MTLayerType, Float> opacities = new HashMap<>();
    private final List<EdgeRouter> edgeRouters = new ArrayList<>();
    private final List<DrawableFactory> drawableFactories = new ArrayList<>();
    private final List<ModelingLookAndFeel> lafs = new ArrayList<>();
    private final List<ModelingRules> rules = new ArrayList<>();
    private final List<ModelDecorator> decorators = new ArrayList<>();
    private final List<ModelingActionProvider> actionProviders = new ArrayList<>();
    private WidgetFactory widgetFactory;

    /**
     * @param config which features the page offers
     * @param shell the shell that starts the editors of a symbol
     * @param modelRenderer draws the model; null to take one from the renderer service
     * @param iconFactory gives the icon of the page
     * @param drawableRenderer draws single symbols; the page draws whole models only
     * @param revisions holds the model and tells when another revision is shown
     * @param store gives the language the model is shown in
     * @param uiState the state of the drawing board the page is shown in
     * @param extensions the model extensions of the model types
     * @param langBundle the texts of the page
     * @param listener told of the page's model events from the start, or null
     * @param remoteChangeHandler handles the changes that others make to the model, or null
     * @param rendererService gives model renderers
     */
    @SuppressWarnings("unchecked")
    public ModelingPage(EditorConfig config, Shell shell, ModelRenderer modelRenderer,
            DrawableIconFactory iconFactory, DrawableRenderer drawableRenderer, RevisionsModel revisions,
            MTStore store, UIStateDriver uiState, List<ModelExtension> extensions, ResourceBundle langBundle,
            ModelingModelListener listener, MTRemoteChangeHandler remoteChangeHandler,
            RendererService rendererService) {
        this.config = config;
        this.shell = shell;
        this.iconFactory = iconFactory;
        this.revisions = revisions;
        this.store = store;
        this.langBundle = langBundle;
        this.rendererService = rendererService;
        this.remoteChangeHandler = remoteChangeHandler;
        this.renderer = modelRenderer;
        this.language = store.getCurrentLanguage();
        if (listener != null) {
            addModelingModelListener(listener);
        }
        revisionListener = new RevisionsModel.RevisionListener() {
            @Override
            public void revisionAdded(se.pelrabex.extensions.store.MTRevisionInfo revision) {
            }

            @Override
            public void revisionChanged(se.pelrabex.extensions.store.MTRevisionInfo revision) {
            }

            @Override
            public void modelChanged(MTCompleteModel model) {
                SwingUtilities.invokeLater(ModelingPage.this::reload);
            }
        };
        revisions.addRevisionListener(revisionListener);
        component.getVerticalScrollBar().setUnitIncrement(16);
        component.getHorizontalScrollBar().setUnitIncrement(16);
        canvas.addMouseListener(new CanvasMouseListener());
    }

    /**
     * Reads the layers of the current model again, shows all of them opaque and redraws the model.
     */
    @SuppressWarnings("unchecked")
    public void reload() {
        MTCompleteModel model = getContent();
        layerTypes.clear();
        visibleLayerTypes.clear();
        opacities.clear();
        if (model != null) {
            for (MTCompleteLayer layer : model.getLayers()) {
                MTLayerType type = layer.getLayerType();
                if (type != null && !layerTypes.contains(type)) {
                    layerTypes.add(type);
                }
            }
            for (MTLayerType type : model.getLayerTypes()) {
                if (!layerTypes.contains(type)) {
                    layerTypes.add(type);
                }
            }
            layerTypes.sort((a, b) -> Integer.compare(a.getZOrder(), b.getZOrder()));
            visibleLayerTypes.addAll(layerTypes);
        }
        if (renderer == null && rendererService != null) {
            renderer = rendererService.createModelRenderer(rendererService.getDefaultFlavor());
        }
        if (renderer != null) {
            renderer.setModel(model);
            renderer.setDecorators(new ArrayList<>(decorators));
            if (language != null) {
                renderer.setLanguages(List.of(language));
            }
        }
        canvas.updateSize();
        fireModelEvent(ModelingModelEvent.MODEL, true);
        fireChange();
    }

    public void setEdgeRouters(List<EdgeRouter> edgeRouters) {
        replace(this.edgeRouters, edgeRouters);
    }

    public void setDrawableFactories(List<DrawableFactory> drawableFactories) {
        replace(this.drawableFactories, drawableFactories);
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        replace(this.lafs, lafs);
    }

    public void setModelingRules(List<ModelingRules> rules) {
        replace(this.rules, rules);
    }

    /**
     * The decorators draw their marks on the model from the next drawing on.
     */
    public void setModelDecorators(List<ModelDecorator> decorators) {
        replace(this.decorators, decorators);
        if (renderer != null) {
            renderer.setDecorators(new ArrayList<>(this.decorators));
            canvas.repaint();
        }
    }

    public void setWidgetFactory(WidgetFactory widgetFactory) {
        this.widgetFactory = widgetFactory;
    }

    /**
     * The actions of the providers are offered in the context menu.
     */
    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        replace(this.actionProviders, actionProviders);
    }

    private static <T> void replace(List<T> target, List<? extends T> source) {
        target.clear();
        if (source != null) {
            target.addAll(source);
        }
    }

    @Override
    public MTCompleteModel getContent() {
        return revisions.getModel();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public String getTitle() {
        MTCompleteModel model = getContent();
        if (model == null) {
            return "";
        }
        String title = language == null ? model.getTitle() : model.getTitle(language);
        return title == null ? "" : title;
    }

    @Override
    public Icon getIcon(int dimension) {
        MTCompleteModel model = getContent();
        if (model == null || iconFactory == null) {
            return null;
        }
        return iconFactory.createDrawableIcon(model.getType(), new Dimension(dimension, dimension));
    }

    @Override
    public void setLanguage(MTLanguage language) {
        this.language = language;
        if (renderer != null && language != null) {
            renderer.setLanguages(List.of(language));
        }
        canvas.updateSize();
        fireModelEvent(ModelingModelEvent.LANGUAGE, false);
        fireChange();
    }

    /**
     * The page changes nothing in the model, so it can always be closed.
     */
    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public Callable<Boolean> getSaveCallable() {
        return () -> true;
    }

    @Override
    public void dispose() {
        revisions.removeRevisionListener(revisionListener);
        for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listeners.remove(ChangeListener.class, listener);
        }
        for (ModelingModelListener listener : listeners.getListeners(ModelingModelListener.class)) {
            listeners.remove(ModelingModelListener.class, listener);
        }
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        listeners.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(ChangeListener.class, cl);
    }

    @Override
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        this.remoteChangeHandler = handler;
        return true;
    }

    @Override
    public void addModelingModelListener(ModelingModelListener listener) {
        listeners.add(ModelingModelListener.class, listener);
    }

    @Override
    public List<MTLayerType> getLayerTypes() {
        return new ArrayList<>(layerTypes);
    }

    @Override
    public void setVisibleLayerTypes(List<MTLayerType> layerTypes) {
        visibleLayerTypes.clear();
        visibleLayerTypes.addAll(layerTypes);
        canvas.repaint();
    }

    @Override
    public void setLayerTypeOpacity(MTLayerType layerType, float opacity) {
        opacities.put(layerType, Math.max(0f, Math.min(1f, opacity)));
        canvas.repaint();
    }

    private void fireChange() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }

    private void fireModelEvent(int id, boolean loaded) {
        ModelingModelEvent event = new ModelingModelEvent(this, id);
        for (ModelingModelListener listener : listeners.getListeners(ModelingModelListener.class)) {
            if (loaded) {
                listener.modelLoaded(event);
            } else {
                listener.languageChanged(event);
            }
        }
    }

    /**
     * Draws the layers of the visible types, each group of layers with its own opacity.
     */
    private void render(Graphics2D g) {
        MTCompleteModel model = getContent();
        if (renderer == null || model == null) {
            return;
        }
        Map<Float, List<MTCompleteLayer>> byOpacity = new HashMap<>();
        for (MTCompleteLayer layer : model.getLayers()) {
            MTLayerType type = layer.getLayerType();
            if (type == null || visibleLayerTypes.contains(type)) {
                float opacity = type == null ? 1f : opacities.getOrDefault(type, 1f);
                byOpacity.computeIfAbsent(opacity, o -> new ArrayList<>()).add(layer);
            }
        }
        try {
            for (Map.Entry<Float, List<MTCompleteLayer>> entry : byOpacity.entrySet()) {
                Graphics2D layerGraphics = (Graphics2D) g.create();
                try {
                    layerGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, entry.getKey()));
                    renderer.setLayers(entry.getValue());
                    renderer.render(layerGraphics);
                } finally {
                    layerGraphics.dispose();
                }
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Failed to draw the model", ex);
            if (remoteChangeHandler != null) {
                remoteChangeHandler.unknownError(ex);
            }
        }
    }

    /**
     * @return the visible layers drawn on a white image the size of the model
     */
    private BufferedImage createImage() {
        Dimension size = canvas.getModelSize();
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            render(g);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * @return the vertex of a visible layer at the point, the topmost first, or null
     */
    private MTCompleteVertex findVertex(Point point) {
        MTCompleteModel model = getContent();
        if (model == null) {
            return null;
        }
        MTCompleteVertex found = null;
        Collection<MTCompleteVertex> vertices = model.getVertices();
        for (MTCompleteVertex vertex : vertices) {
            MTLayerType type = vertex.getLayer() == null ? null : vertex.getLayer().getLayerType();
            if ((type == null || visibleLayerTypes.contains(type)) && vertex.getBounds() != null
                    && vertex.getBounds().contains(point)) {
                found = vertex;
            }
        }
        return found;
    }

    private JPopupMenu createContextMenu(MTCompleteVertex vertex, Point point) {
        JPopupMenu menu = new JPopupMenu();
        MTCompleteModel model = getContent();
        for (ModelingActionProvider provider : actionProviders) {
            List<? extends ModelingAction> actions = vertex != null
                    ? provider.getActionsForCompleteVertex(vertex, canvas, point)
                    : provider.getActionsForCompleteModel(model, canvas, point);
            for (ModelingAction action : actions) {
                menu.add(action.getSwingAction());
            }
        }
        if (vertex == null && config.isLayersEnabled() && !layerTypes.isEmpty()) {
            if (menu.getComponentCount() > 0) {
                menu.addSeparator();
            }
            menu.add(new AbstractAction(langBundle.getString("ModelingPage.layers")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LayerPopup popup = new LayerPopup(SwingUtilities.getWindowAncestor(canvas), ModelingPage.this,
                            store);
                    popup.show(canvas, point.x, point.y);
                }
            });
        }
        if (vertex == null && config.isCopyAsImageEnabled()) {
            menu.add(new AbstractAction(langBundle.getString("ModelingPage.copyAsImage")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                            new ImageSelection(createImage()), null);
                }
            });
        }
        return menu;
    }

    private final class CanvasMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                MTCompleteVertex vertex = findVertex(e.getPoint());
                if (vertex != null && shell != null) {
                    Point screen = e.getLocationOnScreen();
                    shell.edit(vertex, screen.x, screen.y, EDIT_CONTEXT);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            showMenu(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showMenu(e);
        }

        private void showMenu(MouseEvent e) {
            if (e.isPopupTrigger()) {
                JPopupMenu menu = createContextMenu(findVertex(e.getPoint()), e.getPoint());
                if (menu.getComponentCount() > 0) {
                    menu.show(canvas, e.getX(), e.getY());
                }
            }
        }
    }

    /**
     * The surface the model is drawn on; as large as the model, plus a margin where margins are
     * shown.
     */
    private final class Canvas extends JComponent {

        Canvas() {
            setOpaque(true);
            setBackground(Color.WHITE);
        }

        Dimension getModelSize() {
            Dimension size = renderer == null || getContent() == null ? null : renderer.getDimension();
            return size == null ? new Dimension(0, 0) : size;
        }

        void updateSize() {
            Dimension size = getModelSize();
            int margin = config.isMarginsEnabled() && Margin.instance().isEnabled() ? MARGIN : 0;
            setPreferredSize(new Dimension(size.width + margin, size.height + margin));
            revalidate();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                if (config.isGridEnabled() && Grid.instance().isEnabled()) {
                    g.setColor(SystemColor.controlHighlight);
                    for (int x = 0; x < getWidth(); x += GRID_SIZE) {
                        for (int y = 0; y < getHeight(); y += GRID_SIZE) {
                            g.drawLine(x, y, x, y);
                        }
                    }
                }
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                render(g);
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * An image on the clipboard.
     */
    private static final class ImageSelection implements Transferable {

        private final Image image;

        ImageSelection(Image image) {
            this.image = image;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.imageFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
