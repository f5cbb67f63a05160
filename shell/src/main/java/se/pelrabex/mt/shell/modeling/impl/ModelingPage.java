/*
 * Runs an interactive model editor: a palette of tool buttons beside a scrolling canvas, on which
 * the model renderer draws the visible layers of the model that the revisions model holds. Mouse
 * and key listeners drive a small drag state machine (pressed point, dragged point, drag mode,
 * resize corner, connect source) over a shared selection with a lead vertex, and turn finished
 * gestures into ModelEdits calls. Every change goes through edit, which reports refusals and
 * failures and then always runs modelChanged to refresh layers, listeners, selection and canvas
 * size. reload rebuilds layers, renderer settings and palette whenever the revisions model reports
 * a model change.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.LayerPopup;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapManager;
import se.pelrabex.mt.ui.colors.UIColorChooser;

/**
 * The modelling editor of a model drawn by a model renderer. The user places the symbols of the
 * model's language from the palette, connects them with its relations, selects, moves, resizes,
 * renames and deletes them as the modelling rules and look and feels allow, hides and fades the
 * layers, copies the model as an image and reaches the actions of the action providers for the
 * symbol, relation or model with the context menu and their shortcuts. Each change is saved through
 * the store. The editor configuration tells which of the features the page offers.
 */
public class ModelingPage implements Page<MTCompleteModel>, ModelingModel {

    private static final Logger LOG = Logger.getLogger(ModelingPage.class.getName());

    /**
     * Spacing of the grid dots, the arrow-key step (STEP), and the unit of the extra room added
     * around the model.
     */
    private static final int GRID_SIZE = 10;
    /**
     * Added to the canvas size only while margins are enabled both by the config and by the global
     * Margin setting.
     */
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

    /**
     * Drag modes: the press picks one, the motion listener repaints its preview, and the release
     * carries it out and sets the mode back to NONE.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int RESIZE = 2;
    private static final int CONNECT = 3;
    private static final int BAND = 4;

    /**
     * Size in pixels of a handle square, the reach of a corner hit on either side of the corner,
     * and the width of the band around an edge path that counts as a hit on the edge.
     */
    private static final int HANDLE = 6;
    /**
     * The arrow-key move without Shift, and the smallest width and height that resizing gives a
     * vertex.
     */
    private static final int STEP = GRID_SIZE;
    private static final int SMALL_STEP = 1;
    /**
     * Colour of the selection outlines, handles and drag previews.
     */
    private static final Color SELECTION = new Color(0, 120, 215);

    private final EditorConfig config;
    private final Shell shell;
    private final DrawableIconFactory iconFactory;
    private final RevisionsModel revisions;
    private final MTStore store;
    private final ResourceBundle langBundle;
    private final RendererService rendererService;
    /**
     * Holds both the ChangeListeners and the ModelingModelListeners, told apart by their class
     * key.
     */
    private final EventListenerList listeners = new EventListenerList();
    private final RevisionsModel.RevisionListener revisionListener;
    private final Canvas canvas = new Canvas();
    private final JPanel palette = new JPanel();
    private final JPanel component = new JPanel(new BorderLayout());
    /**
     * Both trackers are null outside the extension framework; services() then gives no services.
     */
    private final ServiceTracker modelListeners;
    private final ServiceTracker selectionListeners;

    /**
     * May stay null until reload takes a renderer from the renderer service; drawing and model
     * size then fall back to nothing and 0×0.
     */
    private ModelRenderer<Graphics2D> renderer;
    private MTRemoteChangeHandler remoteChangeHandler;
    private MTLanguage language;
    /**
     * All layer types known for the model, sorted by z-order; only types the model gains are
     * added, until reload clears the list.
     */
    private final List<MTLayerType> layerTypes = new ArrayList<>();
    /**
     * Layers without a type are drawn no matter what this set holds.
     */
    private final Set<MTLayerType> visibleLayerTypes = new LinkedHashSet<>();
    /**
     * A layer type missing from this map is drawn opaque (1).
     */
    private final Map<MTLayerType, Float> opacities = new HashMap<>();
    /**
     * These four lists are the same objects that the constructor gives to ModelEdits, and the
     * setters change their contents in place, so the edits always use the current routers, look
     * and feels and rules.
     */
    private final List<EdgeRouter> edgeRouters = new ArrayList<>();
    private final List<DrawableFactory> drawableFactories = new ArrayList<>();
    private final List<ModelingLookAndFeel> lafs = new ArrayList<>();
    private final List<ModelingRules> rules = new ArrayList<>();
    private final List<ModelDecorator> decorators = new ArrayList<>();
    private final List<ModelingActionProvider> actionProviders = new ArrayList<>();
    private final ModelEdits edits;
    private final SnapManager snapManager;
    private WidgetFactory widgetFactory;

    /**
     * What the tool of the palette places: a symbol type, an edge type, or null to select.
     */
    private Object tool;
    /**
     * Replaced on each palette rebuild, so buttons from earlier palettes are not in the group.
     */
    private ButtonGroup tools = new ButtonGroup();
    private JToggleButton selectTool;
    private final Set<MTCompleteVertex> selectedVertices = new LinkedHashSet<>();
    private final Set<MTCompleteEdge> selectedEdges = new LinkedHashSet<>();
    /**
     * The vertex that snapping follows during a move and that keys act on first; select sets it,
     * and a press on a vertex that is already selected moves it there.
     */
    private MTCompleteVertex lead;
    /**
     * One of NONE, MOVE, RESIZE, CONNECT or BAND.
     */
    private int drag = NONE;
    /**
     * Canvas coordinates of the press and of the latest drag or release; the preview and the
     * finished gesture both use them.
     */
    private Point pressed;
    private Point dragged;
    /**
     * Resize corner in findCorner's order, valid only while drag is RESIZE.
     */
    private int corner;
    /**
     * The vertex the connect drag started on; cleared on release.
     */
    private MTCompleteVertex connectFrom;
    /**
     * The open rename field, or null; at most one is open at a time.
     */
    private JTextField renameField;

    /**
     * @param config which features the page offers
     * @param shell the shell that opens the models that the page leads to; a drawing board's shell
     *        also gives the snap manager
     * @param modelRenderer draws the model; null to take one from the renderer service
     * @param iconFactory gives the icons of the page and of the types in the palette
     * @param drawableRenderer draws single symbols; the page draws whole models only
     * @param revisions holds the model and tells when another revision is shown
     * @param store gives the language the model is shown in and saves the changes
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
        // Starts in the store's current language; setLanguage changes it later.
        this.language = store.getCurrentLanguage();
        // Hands over the live lists, which are filled later by the setters, so ModelEdits never
        // needs rebuilding.
        this.edits = new ModelEdits(store, rules, lafs, edgeRouters);
        // A drawing board's shell shares its snap manager; any other shell gets a page-owned one,
        // which setModelingLookAndFeels then fills.
        this.snapManager = shell instanceof DrawingBoardShell ? ((DrawingBoardShell) shell).getSnapManager()
                : new SnapManager();
        this.modelListeners = tracker(ModelListener.class);
        this.selectionListeners = tracker(SelectionListener.class);
        if (listener != null) {
            addModelingModelListener(listener);
        }
        // Only modelChanged acts; reload is queued on the event thread, since revision events may
        // come from elsewhere.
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
        JScrollPane scroll = new JScrollPane(canvas);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.getHorizontalScrollBar().setUnitIncrement(16);
        palette.setLayout(new BoxLayout(palette, BoxLayout.Y_AXIS));
        JPanel paletteTop = new JPanel(new BorderLayout());
        paletteTop.add(palette, BorderLayout.NORTH);
        JScrollPane paletteScroll = new JScrollPane(paletteTop, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        paletteScroll.getVerticalScrollBar().setUnitIncrement(16);
        component.add(paletteScroll, BorderLayout.WEST);
        component.add(scroll, BorderLayout.CENTER);
        // One listener object handles presses, clicks, drags and releases, so it can share the
        // drag state between them.
        CanvasMouseListener mouse = new CanvasMouseListener();
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addKeyListener(new CanvasKeyListener());
    }

    /**
     * @return an open tracker of the services of the type, or null outside the extension framework
     */
    private static ServiceTracker tracker(Class<?> type) {
        try {
            // The tracker is opened here and closed in dispose.
            ServiceTracker tracker = ExtensionFramework.createServiceTracker(type.getName());
            tracker.open();
            return tracker;
        } catch (IllegalStateException ex) {
            return null;
        }
    }

    private static Object[] services(ServiceTracker tracker) {
        Object[] services = tracker == null ? null : tracker.getServices();
        // Gives an empty array for a missing tracker or when no service is registered, so callers
        // can loop without null checks.
        return services == null ? new Object[0] : services;
    }

    /**
     * Reads the layers of the current model again, shows all of them opaque, offers the symbol and
     * edge types of the model and redraws it.
     */
    @SuppressWarnings("unchecked")
    public void reload() {
        // Selection and lead are cleared because they may refer to vertices of the previous model.
        MTCompleteModel model = getContent();
        layerTypes.clear();
        visibleLayerTypes.clear();
        opacities.clear();
        selectedVertices.clear();
        selectedEdges.clear();
        lead = null;
        // With layerTypes just emptied, every type of the model counts as new, so all layers
        // become visible and, with opacities cleared, opaque.
        updateLayerTypes();
        // Takes a renderer of the default flavour only once; later reloads reuse it.
        if (renderer == null && rendererService != null) {
            renderer = rendererService.createModelRenderer(rendererService.getDefaultFlavor());
        }
        if (renderer != null) {
            renderer.setModel(model);
            // The colour scheme comes from the current repository at each reload.
            renderer.setColorScheme(store.getCurrentRepository().getCurrentColorScheme());
            // Gives the renderer a copy, so later changes to the page's list reach it only through
            // setModelDecorators.
            renderer.setDecorators(new ArrayList<>(decorators));
            // Without a language the renderer keeps whatever languages it had.
            if (language != null) {
                renderer.setLanguages(List.of(language));
            }
        }
        // Rebuilding the palette also resets the tool to selecting.
        updatePalette();
        // The canvas is resized after the renderer has the new model, because its size comes from
        // renderer.getDimension().
        canvas.updateSize();
        // Listeners may hear modelLoaded twice in one reload: once from updateLayerTypes when
        // types were found, and once here.
        fireModelEvent(ModelingModelEvent.MODEL, true);
        fireChange();
    }

    /**
     * Takes in the layer types that the model has got since they were last read, shown opaque.
     */
    private void updateLayerTypes() {
        // With no model, the known layer types stay as they are.
        MTCompleteModel model = getContent();
        if (model == null) {
            return;
        }
        // Collects the types of the model's layers in layer order first, then any other layer
        // types the model lists, without repeats.
        List<MTLayerType> found = new ArrayList<>();
        for (MTCompleteLayer layer : model.getLayers()) {
            MTLayerType type = layer.getLayerType();
            if (type != null && !found.contains(type)) {
                found.add(type);
            }
        }
        for (MTLayerType type : model.getLayerTypes()) {
            if (!found.contains(type)) {
                found.add(type);
            }
        }
        boolean added = false;
        for (MTLayerType type : found) {
            // Only types seen for the first time are added, and they start visible; types already
            // known keep the visibility the user chose.
            if (!layerTypes.contains(type)) {
                layerTypes.add(type);
                visibleLayerTypes.add(type);
                added = true;
            }
        }
        // List.sort is stable, so types with equal z-order keep the order in which they were
        // found.
        layerTypes.sort((a, b) -> Integer.compare(a.getZOrder(), b.getZOrder()));
        // Listeners are told only when the model gained a layer type.
        if (added) {
            fireModelEvent(ModelingModelEvent.MODEL, true);
        }
    }

    /**
     * Fills the palette with the symbol and edge types of the model's language that the rules
     * accept in the model, where the model may be changed.
     */
    private void updatePalette() {
        palette.removeAll();
        // A fresh group, because the old buttons are dropped with removeAll.
        tools = new ButtonGroup();
        // Any chosen tool is dropped, so the next press selects.
        tool = null;
        MTCompleteModel model = getContent();
        if (model != null) {
            // The select button, with no type, sets the tool to null; it appears whenever there is
            // a model, even a read-only one.
            selectTool = toolButton(null, langBundle.getString("ModelingPage.select"), null);
            selectTool.setSelected(true);
            palette.add(selectTool);
        }
        // Symbol and relation tools are offered only where the model may be changed.
        if (model != null && edits.isModelEditable(model)) {
            addTools(langBundle.getString("ModelingPage.symbols"), edits.acceptedSymbolTypes(model),
                    type -> iconFactory == null ? null
                    : iconFactory.createDrawableIcon(type.getVariants().get(0), new Dimension(24, 24)));
            addTools(langBundle.getString("ModelingPage.relations"), edits.acceptedEdgeTypes(model),
                    type -> iconFactory == null ? null : iconFactory.createDrawableIcon(type, new Dimension(24, 24)));
        }
        palette.revalidate();
        palette.repaint();
        // Tells listeners about symbol and edge types after every rebuild, even if the offer
        // stayed the same.
        fireTypesChanged();
    }

    private <T extends se.pelrabex.extensions.type.Type> void addTools(String title, List<T> types,
            Function<T, Icon> icon) {
        // A list with no types adds neither a heading nor a grid.
        if (types.isEmpty()) {
            return;
        }
        JLabel label = new JLabel(title);
        label.setBorder(BorderFactory.createEmptyBorder(6, 2, 2, 2));
        palette.add(label);
        // Two columns, with as many rows as the types need.
        JPanel grid = new JPanel(new GridLayout(0, 2, 1, 1));
        grid.setAlignmentX(0f);
        for (T type : types) {
            grid.add(toolButton(type, null, icon.apply(type)));
        }
        palette.add(grid);
    }

    private JToggleButton toolButton(Object type, String text, Icon icon) {
        JToggleButton button = new JToggleButton(text, icon);
        if (type != null) {
            button.setToolTipText(((se.pelrabex.extensions.type.Type) type).getName());
            // The type's ID becomes the component name, so the button can be found by type.
            button.setName(((se.pelrabex.extensions.type.Type) type).getID());
        }
        button.setAlignmentX(0f);
        // Keeps clicks on the palette from taking keyboard focus from the canvas.
        button.setFocusable(false);
        button.setMargin(new Insets(2, 2, 2, 2));
        // Choosing a button sets the tool that the next canvas press uses; a type tool shows a
        // crosshair.
        button.addActionListener(e -> {
            tool = type;
            canvas.setCursor(Cursor.getPredefinedCursor(type == null ? Cursor.DEFAULT_CURSOR
                    : Cursor.CROSSHAIR_CURSOR));
        });
        tools.add(button);
        return button;
    }

    /**
     * Back to selecting, once a symbol is placed or an edge drawn.
     */
    private void selectTool() {
        // selectTool is null until a palette is built for a model.
        if (selectTool != null) {
            selectTool.setSelected(true);
        }
        tool = null;
        canvas.setCursor(Cursor.getDefaultCursor());
    }

    public void setEdgeRouters(List<EdgeRouter> edgeRouters) {
        // Changes the shared list in place, so ModelEdits sees the new routers at once.
        replace(this.edgeRouters, edgeRouters);
    }

    public void setDrawableFactories(List<DrawableFactory> drawableFactories) {
        replace(this.drawableFactories, drawableFactories);
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        replace(this.lafs, lafs);
        // The drawing board's shared snap manager is left alone; only the page's own manager gets
        // these look and feels.
        if (!(shell instanceof DrawingBoardShell)) {
            snapManager.setLafs(this.lafs);
        }
    }

    /**
     * The palette offers the types that the rules accept from the next load on.
     */
    public void setModelingRules(List<ModelingRules> rules) {
        // ModelEdits checks changes against these rules at once, but the palette keeps its tools
        // until the next reload.
        replace(this.rules, rules);
    }

    /**
     * The decorators draw their marks on the model from the next drawing on.
     */
    public void setModelDecorators(List<ModelDecorator> decorators) {
        replace(this.decorators, decorators);
        if (renderer != null) {
            // Passes the renderer a copy and repaints, so the new decorators show without a
            // reload.
            renderer.setDecorators(new ArrayList<>(this.decorators));
            canvas.repaint();
        }
    }

    public void setWidgetFactory(WidgetFactory widgetFactory) {
        this.widgetFactory = widgetFactory;
    }

    /**
     * The actions of the providers are offered in the context menu and by their shortcuts.
     */
    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        replace(this.actionProviders, actionProviders);
    }

    /**
     * Keeps the target list object and swaps its contents; a null source empties it.
     */
    private static <T> void replace(List<T> target, List<? extends T> source) {
        target.clear();
        if (source != null) {
            target.addAll(source);
        }
    }

    @Override
    public MTCompleteModel getContent() {
        // The page never holds a model of its own; it always reads the one the revisions model has
        // now.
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
        // Without a language the model's default title is used; a null title becomes "".
        String title = language == null ? model.getTitle() : model.getTitle(language);
        return title == null ? "" : title;
    }

    @Override
    public Icon getIcon(int dimension) {
        MTCompleteModel model = getContent();
        if (model == null || iconFactory == null) {
            return null;
        }
        // The icon is that of the model's type, square at the size asked for.
        return iconFactory.createDrawableIcon(model.getType(), new Dimension(dimension, dimension));
    }

    @Override
    public void setLanguage(MTLanguage language) {
        // A null language is stored but not passed to the renderer, which keeps its previous
        // languages.
        this.language = language;
        if (renderer != null && language != null) {
            renderer.setLanguages(List.of(language));
        }
        // Titles in the new language may change the model's size, so the canvas is resized.
        canvas.updateSize();
        // fireModelEvent with false calls languageChanged with the LANGUAGE ID.
        fireModelEvent(ModelingModelEvent.LANGUAGE, false);
        fireChange();
    }

    /**
     * Each change is saved through the store as it is made, so the page can always be closed.
     */
    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public boolean isSaved() {
        // Always true, for the same reason canClose is.
        return true;
    }

    @Override
    public Callable<Boolean> getSaveCallable() {
        // Nothing is left to save, so the save task just reports success.
        return () -> true;
    }

    @Override
    public void dispose() {
        // The revision listener is removed before the revisions model is disposed, so no reload
        // can be queued during disposal.
        revisions.removeRevisionListener(revisionListener);
        // The page disposes the revisions model it was given.
        revisions.dispose();
        for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listeners.remove(ChangeListener.class, listener);
        }
        for (ModelingModelListener listener : listeners.getListeners(ModelingModelListener.class)) {
            listeners.remove(ModelingModelListener.class, listener);
        }
        // Closes only the trackers that were opened; both are null outside the extension
        // framework.
        for (ServiceTracker tracker : new ServiceTracker[]{modelListeners, selectionListeners}) {
            if (tracker != null) {
                tracker.close();
            }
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
        // Replaces the handler used by fail and render, and reports that it was accepted.
        this.remoteChangeHandler = handler;
        return true;
    }

    @Override
    public void addModelingModelListener(ModelingModelListener listener) {
        listeners.add(ModelingModelListener.class, listener);
    }

    @Override
    public List<MTLayerType> getLayerTypes() {
        // Returns a copy, so callers cannot reorder or change the page's list.
        return new ArrayList<>(layerTypes);
    }

    @Override
    public void setVisibleLayerTypes(List<MTLayerType> layerTypes) {
        visibleLayerTypes.clear();
        // Replaces the whole visible set; every known type not in the list is hidden, while layers
        // without a type stay shown.
        visibleLayerTypes.addAll(layerTypes);
        canvas.repaint();
    }

    @Override
    public void setLayerTypeOpacity(MTLayerType layerType, float opacity) {
        // Clamps to the range 0–1, for example 1.4 becomes 1 and −0.2 becomes 0.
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
            // Only two callbacks are reached from here: true calls modelLoaded and false calls
            // languageChanged; the event's ID tells the rest.
            if (loaded) {
                listener.modelLoaded(event);
            } else {
                listener.languageChanged(event);
            }
        }
    }

    private void fireTypesChanged() {
        ModelingModelEvent event = new ModelingModelEvent(this, ModelingModelEvent.TYPES);
        for (ModelingModelListener listener : listeners.getListeners(ModelingModelListener.class)) {
            // Symbol and edge types are rebuilt together, so each listener hears of both with the
            // same TYPES event.
            listener.symbolTypesChanged(event);
            listener.edgeTypesChanged(event);
        }
    }

    /**
     * Tells the page's listeners and the model listeners of the model's type that the model has
     * changed, and draws it again.
     */
    private void modelChanged() {
        MTCompleteModel model = getContent();
        // Picks up layer types the change may have added, for example the layer of a newly placed
        // symbol.
        updateLayerTypes();
        ModelingModelEvent event = new ModelingModelEvent(this, ModelingModelEvent.MODEL);
        for (ModelingModelListener listener : listeners.getListeners(ModelingModelListener.class)) {
            listener.modelChanged(event);
        }
        for (Object service : services(modelListeners)) {
            ModelListener listener = (ModelListener) service;
            // Model listeners are filtered by the model's type and receive the page's error
            // handler for their failures.
            if (model != null && listener.supportsModel(model.getType())) {
                listener.modelChanged(model, false, errorHandler());
            }
        }
        // Drops selected items the change removed, for example after a delete, so the selection
        // never points outside the model.
        selectedVertices.removeIf(vertex -> !model.getVertices().contains(vertex));
        selectedEdges.removeIf(edge -> !model.getEdges().contains(edge));
        // Resizing also repaints, so every change is drawn.
        canvas.updateSize();
        fireChange();
    }

    private void select(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, boolean add) {
        // Without add, the new items replace the selection.
        if (!add) {
            selectedVertices.clear();
            selectedEdges.clear();
        }
        selectedVertices.addAll(vertices);
        selectedEdges.addAll(edges);
        // Adding vertices makes the first of them the lead; adding none keeps the lead only while
        // it is still selected, otherwise the lead becomes null.
        lead = vertices.isEmpty() ? (selectedVertices.contains(lead) ? lead : null)
                : vertices.iterator().next();
        fireSelection();
        canvas.repaint();
    }

    private void fireSelection() {
        MTCompleteModel model = getContent();
        // Snapshots the selection, so listeners keep what was selected at this moment even after
        // it changes.
        List<MTCompleteVertex> vertices = new ArrayList<>(selectedVertices);
        List<MTCompleteEdge> edges = new ArrayList<>(selectedEdges);
        MTCompleteVertex leadSelection = lead;
        Selection selection = new Selection() {
            @Override
            public MTCompleteModel getModel() {
                return model;
            }

            @Override
            public MTCompleteVertex getLeadSelection() {
                return leadSelection;
            }

            @Override
            public Collection<MTCompleteVertex> getVertices() {
                return vertices;
            }

            @Override
            public Collection<MTCompleteEdge> getEdges() {
                return edges;
            }
        };
        // Each selection listener gets the same snapshot.
        for (Object service : services(selectionListeners)) {
            ((SelectionListener) service).selectionChanged(selection);
        }
    }

    /**
     * A change of the model, saved through the store.
     */
    private interface Edit {

        /**
         * May throw a refusal, a store failure or any other exception; edit sorts them out.
         */
        void run() throws Exception;
    }

    /**
     * Makes the change; a change that the rules refuse is told to the user with the rule's
     * message, one that fails is told to the remote change handler and the listeners.
     */
    private void edit(Edit edit) {
        try {
            // Runs on the calling thread, which for gestures is the event thread.
            edit.run();
        } catch (ModelEdits.RefusedException ex) {
            notify(langBundle.getString("ModelingPage.refused"), ex.getMessage());
        } catch (Exception ex) {
            fail(ex);
        }
        // Runs even after a refusal or failure, so the page redraws and reports whatever the store
        // holds now.
        modelChanged();
    }

    /**
     * Tells the user beside the canvas, without holding up the editor.
     */
    private void notify(String title, String message) {
        // Placed over the canvas, with the message as a warning.
        JDialog dialog = new JOptionPane(message, JOptionPane.WARNING_MESSAGE).createDialog(canvas, title);
        // Not modal, so the user can keep working while the notice is open.
        dialog.setModal(false);
        dialog.setVisible(true);
    }

    private void fail(Throwable error) {
        LOG.log(Level.WARNING, "Failed to change the model", error);
        // Remote change exceptions and all other errors go to separate methods of the handler;
        // with no handler, the error is only logged and shown.
        if (remoteChangeHandler != null && error instanceof MTRemoteChangeException) {
            remoteChangeHandler.remoteChangeException((MTRemoteChangeException) error);
        } else if (remoteChangeHandler != null) {
            remoteChangeHandler.unknownError(error);
        }
        ModelingModelEvent event = new ModelingModelEvent(this, ModelingModelEvent.MODEL);
        // Listeners hear modelFailed with the MODEL ID whatever failed.
        for (ModelingModelListener listener : listeners.getListeners(ModelingModelListener.class)) {
            listener.modelFailed(event);
        }
        notify(langBundle.getString("ModelingPage.failed"), String.valueOf(error.getLocalizedMessage()));
    }

    /**
     * @return the handler of the failures of the actions' and listeners' queued changes
     */
    private MTRemoteChangeHandler errorHandler() {
        // A new handler each time, which sends both kinds of failure to fail, so queued failures
        // are logged, reported and shown like direct ones.
        return new MTRemoteChangeHandler() {
            @Override
            public void remoteChangeException(MTRemoteChangeException exception) {
                fail(exception);
            }

            @Override
            public void unknownError(Throwable error) {
                fail(error);
            }
        };
    }

    /**
     * Draws the layers of the visible types, each group of layers with its own opacity.
     */
    private void render(Graphics2D g) {
        MTCompleteModel model = getContent();
        if (renderer == null || model == null) {
            return;
        }
        // Only neighbouring layers share a group: opacities 1, 1, 0.5, 1 give three groups, [1,
        // 1], [0.5] and [1], drawn in layer order.
        List<Map.Entry<Float, List<MTCompleteLayer>>> byOpacity = new ArrayList<>();
        for (MTCompleteLayer layer : model.getLayers()) {
            MTLayerType type = layer.getLayerType();
            // Layers without a type are always drawn, and drawn opaque.
            if (type == null || visibleLayerTypes.contains(type)) {
                float opacity = type == null ? 1f : opacities.getOrDefault(type, 1f);
                if (byOpacity.isEmpty() || byOpacity.get(byOpacity.size() - 1).getKey() != opacity) {
                    byOpacity.add(new AbstractMap.SimpleEntry<>(opacity, new ArrayList<>()));
                }
                byOpacity.get(byOpacity.size() - 1).getValue().add(layer);
            }
        }
        try {
            for (Map.Entry<Float, List<MTCompleteLayer>> entry : byOpacity) {
                // Each group draws on its own copy of the graphics, so one group's composite does
                // not carry over to the next.
                Graphics2D layerGraphics = (Graphics2D) g.create();
                try {
                    layerGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, entry.getKey()));
                    // The renderer draws only the layers last set, so each group sets its layers
                    // right before drawing.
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
        // Width and height are at least 1, because BufferedImage rejects zero sizes, for example
        // for an empty model.
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // The RGB image has no alpha, so it is filled white; the copy shows the visible layers
            // at their opacities, without grid or selection.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            render(g);
        } finally {
            g.dispose();
        }
        return image;
    }

    private boolean isVisible(MTCompleteVertex vertex) {
        MTLayerType type = vertex.getLayer() == null ? null : vertex.getLayer().getLayerType();
        // A vertex of a hidden layer type, or one without bounds, is neither hit nor selectable by
        // a band.
        return (type == null || visibleLayerTypes.contains(type)) && vertex.getBounds() != null;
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
        for (MTCompleteVertex vertex : model.getVertices()) {
            // A later vertex replaces the one found when its z-order is at least as high, or when
            // it lies inside the one found; so a symbol inside a holder is picked even if its
            // z-order is lower.
            if (isVisible(vertex) && vertex.getBounds().contains(point)
                    && (found == null || vertex.getZOrder() >= found.getZOrder()
                    || found.getBounds().contains(vertex.getBounds()))) {
                found = vertex;
            }
        }
        return found;
    }

    /**
     * @return the visible edge whose path passes the point, or null
     */
    private MTCompleteEdge findEdge(Point point) {
        MTCompleteModel model = getContent();
        if (model == null) {
            return null;
        }
        // A stroke HANDLE pixels wide turns the path into a band, and a point within about 3 px of
        // the line counts as a hit.
        Stroke near = new BasicStroke(HANDLE);
        for (MTCompleteEdge edge : model.getEdges()) {
            // Skips hidden edges, edges with an end on a hidden vertex, and paths with fewer than
            // two control points; the first match in model order wins.
            if (edge.isVisible() && isVisible(edge.getFrom()) && isVisible(edge.getTo())
                    && edge.getPath().getControlPoints().size() > 1
                    && near.createStrokedShape(edge.getPath().createShape()).contains(point)) {
                return edge;
            }
        }
        return null;
    }

    /**
     * @return the corner (0 top left, 1 top right, 2 bottom right, 3 bottom left) of the resize
     * handle of the only selected vertex at the point, or -1
     */
    private int findCorner(Point point) {
        // Handles exist only when exactly one vertex and no edge is selected.
        if (selectedVertices.size() != 1 || !selectedEdges.isEmpty()) {
            return -1;
        }
        MTCompleteVertex vertex = selectedVertices.iterator().next();
        if (!edits.isSizeEditable(vertex)) {
            return -1;
        }
        Point[] corners = corners(vertex.getBounds());
        for (int i = 0; i < corners.length; i++) {
            // A press within HANDLE pixels of a corner on both axes hits it: with a corner at
            // (100, 50), the point (104, 47) gives that corner.
            if (Math.abs(corners[i].x - point.x) <= HANDLE && Math.abs(corners[i].y - point.y) <= HANDLE) {
                return i;
            }
        }
        return -1;
    }

    private static Point[] corners(Rectangle r) {
        return new Point[]{new Point(r.x, r.y), new Point(r.x + r.width, r.y),
            new Point(r.x + r.width, r.y + r.height), new Point(r.x, r.y + r.height)};
    }

    /**
     * @return the bounds with the corner dragged by the offset, at least one grid step large
     */
    private static Rectangle resized(Rectangle bounds, int corner, int dx, int dy) {
        // Each corner moves the two sides that meet there: corner 2 moves the right and bottom
        // sides, corner 0 the left and top.
        int left = bounds.x + (corner == 0 || corner == 3 ? dx : 0);
        int right = bounds.x + bounds.width + (corner == 1 || corner == 2 ? dx : 0);
        int top = bounds.y + (corner == 0 || corner == 1 ? dy : 0);
        int bottom = bounds.y + bounds.height + (corner == 2 || corner == 3 ? dy : 0);
        // Keeps the box at least STEP large, anchored at the side that did not move: bounds (10,
        // 10, 50, 30) with corner 2 dragged by dx −45 give right 15, so the result is (5, 10, 10,
        // 30).
        return new Rectangle(Math.min(left, right - STEP), Math.min(top, bottom - STEP),
                Math.max(STEP, right - left), Math.max(STEP, bottom - top));
    }

    /**
     * @return the movable selected vertices
     */
    private List<MTCompleteVertex> movable() {
        // Keeps the selection's order, so the first movable vertex stays first.
        List<MTCompleteVertex> movable = new ArrayList<>();
        for (MTCompleteVertex vertex : selectedVertices) {
            if (edits.isMovable(vertex)) {
                movable.add(vertex);
            }
        }
        return movable;
    }

    /**
     * @return the offset of a move of the selection by the drag, aligned by the snap manager
     */
    private Point moveOffset() {
        // The raw offset is the drag so far from the press.
        Point offset = new Point(dragged.x - pressed.x, dragged.y - pressed.y);
        // Snapping follows the lead only; without a movable lead the offset is the raw drag.
        if (lead != null && edits.isMovable(lead)) {
            Rectangle bounds = lead.getBounds();
            bounds.translate(offset.x, offset.y);
            // The snap manager sees every vertex that would move, holder contents included, and
            // gives the correction that aligns the lead's moved bounds; the correction is added to
            // the offset.
            Point snap = snapManager.snap(getContent(), edits.moving(getContent(), selectedVertices), bounds);
            offset.translate(snap.x, snap.y);
        }
        return offset;
    }

    private void delete() {
        // Does nothing when nothing is selected, when the model may not be changed, or when any
        // selected vertex may not be changed.
        if (selectedVertices.isEmpty() && selectedEdges.isEmpty() || !edits.isModelEditable(getContent())
                || !selectedVertices.stream().allMatch(edits::isVertexEditable)) {
            return;
        }
        // Copies are taken because modelChanged, run by edit, changes the selection sets.
        List<MTCompleteVertex> vertices = new ArrayList<>(selectedVertices);
        List<MTCompleteEdge> edges = new ArrayList<>(selectedEdges);
        edit(() -> edits.remove(getContent(), vertices, edges));
    }

    /**
     * Opens a text field over the vertex, where it may be changed, in which the user renames its
     * symbol; Enter or leaving the field renames it, Escape leaves it as it was.
     */
    private void startRename(MTCompleteVertex vertex) {
        // A vertex that may not be changed opens no field.
        if (!edits.isVertexEditable(vertex)) {
            return;
        }
        // Closes any open field without renaming before the new one opens.
        stopRename(false);
        Rectangle bounds = language == null ? null : vertex.getLabelBounds(language);
        // Label bounds narrower than 40 or lower than 10 pixels, or no label, fall back to the
        // vertex bounds.
        if (bounds == null || bounds.width < 40 || bounds.height < 10) {
            bounds = vertex.getBounds();
        }
        JTextField field = new JTextField(vertex.getSymbol().getRawTitle(language));
        int height = field.getPreferredSize().height;
        // The field is centred vertically on the bounds and is at least 80 pixels wide.
        field.setBounds(bounds.x, (int) bounds.getCenterY() - height / 2, Math.max(80, bounds.width), height);
        field.selectAll();
        field.addActionListener(e -> stopRename(true));
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    stopRename(false);
                }
            }
        });
        // Leaving the field, for example by clicking the canvas, renames just as Enter does.
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                stopRename(true);
            }
        });
        // The vertex rides on the field, so stopRename knows which symbol to rename.
        field.putClientProperty(MTCompleteVertex.class, vertex);
        renameField = field;
        // The canvas has no layout manager, so the field stays at the bounds set above.
        canvas.add(field);
        canvas.revalidate();
        canvas.repaint();
        field.requestFocusInWindow();
    }

    private void stopRename(boolean rename) {
        JTextField field = renameField;
        if (field == null) {
            return;
        }
        // Cleared before the field is removed, because removing it loses focus and calls
        // stopRename again, which then finds no field and returns.
        renameField = null;
        canvas.remove(field);
        canvas.repaint();
        canvas.requestFocusInWindow();
        MTCompleteVertex vertex = (MTCompleteVertex) field.getClientProperty(MTCompleteVertex.class);
        String title = field.getText().trim();
        // An empty or unchanged title makes no edit.
        if (rename && !title.isEmpty() && !title.equals(vertex.getSymbol().getRawTitle(language))) {
            edit(() -> edits.rename(vertex, language, title));
        }
    }

    /**
     * Runs the action with the page's error handler, if it is enabled.
     */
    private void run(ModelingAction action) {
        // The error handler is given before isEnabled is asked, so an action that looks at its
        // value sees it.
        prepare(action);
        if (action.getSwingAction().isEnabled()) {
            // The event comes from the canvas, with no command string.
            action.getSwingAction().actionPerformed(new ActionEvent(canvas, ActionEvent.ACTION_PERFORMED, null));
            canvas.repaint();
        }
    }

    /**
     * Hands the action the handler of the failures of what it saves.
     */
    private void prepare(ModelingAction action) {
        // Actions read the handler under the "error-handler" key.
        action.getSwingAction().putValue("error-handler", errorHandler());
    }

    /**
     * @return the actions of the providers for the vertex, edge or, without either, the model
     */
    private List<ModelingAction> actions(MTCompleteVertex vertex, MTCompleteEdge edge, Point point) {
        List<ModelingAction> actions = new ArrayList<>();
        for (ModelingActionProvider provider : actionProviders) {
            // A vertex wins over an edge; only with neither are the model's actions asked for.
            if (vertex != null) {
                actions.addAll(provider.getActionsForCompleteVertex(vertex, canvas, point));
            } else if (edge != null) {
                actions.addAll(provider.getActionsForCompleteEdge(edge, canvas, point));
            } else {
                actions.addAll(provider.getActionsForCompleteModel(getContent(), canvas, point));
            }
        }
        return actions;
    }

    /**
     * @return the action that a provider runs for the key stroke or double click on the vertex,
     * edge or model, or null
     */
    private ModelingAction shortcut(MTCompleteVertex vertex, MTCompleteEdge edge, KeyStroke ks, boolean doubleClick,
            Point point) {
        // Providers are asked in list order and the first action given wins, so provider order
        // decides between clashing shortcuts.
        for (ModelingActionProvider provider : actionProviders) {
            ModelingAction action = vertex != null
                    ? provider.getShortcutActionForCompleteVertex(vertex, ks, doubleClick, canvas, point)
                    : edge != null ? provider.getShortcutActionForCompleteEdge(edge, ks, doubleClick, canvas, point)
                    : provider.getShortcutActionForCompleteModel(getContent(), ks, doubleClick, canvas, point);
            if (action != null) {
                return action;
            }
        }
        return null;
    }

    /**
     * @return the action among these, in their groups too, whose accelerator is the key stroke
     */
    private ModelingAction withAccelerator(List<? extends ModelingAction> actions, KeyStroke ks) {
        for (ModelingAction action : actions) {
            if (action instanceof ModelingActionGroup) {
                // Lazy groups are not searched, so their actions cannot be reached by accelerator
                // from here.
                if (!(action instanceof LazyModelingActionGroup)) {
                    ModelingAction found = withAccelerator(((ModelingActionGroup) action).getModelingActions(), ks);
                    if (found != null) {
                        return found;
                    }
                }
            } else if (ks.equals(action.getSwingAction().getValue(Action.ACCELERATOR_KEY))) {
                return action;
            }
        }
        return null;
    }

    /**
     * Adds the actions to the menu: a group with a title becomes a sub-menu of its actions, filled
     * when it is opened, a group without one a section of the menu, set apart where it says so.
     */
    private void addActions(JPopupMenu menu, List<? extends ModelingAction> actions) {
        for (ModelingAction action : actions) {
            // Groups get the error handler too, as do actions added later to a sub-menu.
            prepare(action);
            if (action instanceof ModelingActionGroup) {
                ModelingActionGroup group = (ModelingActionGroup) action;
                Object title = group.getSwingAction().getValue(Action.NAME);
                // A separated group is fenced off before and after; separate skips a separator
                // that would sit at the top or repeat one.
                if (group.isSeparated()) {
                    separate(menu);
                }
                if (title != null && !title.toString().isEmpty()) {
                    JMenu sub = new JMenu(title.toString());
                    sub.setIcon((Icon) group.getSwingAction().getValue(Action.SMALL_ICON));
                    sub.addMenuListener(new MenuListener() {
                        @Override
                        public void menuSelected(MenuEvent e) {
                            // Filled only on the first opening; later openings show the same
                            // items.
                            if (sub.getItemCount() == 0) {
                                addActions(sub.getPopupMenu(), group.getModelingActions());
                                trim(sub.getPopupMenu());
                            }
                        }

                        @Override
                        public void menuDeselected(MenuEvent e) {
                        }

                        @Override
                        public void menuCanceled(MenuEvent e) {
                        }
                    });
                    menu.add(sub);
                } else {
                    // A group without a title is added inline as a section of this menu.
                    addActions(menu, group.getModelingActions());
                }
                if (group.isSeparated()) {
                    separate(menu);
                }
            } else {
                // Actions that carry a selected state become check items.
                JMenuItem item = action.getSwingAction().getValue(Action.SELECTED_KEY) != null
                        ? new JCheckBoxMenuItem() : new JMenuItem();
                // Added before the action, so the item, which tells the last added first, tells
                // it after the action: what the action changed is drawn and told to the listeners.
                item.addActionListener(e -> modelChanged());
                item.setAction(action.getSwingAction());
                menu.add(item);
            }
        }
    }

    /**
     * Ends the section of the menu, unless it is empty or already ended.
     */
    private static void separate(JPopupMenu menu) {
        // Adds nothing to an empty menu or after another separator, so sections never leave double
        // lines.
        int count = menu.getComponentCount();
        if (count > 0 && !(menu.getComponent(count - 1) instanceof JPopupMenu.Separator)) {
            menu.addSeparator();
        }
    }

    private JMenuItem item(String key, KeyStroke accelerator, Runnable run) {
        JMenuItem item = new JMenuItem(new AbstractAction(langBundle.getString(key)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        });
        // The accelerator only labels the item; the canvas key listener handles F2 and Delete on
        // its own.
        item.setAccelerator(accelerator);
        return item;
    }

    private JMenuItem check(String key, boolean selected, Consumer<Boolean> run) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(langBundle.getString(key), selected);
        // Passes the check state after the click, so the edit receives the new value.
        item.addActionListener(e -> run.accept(item.isSelected()));
        return item;
    }

    private void chooseColor(String key, Color initial, Consumer<Color> run) {
        Color color = UIColorChooser.showDialog(canvas, langBundle.getString(key), initial);
        // A cancelled chooser gives null and changes nothing.
        if (color != null) {
            run.accept(color);
        }
    }

    /**
     * A sub-menu, filled when it is opened, of the models that open in the shell.
     */
    private JMenu models(String key, Callable<Collection<? extends MTModelHeader>> models) {
        JMenu menu = new JMenu(langBundle.getString(key));
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Lists the models once, on the first opening; later openings reuse the items.
                if (menu.getItemCount() > 0) {
                    return;
                }
                try {
                    // The list is fetched on the event thread when the menu opens, and each model
                    // opens in the shell when chosen.
                    for (MTModelHeader model : models.call()) {
                        menu.add(new AbstractAction(model.getTitle(language)) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                shell.open(model);
                            }
                        });
                    }
                } catch (Exception ex) {
                    // A failed lookup is logged, reported and shown like a failed change.
                    fail(ex);
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        return menu;
    }

    private JPopupMenu createContextMenu(MTCompleteVertex vertex, MTCompleteEdge edge, Point point) {
        JPopupMenu menu = new JPopupMenu();
        MTCompleteModel model = getContent();
        // Provider actions come first, then a section with the page's own items.
        addActions(menu, actions(vertex, edge, point));
        separate(menu);
        // Changing items appear only for a vertex that may be changed; navigation to other models
        // follows for any vertex.
        if (vertex != null && edits.isVertexEditable(vertex)) {
            menu.add(item("ModelingPage.rename", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
                    () -> startRename(vertex)));
            menu.add(item("ModelingPage.delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), this::delete));
            if (config.isFillEnabled()) {
                separate(menu);
                menu.add(item("ModelingPage.fill", null, () -> chooseColor("ModelingPage.fill", null,
                        color -> edit(() -> edits.fill(vertex, color)))));
                menu.add(item("ModelingPage.defaultFill", null, () -> edit(() -> edits.fill(vertex, null))));
            }
            if (config.isFreezeEnabled() || config.isHolderEnabled()) {
                separate(menu);
            }
            if (config.isFreezeEnabled()) {
                menu.add(check("ModelingPage.freeze", vertex.isFrozen(),
                        frozen -> edit(() -> edits.freeze(vertex, frozen))));
            }
            if (config.isHolderEnabled()) {
                menu.add(check("ModelingPage.holder", vertex.isHolder(),
                        holder -> edit(() -> edits.holder(vertex, holder))));
            }
        }
        // Breakdowns and participating models are offered even for a vertex that may not be
        // changed.
        if (vertex != null) {
            if (config.isBreakdownsEnabled() || config.isParticipatesInEnabled()) {
                separate(menu);
            }
            if (config.isBreakdownsEnabled()) {
                menu.add(models("ModelingPage.breakdowns", () -> vertex.getSymbol().findBreakdowns()));
            }
            if (config.isParticipatesInEnabled()) {
                menu.add(models("ModelingPage.participatesIn",
                        () -> vertex.getSymbol().findParticipatesInModels().keySet()));
            }
        } else if (edge != null && edits.isModelEditable(model)) {
            menu.add(item("ModelingPage.delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), this::delete));
            if (config.isColorEnabled()) {
                separate(menu);
                menu.add(item("ModelingPage.color", null, () -> chooseColor("ModelingPage.color",
                        edge.getStrokeColor(), color -> edit(() -> edits.color(edge, color)))));
                menu.add(item("ModelingPage.defaultColor", null, () -> edit(() -> edits.color(edge, null))));
            }
            if (config.isShowArrowsEnabled() || config.isAddControlPointsEnabled()
                    || config.isClearControlPointsEnabled()) {
                separate(menu);
            }
            if (config.isShowArrowsEnabled()) {
                menu.add(check("ModelingPage.showArrows", !edge.isHideArrows(),
                        show -> edit(() -> edits.showArrows(edge, show))));
            }
            if (config.isAddControlPointsEnabled()) {
                menu.add(item("ModelingPage.addControlPoint", null,
                        () -> edit(() -> edits.addControlPoint(edge, point))));
            }
            if (config.isClearControlPointsEnabled()) {
                menu.add(item("ModelingPage.clearControlPoints", null,
                        () -> edit(() -> edits.clearControlPoints(edge))));
            }
        } else if (edge == null) {
            if (config.isLayersEnabled() && !layerTypes.isEmpty()) {
                menu.add(new AbstractAction(langBundle.getString("ModelingPage.layers")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The popup gets the page as its ModelingModel, so its choices come back
                        // through setVisibleLayerTypes and setLayerTypeOpacity.
                        LayerPopup popup = new LayerPopup(SwingUtilities.getWindowAncestor(canvas),
                                ModelingPage.this, store);
                        popup.show(canvas, point.x, point.y);
                    }
                });
            }
            if (config.isCopyAsImageEnabled() && model != null) {
                menu.add(new AbstractAction(langBundle.getString("ModelingPage.copyAsImage")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The image is drawn when the item is chosen, so it shows the layers
                        // visible at that moment.
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                                new ImageSelection(createImage()), null);
                    }
                });
            }
        }
        // Drops a separator left at the end, for example when no page items followed the provider
        // actions.
        trim(menu);
        return menu;
    }

    /**
     * Takes away the separator that ends the menu.
     */
    private static void trim(JPopupMenu menu) {
        int count = menu.getComponentCount();
        if (count > 0 && menu.getComponent(count - 1) instanceof JPopupMenu.Separator) {
            menu.remove(count - 1);
        }
    }

    private final class CanvasMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a left double-click with the select tool counts.
            if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2 || tool != null) {
                return;
            }
            MTCompleteVertex vertex = findVertex(e.getPoint());
            MTCompleteEdge edge = vertex == null ? findEdge(e.getPoint()) : null;
            // A provider's double-click action comes first; without one, a double-click on a
            // vertex starts a rename.
            ModelingAction action = shortcut(vertex, edge, null, true, e.getPoint());
            if (action != null) {
                run(action);
                // The action's changes are drawn and reported, whether or not it ran.
                modelChanged();
            } else if (vertex != null) {
                startRename(vertex);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Takes focus first, so keys go to the canvas after any click.
            canvas.requestFocusInWindow();
            MTCompleteModel model = getContent();
            if (model == null) {
                return;
            }
            // Some platforms give the popup trigger on press and others on release, so both
            // handlers check it.
            if (e.isPopupTrigger()) {
                showMenu(e);
                return;
            }
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            Point point = e.getPoint();
            // Both points start at the press, so a release without motion gives a zero offset.
            pressed = point;
            dragged = point;
            MTCompleteVertex vertex = findVertex(point);
            if (tool instanceof SymbolType) {
                SymbolType type = (SymbolType) tool;
                // The tool goes back to selecting before the edit, so a refused placement does not
                // leave the symbol tool chosen.
                selectTool();
                edit(() -> {
                    MTCompleteVertex placed = edits.place(model, type, point);
                    // The placed symbol becomes the only selection; select runs inside the edit,
                    // so a refusal selects nothing.
                    select(List.of(placed), List.of(), false);
                });
                return;
            }
            if (tool instanceof EdgeType) {
                // A press beside any vertex starts nothing, and the relation tool stays chosen.
                if (vertex != null) {
                    connectFrom = vertex;
                    drag = CONNECT;
                }
                return;
            }
            // Resize handles are checked before vertices, so a handle over another vertex still
            // resizes.
            corner = findCorner(point);
            if (corner >= 0) {
                drag = RESIZE;
                return;
            }
            if (vertex != null) {
                // A click in a decorator's click area of a vertex that may be changed goes to that
                // decorator and starts no drag; a model change follows.
                for (ModelDecorator decorator : decorators) {
                    Rectangle click = decorator.isEnabled(model.getType()) ? decorator.getClickBounds(vertex) : null;
                    if (click != null && click.contains(point) && edits.isVertexEditable(vertex)) {
                        decorator.onClick(vertex, canvas, point);
                        modelChanged();
                        return;
                    }
                }
                boolean toggle = e.isShiftDown() || e.isControlDown();
                // With Shift or Control a selected vertex leaves the selection; a plain press on a
                // selected vertex keeps the selection and only makes it the lead.
                if (toggle && selectedVertices.contains(vertex)) {
                    selectedVertices.remove(vertex);
                    select(List.of(), List.of(), true);
                } else if (!selectedVertices.contains(vertex) || toggle) {
                    select(List.of(vertex), List.of(), toggle);
                } else {
                    lead = vertex;
                }
                // A move starts even when the press removed the vertex from the selection; only
                // selected, movable vertices will move.
                drag = MOVE;
                return;
            }
            MTCompleteEdge edge = findEdge(point);
            if (edge != null) {
                // Shift or Control adds the edge to the selection; a press on an edge starts no
                // drag.
                select(List.of(), List.of(edge), e.isShiftDown() || e.isControlDown());
                return;
            }
            // A plain press on empty canvas clears the selection before the band starts, so the
            // band replaces it; with Shift or Control it adds to it.
            if (!e.isShiftDown() && !e.isControlDown()) {
                select(List.of(), List.of(), false);
            }
            drag = BAND;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Motion with no drag under way is ignored.
            if (drag != NONE) {
                dragged = e.getPoint();
                canvas.repaint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // The mode is reset before anything else, so the repaint below shows no drag preview.
            int done = drag;
            drag = NONE;
            if (e.isPopupTrigger()) {
                showMenu(e);
                return;
            }
            // A release with no drag, or before any press, does nothing more.
            if (done == NONE || pressed == null) {
                return;
            }
            dragged = e.getPoint();
            MTCompleteModel model = getContent();
            int dx = dragged.x - pressed.x;
            int dy = dragged.y - pressed.y;
            // A press and release on the same spot moves nothing.
            if (done == MOVE && (dx != 0 || dy != 0)) {
                // The offset is taken while dragged holds the release point, so the move matches
                // the snapped preview.
                Point offset = moveOffset();
                List<MTCompleteVertex> moved = movable();
                edit(() -> edits.move(model, moved, offset.x, offset.y));
            } else if (done == RESIZE && (dx != 0 || dy != 0)) {
                MTCompleteVertex vertex = selectedVertices.iterator().next();
                Rectangle bounds = resized(vertex.getBounds(), corner, dx, dy);
                edit(() -> edits.resize(vertex, bounds));
            } else if (done == CONNECT) {
                MTCompleteVertex from = connectFrom;
                MTCompleteVertex to = findVertex(dragged);
                connectFrom = null;
                if (to != null) {
                    EdgeType type = (EdgeType) tool;
                    selectTool();
                    edit(() -> {
                        MTCompleteEdge edge = edits.connect(model, type, from, to);
                        select(List.of(), List.of(edge), false);
                    });
                }
            } else if (done == BAND) {
                Rectangle band = band();
                List<MTCompleteVertex> inside = new ArrayList<>();
                for (MTCompleteVertex vertex : model.getVertices()) {
                    // Only visible vertices fully inside the band are selected; ones it merely
                    // crosses are not.
                    if (isVisible(vertex) && band.contains(vertex.getBounds())) {
                        inside.add(vertex);
                    }
                }
                select(inside, List.of(), true);
            }
            canvas.repaint();
        }

        private void showMenu(MouseEvent e) {
            MTCompleteVertex vertex = findVertex(e.getPoint());
            MTCompleteEdge edge = vertex == null ? findEdge(e.getPoint()) : null;
            // Right-clicking an unselected item selects it alone; right-clicking a selected item
            // keeps the whole selection.
            if (vertex != null && !selectedVertices.contains(vertex)) {
                select(List.of(vertex), List.of(), false);
            } else if (edge != null && !selectedEdges.contains(edge)) {
                select(List.of(), List.of(edge), false);
            }
            JPopupMenu menu = createContextMenu(vertex, edge, e.getPoint());
            // An empty menu is not shown.
            if (menu.getComponentCount() > 0) {
                menu.show(canvas, e.getX(), e.getY());
            }
        }
    }

    private Rectangle band() {
        // Normalises the band to whatever way the drag went: pressed (50, 40) and dragged (20, 60)
        // give (20, 40, 30, 20).
        return new Rectangle(Math.min(pressed.x, dragged.x), Math.min(pressed.y, dragged.y),
                Math.abs(dragged.x - pressed.x), Math.abs(dragged.y - pressed.y));
    }

    /**
     * Delete removes the selection, F2 renames the selected symbol, the arrows move the selection
     * (with Shift by a small step) unless a provider takes those keys over in the model; any other
     * key runs the providers' action for it on the selected symbol or relation, else on the model.
     */
    private final class CanvasKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            MTCompleteModel model = getContent();
            // Modifier keys on their own do nothing; they only change the next key.
            if (model == null || e.getKeyCode() == KeyEvent.VK_SHIFT || e.getKeyCode() == KeyEvent.VK_CONTROL
                    || e.getKeyCode() == KeyEvent.VK_ALT || e.getKeyCode() == KeyEvent.VK_META) {
                return;
            }
            KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);
            // Keys act on the lead, else on the first selected vertex; an edge is used only when
            // no vertex is selected.
            MTCompleteVertex vertex = lead != null ? lead
                    : selectedVertices.isEmpty() ? null : selectedVertices.iterator().next();
            MTCompleteEdge edge = vertex == null && !selectedEdges.isEmpty() ? selectedEdges.iterator().next() : null;
            // Without a vertex, the point given to providers is the origin.
            Point point = vertex != null ? new Point((int) vertex.getBounds().getCenterX(),
                    (int) vertex.getBounds().getCenterY()) : new Point();
            String move = moveName(e);
            boolean overridden = false;
            if (move != null) {
                for (ModelingActionProvider provider : actionProviders) {
                    // One provider naming the move among its overridden shortcuts is enough to
                    // hand the arrow key to the providers.
                    overridden |= provider.getOverriddenShortcuts(model).contains(move);
                }
            }
            if (move != null && !overridden) {
                // Shift moves by 1 pixel, otherwise by 10.
                int step = e.isShiftDown() ? SMALL_STEP : STEP;
                int dx = e.getKeyCode() == KeyEvent.VK_LEFT ? -step : e.getKeyCode() == KeyEvent.VK_RIGHT ? step : 0;
                int dy = e.getKeyCode() == KeyEvent.VK_UP ? -step : e.getKeyCode() == KeyEvent.VK_DOWN ? step : 0;
                List<MTCompleteVertex> moved = movable();
                if (!moved.isEmpty()) {
                    edit(() -> edits.move(model, moved, dx, dy));
                }
            } else if (move == null && (e.getKeyCode() == KeyEvent.VK_DELETE
                    || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
                delete();
            } else if (move == null && e.getKeyCode() == KeyEvent.VK_F2 && vertex != null) {
                startRename(vertex);
            } else {
                // The provider shortcut comes first, then any action of the providers whose
                // accelerator matches.
                ModelingAction action = shortcut(vertex, edge, ks, false, point);
                if (action == null) {
                    action = withAccelerator(actions(vertex, edge, point), ks);
                }
                if (action == null) {
                    // An unhandled key is not consumed, so it can reach other listeners.
                    return;
                }
                run(action);
                modelChanged();
            }
            e.consume();
        }

        /**
         * @return the name of the move that the arrow key makes, as providers take it over, or null
         */
        private String moveName(KeyEvent e) {
            String direction;
            switch (e.getKeyCode()) {
                case KeyEvent.VK_UP:
                    direction = "UP";
                    break;
                case KeyEvent.VK_DOWN:
                    direction = "DOWN";
                    break;
                case KeyEvent.VK_LEFT:
                    direction = "LEFT";
                    break;
                case KeyEvent.VK_RIGHT:
                    direction = "RIGHT";
                    break;
                default:
                    return null;
            }
            // Gives, for example, "MOVE_LEFT_SMALL" for Shift+Left and "MOVE_UP" for Up.
            return "MOVE_" + direction + (e.isShiftDown() ? "_SMALL" : "");
        }
    }

    /**
     * The surface the model is drawn on; as large as the model with room to draw on, plus a margin
     * where margins are shown, and at least as large as its view.
     */
    private final class Canvas extends JComponent implements Scrollable {

        Canvas() {
            setOpaque(true);
            setBackground(Color.WHITE);
            setFocusable(true);
            // No layout manager, so the rename field keeps the bounds it is given.
            setLayout(null);
        }

        Dimension getModelSize() {
            // 0×0 without a renderer or a model.
            Dimension size = renderer == null || getContent() == null ? null : renderer.getDimension();
            return size == null ? new Dimension(0, 0) : size;
        }

        void updateSize() {
            Dimension size = getModelSize();
            // The margin counts only when both the config and the global Margin setting allow it.
            int margin = config.isMarginsEnabled() && Margin.instance().isEnabled() ? MARGIN : 0;
            // Adds 200 pixels (20 grid steps) in each direction beyond the model, so there is room
            // to place symbols past its edge.
            setPreferredSize(new Dimension(size.width + margin + GRID_SIZE * 20, size.height + margin + GRID_SIZE * 20));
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
                    // Draws one dot every 10 pixels over the whole component.
                    for (int x = 0; x < getWidth(); x += GRID_SIZE) {
                        for (int y = 0; y < getHeight(); y += GRID_SIZE) {
                            g.drawLine(x, y, x, y);
                        }
                    }
                }
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // The selection is painted after the model, so it stays on top.
                render(g);
                paintSelection(g);
            } finally {
                g.dispose();
            }
        }

        /**
         * Marks the selection with its handles and shows what a drag would do.
         */
        private void paintSelection(Graphics2D g) {
            g.setColor(SELECTION);
            for (MTCompleteVertex vertex : selectedVertices) {
                Rectangle r = vertex.getBounds();
                // The outline sits 2 pixels outside the bounds, so it does not hide the symbol's
                // border.
                g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
                // findCorner gives 0 at a vertex's own top-left corner only when that vertex is
                // the single selected one and may be resized, so handles appear just then.
                if (findCorner(r.getLocation()) == 0) {
                    for (Point c : corners(r)) {
                        g.fillRect(c.x - HANDLE / 2, c.y - HANDLE / 2, HANDLE, HANDLE);
                    }
                }
            }
            for (MTCompleteEdge edge : selectedEdges) {
                for (Point p : edge.getPath().getControlPoints()) {
                    g.fillRect(p.x - HANDLE / 2, p.y - HANDLE / 2, HANDLE, HANDLE);
                }
            }
            // The drag preview is drawn only during a drag with a known pointer.
            if (drag == NONE || dragged == null) {
                return;
            }
            // Previews use a dashed line of 4 pixels on and 4 off.
            g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{4, 4}, 0));
            if (drag == MOVE) {
                // The preview uses the same snapped offset that the release will apply.
                Point offset = moveOffset();
                for (MTCompleteVertex vertex : movable()) {
                    Rectangle r = vertex.getBounds();
                    g.drawRect(r.x + offset.x, r.y + offset.y, r.width, r.height);
                }
            } else if (drag == RESIZE) {
                g.draw(resized(selectedVertices.iterator().next().getBounds(), corner, dragged.x - pressed.x,
                        dragged.y - pressed.y));
            } else if (drag == CONNECT && connectFrom != null) {
                Rectangle r = connectFrom.getBounds();
                g.drawLine((int) r.getCenterX(), (int) r.getCenterY(), dragged.x, dragged.y);
            } else if (drag == BAND) {
                g.draw(band());
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A block scroll moves by one whole view.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // The canvas stretches to fill a viewport wider than its preferred width, and scrolls
            // in a narrower one.
            return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The same holds for height, which keeps the canvas at least as large as its view.
            return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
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
            // Only imageFlavor is offered, so any other flavour is refused.
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
