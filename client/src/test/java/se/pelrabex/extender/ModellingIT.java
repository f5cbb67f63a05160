package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSetting;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.ModelListener;

/**
 * Opens a local repository in the extension framework and works with the modelling languages as
 * the framework binds them: the model types of each language, a core model routed with both edge
 * routers and rendered to SVG, a model of each other language kept in the repository, and symbols
 * assigned to swimlanes.
 * <p>
 * The other tests of the package share its helpers: the start of the framework in a folder, the
 * test user and settings, a new local repository, process models and symbols, and stand-ins of the
 * shell.
 */
class ModellingIT {

    static final String CORE = "se.pelrabex.core.diagrams.ModelingExtensions";
    private static final String BPMN = "se.pelrabex.bpmn.types.BPMNExtension";
    private static final String INFORMATION = "se.pelrabex.mt.infomodeling.types.InfoModelingExtension";
    private static final String MIND_MAPS = "se.pelrabex.mt.mindmapping.type.MindMapExtension";
    private static final String SWIMLANES = "se.pelrabex.swimlane.type.SwimlaneExtension";
    private static final String CORE_DRAWABLES = "se.pelrabex.core.alt.drawables.CoreDrawableFactory";
    private static final String ORTHOGONAL = "se.pelrabex.mt.router.def.DefaultEdgeRouterService";
    private static final String CENTRE_TO_CENTRE = "se.pelrabex.mt.ccrouter.EdgeRouter";
    private static final String SWIMLANE_CONTROLLER = "se.pelrabex.swimlane.ui.SwimlaneController";

    @TempDir
    Path folder;

    /** The open connection to the local repository. */
    private MTLocalRepositoryConnection connection;

    @AfterEach
    void stop() {
        closeRepository();
        ExtensionFramework.close();
    }

    @Test
    void modelsAreDrawnInLocalRepository() throws Exception {
        connection = openRepository(folder);
        MTStore store = service(MTStore.class);

        // The languages come up once the open repository's configuration is there.
        ModelExtension core = extension(CORE);
        assertHasModelType(core, "PROCESS_MODEL");
        assertHasModelType(extension(BPMN), "BPMN_MODEL");
        assertHasModelType(extension(INFORMATION), "INFORMATION_MODEL");
        assertHasModelType(extension(MIND_MAPS), "RADIAL_MIND_MAP");
        assertHasModelType(extension(SWIMLANES), "SWIMLANE_MODEL");

        EdgeRouter orthogonal = service(EdgeRouter.class.getName(), ORTHOGONAL);
        EdgeRouter centreToCentre = service(EdgeRouter.class.getName(), CENTRE_TO_CENTRE);

        MTCompleteModel model = processModel(store, "Order handling");
        MTCompleteVertex receive = addSymbol(store, model, type(core.getSymbolTypes(), "PROCESS"), "Receive order", new Point(40, 40));
        MTCompleteVertex deliver = addSymbol(store, model, type(core.getSymbolTypes(), "PROCESS"), "Deliver order", new Point(400, 240));

        // Routed as the store's edges are: the router lays out the default control points.
        List<Point> square = orthogonal.getDefaultControlPoints(receive.getBounds(), deliver.getBounds());
        assertEndsOnSymbols(square, receive, deliver);
        for (int i = 1; i < square.size(); i++) {
            Point a = square.get(i - 1);
            Point b = square.get(i);
            assertTrue(a.x == b.x || a.y == b.y, "orthogonal segment " + a + " " + b);
        }
        List<Point> straight = centreToCentre.getDefaultControlPoints(receive.getBounds(), deliver.getBounds());
        assertEndsOnSymbols(straight, receive, deliver);
        assertEquals(2, straight.size(), "centre-to-centre points " + straight);
        // A label along a horizontal centre-to-centre edge stays level.
        assertEquals(0, centreToCentre.rotateLabelToFollowShape(new Rectangle(100, 40, 60, 20),
                List.of(new Point(0, 50), new Point(300, 50))), "label rotation");

        MTCompleteEdge edge = model.createEdge(type(core.getEdgeTypes(), "IS_FOLLOWED_BY"), orthogonal,
                receive, deliver, square);
        edge.save();
        assertEquals(orthogonal.getID(), edge.getEdgeRouterID());
        assertEquals(square, edge.getPath().getControlPoints());
        edge.setEdgeRouter(centreToCentre);
        edge.getPath().setControlPoints(straight);
        edge.save();
        model.save();
        assertEquals(centreToCentre.getID(), edge.getEdgeRouterID());

        // The host asks the factory whether it draws a model type before it asks for its drawable.
        DrawableFactory drawables = service(DrawableFactory.class.getName(), CORE_DRAWABLES);
        for (ModelType type : core.getModelTypes()) {
            assertTrue(drawables.supportsModelType(type), type.getID() + " drawn");
        }
        RendererService renderers = service(RendererService.class.getName(), null);
        RendererFlavor flavor = renderers.getFlavor("image/svg+xml", XMLStreamWriter.class);
        assertNotNull(flavor, "SVG flavor");
        ModelRenderer<XMLStreamWriter> renderer = renderers.createModelRenderer(flavor);
        Path svg = Path.of("target", "modelling", model.getUUID() + ".svg");
        Files.createDirectories(svg.getParent());
        try (Writer out = Files.newBufferedWriter(svg, StandardCharsets.UTF_8)) {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            renderer.setModel(model);
            renderer.setColorScheme(store.getCurrentRepository().getCurrentColorScheme());
            renderer.setLanguages(List.of(store.getCurrentLanguage()));
            renderer.render(writer);
            writer.flush();
        }
        String text = Files.readString(svg);
        assertTrue(text.contains("<svg:svg"), "svg root in " + svg.toAbsolutePath());
        for (MTCompleteVertex vertex : List.of(receive, deliver)) {
            assertTrue(text.contains("id=\"vertex-" + vertex.getID() + "-"), "vertex " + vertex.getID() + " in " + svg.toAbsolutePath());
        }
        assertTrue(text.contains(">Receive<") && text.contains(">Deliver<"), "symbol titles in " + svg.toAbsolutePath());
        int edgeStart = text.indexOf("id=\"edge-" + edge.getID() + "-" + receive.getID() + "-" + deliver.getID() + "\"");
        int edgeEnd = text.indexOf("id=\"label-edge-" + edge.getID() + "\"");
        assertTrue(edgeStart >= 0 && edgeEnd > edgeStart, "edge in " + svg.toAbsolutePath());
        assertTrue(text.substring(edgeStart, edgeEnd).contains("<svg:path"), "edge path in " + svg.toAbsolutePath());
        connection.close();
    }

    @Test
    void labelOfEdgeDrawnUpwardSitsHalfwayAlongIt() throws Exception {
        start(folder);
        EdgeRouter orthogonal = service(EdgeRouter.class.getName(), ORTHOGONAL);
        Dimension label = new Dimension(40, 20);
        assertEquals(orthogonal.getDefaultLabelBounds(label, List.of(new Point(0, 0), new Point(0, 200))),
                orthogonal.getDefaultLabelBounds(label, List.of(new Point(0, 200), new Point(0, 0))));
    }

    @Test
    void bendDraggedOntoTargetKeepsTheDrawnRoute() throws Exception {
        start(folder);
        EdgeRouter orthogonal = service(EdgeRouter.class.getName(), ORTHOGONAL);
        Rectangle from = new Rectangle(0, 0, 100, 60);
        Rectangle to = new Rectangle(300, 200, 100, 60);
        // Out of the right side of from, over and down into the top of to; the last bend is
        // dragged down onto the left side of to, which the edge then enters at that height.
        List<Point> route = List.of(new Point(100, 30), new Point(150, 30), new Point(150, 100),
                new Point(350, 100), new Point(350, 200));
        List<Point> moved = orthogonal.moveControlPoint(route, new Point(350, 100), new Point(-50, 150),
                from, to, new ArrayList<>());
        assertEquals(List.of(new Point(100, 30), new Point(150, 30), new Point(150, 250), new Point(300, 250)),
                moved);
    }

    @Test
    void otherLanguagesAreKeptInLocalRepository() throws Exception {
        connection = openRepository(folder);
        MTStore store = service(MTStore.class);
        EdgeRouter router = service(EdgeRouter.class.getName(), ORTHOGONAL);
        ModelExtension mindMaps = extension(MIND_MAPS);
        // Each language's model with two symbols and an edge its rules accept.
        Map<String, String> drawn = new LinkedHashMap<>();
        for (ModelType type : List.of(type(extension(BPMN).getModelTypes(), "BPMN_MODEL"),
                type(extension(INFORMATION).getModelTypes(), "INFORMATION_MODEL"),
                type(extension(SWIMLANES).getModelTypes(), "SWIMLANE_MODEL"))) {
            String symbol = type.getID().equals("INFORMATION_MODEL") ? "INFO_ENTITY" : "ACTIVITY";
            String edge = type.getID().equals("BPMN_MODEL") ? "BPMN_SEQUENCE_FLOW"
                    : type.getID().equals("INFORMATION_MODEL") ? "ONE_TO_MANY" : "IS_FOLLOWED_BY";
            drawn.put(draw(store, router, type, type(type.getFamily().getSymbolTypes(), symbol),
                    type(type.getFamily().getEdgeTypes(), edge)), edge);
        }
        drawn.put(draw(store, router, type(mindMaps.getModelTypes(), "RADIAL_MIND_MAP"),
                type(mindMaps.getSymbolTypes(), "TOPIC"), type(mindMaps.getEdgeTypes(), "TOPIC_CONNECTION")),
                "TOPIC_CONNECTION");
        connection.close();

        connection = connect(folder.resolve("repository").toFile());
        for (Map.Entry<String, String> entry : drawn.entrySet()) {
            MTCompleteModel found = store.getCurrentWorkspace().findModel(entry.getKey()).load();
            assertEquals(2, found.getVertices().size(), found.getTypeID() + " symbols");
            assertEquals(1, found.getEdges().size(), found.getTypeID() + " edges");
            MTCompleteEdge edge = found.getEdges().iterator().next();
            assertEquals(entry.getValue(), edge.getType().getID());
            assertEquals("First", edge.getFrom().getSymbol().getTitle());
            assertEquals("Second", edge.getTo().getSymbol().getTitle());
        }
        connection.close();
    }

    @Test
    void copiesInInformationModelAreCheckedEdgeByEdge() throws Exception {
        connection = openRepository(folder);
        MTStore store = service(MTStore.class);
        EdgeRouter router = service(EdgeRouter.class.getName(), ORTHOGONAL);
        ModelType type = type(extension(INFORMATION).getModelTypes(), "INFORMATION_MODEL");
        MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
        model.setTitle("Customers");
        model.save();
        SymbolType entity = type(type.getFamily().getSymbolTypes(), "INFO_ENTITY");
        MTCompleteVertex first = addSymbol(store, model, entity, "First", new Point(40, 40));
        MTCompleteVertex second = addSymbol(store, model, entity, "Second", new Point(400, 240));
        // A concept relation, as copied from a concept model, comes before an edge that information
        // models refuse; the refused edge is still checked.
        MTCompleteEdge relation = (MTCompleteEdge) standIn(Map.of("getTypeID", args -> "CONCEPT_RELATION_TO"),
                MTCompleteEdge.class);
        EdgeType followedBy = type(extension(CORE).getEdgeTypes(), "IS_FOLLOWED_BY");
        MTCompleteEdge refused = model.createEdge(followedBy, router, first, second,
                router.getDefaultControlPoints(first.getBounds(), second.getBounds()));
        ServiceTracker tracker = ExtensionFramework.createServiceTracker(ModelingRules.class.getName());
        tracker.open();
        int checked = 0;
        for (Object service : tracker.getServices()) {
            ModelingRules rules = (ModelingRules) service;
            if (rules.applyTo(type)) {
                assertFalse(rules.accept(model, followedBy, first, second).isOk());
                assertFalse(rules.acceptCopiesOf(model, List.of(first, second), List.of(relation, refused)).isOk());
                checked++;
            }
        }
        assertTrue(checked > 0, "rules of " + type.getID());
        connection.close();
    }

    @Test
    void swimlanesTakeTheSymbolsInThem() throws Exception {
        connection = openRepository(folder);
        MTStore store = service(MTStore.class);
        MTSwimlaneModel model = (MTSwimlaneModel) store.getCurrentWorkspace().createModel(
                type(extension(SWIMLANES).getModelTypes(), "SWIMLANE_MODEL"), UUID.randomUUID().toString());
        model.setTitle("Organisation");
        // A role dropped in an organisation lane belongs to that organisation.
        SymbolType organisation = type(model.getType().getFamily().getSymbolTypes(), "ORGANISATION");
        SymbolType role = type(model.getType().getFamily().getSymbolTypes(), "ROLE");
        EdgeType belongsTo = type(model.getType().getFamily().getEdgeTypes(), "BELONGS_TO");
        model.addSetting(organisation, role, new EdgeTypeWithDirection(belongsTo, SwimlaneRelationDirection.REVERSED));
        model.save();
        MTCompleteVertex sales = addLane(store, model, organisation, "Sales", new Rectangle(0, 0, 600, 200));
        MTCompleteVertex support = addLane(store, model, organisation, "Support", new Rectangle(0, 200, 600, 200));
        MTCompleteVertex seller = addSymbol(store, model, role, "Seller", new Point(40, 40));
        MTCompleteVertex helper = addSymbol(store, model, role, "Helper", new Point(40, 240));
        MTCompleteVertex consultant = addSymbol(store, model, role, "Consultant", new Point(700, 40));

        ModelListener controller = service(ModelListener.class.getName(), SWIMLANE_CONTROLLER);
        assertTrue(controller.supportsModel(model.getType()));
        controller.modelChanged(model, false, exception -> fail(exception));
        SwingUtilities.invokeAndWait(() -> {
        });
        assertEquals(List.of(sales), lanesOf(model, seller, belongsTo));
        assertEquals(List.of(support), lanesOf(model, helper, belongsTo));
        assertEquals(List.of(), lanesOf(model, consultant, belongsTo));
        connection.close();
    }

    @Test
    void iconSchemeGivesTypeIconsAndBundledImages() throws Exception {
        connection = openRepository(folder);
        // A web component's icon is drawn with a bundled image that is read through the same scheme
        String variant = coreSymbolType("WEB_COMPONENT").getVariants().iterator().next().getID();
        ImageIcon icon = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> new ImageIcon(new URL("icon:symbol/16/" + variant)));
        assertEquals(MediaTracker.COMPLETE, icon.getImageLoadStatus());
        assertEquals(16, icon.getIconWidth());
        try (InputStream in = new URL("icon:t16/piece.png").openStream()) {
            assertNotNull(ImageIO.read(in), "a bundled image");
        }
        connection.close();
    }

    @Test
    void svgDrawableCombinesNestedTransforms() throws Exception {
        start(folder);
        DrawableSupport drawables = service(DrawableSupport.class);
        // A square at the origin, one moved right by its group and scaled by its own transform,
        // and one moved down by its group and scaled by an inner group.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">"
                + "<rect width=\"10\" height=\"10\"/>"
                + "<g transform=\"translate(90,0)\"><rect transform=\"scale(2)\" width=\"5\" height=\"5\"/></g>"
                + "<g transform=\"translate(0,90)\"><g transform=\"scale(2)\"><rect width=\"5\" height=\"5\"/></g></g>"
                + "</svg>";
        Drawable drawable = drawables.createSVGDrawable(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
        Rectangle bounds = new Rectangle(0, 0, 100, 100);
        assertEquals(3, drawable.getShapeCount(bounds));
        Rectangle2D moved = drawable.getShape(1, bounds).getBounds2D();
        assertEquals(90, moved.getMinX(), 0.5, "moved right: " + moved);
        assertEquals(10, moved.getWidth(), 0.5, "moved right: " + moved);
        Rectangle2D lowered = drawable.getShape(2, bounds).getBounds2D();
        assertEquals(90, lowered.getMinY(), 0.5, "moved down: " + lowered);
        assertEquals(10, lowered.getHeight(), 0.5, "moved down: " + lowered);
    }

    /** The vertices the symbol has an edge of the type to. */
    private static List<MTCompleteVertex> lanesOf(MTCompleteModel model, MTCompleteVertex symbol, EdgeType type) {
        List<MTCompleteVertex> lanes = new ArrayList<>();
        for (MTCompleteEdge edge : model.getEdges()) {
            if (edge.getFrom() == symbol && edge.getType().equals(type)) {
                lanes.add(edge.getTo());
            }
        }
        return lanes;
    }

    private static MTCompleteVertex addLane(MTStore store, MTCompleteModel model, SymbolType type, String title,
            Rectangle bounds) throws Exception {
        MTCompleteVertex lane = addSymbol(store, model, type, title, bounds.getLocation());
        lane.setBounds(bounds);
        lane.save();
        return lane;
    }

    /** A saved model of the type with two symbols and a routed edge between them; its UUID. */
    private static String draw(MTStore store, EdgeRouter router, ModelType type, SymbolType symbol, EdgeType edgeType)
            throws Exception {
        MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
        model.setTitle(type.getID());
        model.save();
        MTCompleteVertex first = addSymbol(store, model, symbol, "First", new Point(40, 40));
        MTCompleteVertex second = addSymbol(store, model, symbol, "Second", new Point(400, 240));
        ServiceTracker tracker = ExtensionFramework.createServiceTracker(ModelingRules.class.getName());
        tracker.open();
        for (Object service : tracker.getServices()) {
            ModelingRules rules = (ModelingRules) service;
            if (rules.applyTo(type)) {
                assertTrue(rules.accept(model, first.getSymbol()).isOk(), symbol.getID() + " in " + type.getID());
                assertTrue(rules.accept(model, edgeType, first, second).isOk(), edgeType.getID() + " in " + type.getID());
            }
        }
        MTCompleteEdge edge = model.createEdge(edgeType, router, first, second,
                router.getDefaultControlPoints(first.getBounds(), second.getBounds()));
        edge.save();
        model.save();
        return model.getUUID();
    }

    /** Sets the application's folders under the folder and starts the framework. */
    static void start(Path folder) throws Exception {
        System.setProperty("2c8.appdata.local", folder.toString());
        System.setProperty("2c8.appdata.settings", folder.resolve("settings").toString());
        ExtensionFramework.start();
    }

    /**
     * Closes the local repository that the store of the running framework has open, so that its
     * database writes nothing more in the test's folder while the folder is deleted.
     */
    static void closeRepository() {
        BundleContext context;
        try {
            context = ExtensionFramework.getContext();
        } catch (IllegalStateException notStarted) {
            return;
        }
        ServiceReference<MTStore> reference = context.getServiceReference(MTStore.class);
        if (reference != null && context.getService(reference).getRepositoryConnection()
                instanceof MTLocalRepositoryConnection local) {
            local.close();
        }
    }

    /**
     * The user of the repository, as the sign-in registers it, and the settings of the application,
     * as the shell registers them; no product ticket or activation.
     */
    static void signIn() {
        ExtensionFramework.getContext().registerService(UserIdentity.class, new TestUser(), null);
        ExtensionFramework.getContext().registerService(ApplicationSettings.class, new TestSettings(), null);
    }

    /**
     * Starts the framework in the folder and opens a new local repository of the configuration in
     * its subfolder repository, as the shell would, with no activation; the open connection.
     */
    static MTLocalRepositoryConnection openRepository(Path folder, String configuration) throws Exception {
        start(folder);
        MTStore store = service(MTStore.class);
        signIn();
        // The drawables of the core symbols, as the shell selects them.
        Hashtable<String, String> drawables = new Hashtable<>();
        drawables.put("setting", "mt-core-drawables");
        ExtensionFramework.getContext().registerService(DrawableSetting.class, new DrawableSetting() {
        }, drawables);
        MTLocalRepositoryConnection connection = connect(
                createRepository(folder.resolve("repository").toFile(), "local", configuration));
        store.getCurrentRepository().createDefaultDescriptionType();
        return connection;
    }

    /** {@link #openRepository(Path, String)} of the default configuration. */
    static MTLocalRepositoryConnection openRepository(Path folder) throws Exception {
        return openRepository(folder, configuration());
    }

    /** A new local repository of the configuration in the directory, made by the test user. */
    static File createRepository(File directory, String name, String configuration) throws Exception {
        DataSourceFactory factory = service(DataSourceFactory.class);
        LocalDataSource dataSource = factory.createLocalDataSource(directory);
        dataSource.create(name, configuration, null, new TestUser());
        dataSource.close();
        return directory;
    }

    /** Opens the local repository in the directory. */
    static MTLocalRepositoryConnection connect(File directory) throws Exception {
        MTConnectionFactory connections = service(MTConnectionFactory.class);
        MTLocalRepositoryConnection connection = connections.connectToLocalRepository(null, directory);
        connection.open();
        return connection;
    }

    /** The symbol type of the core language with the ID. */
    static SymbolType coreSymbolType(String id) throws Exception {
        return type(extension(CORE).getSymbolTypes(), id);
    }

    /** A saved process model of the core language with the title. */
    static MTCompleteModel processModel(MTStore store, String title) throws Exception {
        MTCompleteModel model = store.getCurrentWorkspace().createModel(
                type(extension(CORE).getModelTypes(), "PROCESS_MODEL"), UUID.randomUUID().toString());
        model.setTitle(title);
        model.save();
        return model;
    }

    /** A saved symbol of the type with the title, at the location in the model; its vertex. */
    static MTCompleteVertex addSymbol(MTStore store, MTCompleteModel model, SymbolType type, String title,
            Point location) throws Exception {
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(type.getVariants().get(0),
                UUID.randomUUID().toString());
        store.getCurrentLanguages().forEach(language -> symbol.setTitle(language, title));
        symbol.save();
        MTCompleteVertex vertex = model.addSymbol(symbol, location);
        vertex.save();
        return vertex;
    }

    /** The first and last control points lie on the outlines of the connected symbols. */
    private static void assertEndsOnSymbols(List<Point> points, MTCompleteVertex from, MTCompleteVertex to) {
        assertTrue(points.size() >= 2, "control points " + points);
        assertTrue(onOutline(from.getBounds(), points.get(0)), "start " + points.get(0) + " on " + from.getBounds());
        assertTrue(onOutline(to.getBounds(), points.get(points.size() - 1)),
                "end " + points.get(points.size() - 1) + " on " + to.getBounds());
    }

    private static boolean onOutline(Rectangle bounds, Point p) {
        Rectangle outer = new Rectangle(bounds);
        outer.grow(2, 2);
        Rectangle inner = new Rectangle(bounds);
        inner.grow(-2, -2);
        return outer.contains(p) && !inner.contains(p);
    }

    private static void assertHasModelType(ModelExtension extension, String id) {
        List<String> ids = new ArrayList<>();
        for (ModelType type : extension.getModelTypes()) {
            ids.add(type.getID());
        }
        assertFalse(ids.isEmpty(), extension.getClass().getName() + " model types");
        assertTrue(ids.contains(id), id + " in " + ids);
    }

    static <T extends se.pelrabex.extensions.type.Type> T type(Iterable<? extends T> types, String id) {
        for (T type : types) {
            if (id.equals(type.getID())) {
                return type;
            }
        }
        throw new AssertionError("no type " + id);
    }

    /** The modelling language of the component. */
    static ModelExtension extension(String component) throws Exception {
        return service(ModelExtension.class.getName(), component);
    }

    /** The service of the class. */
    static <T> T service(Class<T> type) throws Exception {
        return service(type.getName(), null);
    }

    /** The service of the class, or of the named component among those of the class. */
    @SuppressWarnings("unchecked")
    static <T> T service(String className, String component) throws Exception {
        ServiceTracker tracker;
        if (component == null) {
            tracker = ExtensionFramework.createServiceTracker(className);
        } else {
            BundleContext context = ExtensionFramework.getContext();
            tracker = new ServiceTracker(context, context.createFilter(
                    "(&(objectClass=" + className + ")(component.name=" + component + "))"), null);
        }
        tracker.open();
        Object service = tracker.waitForService(30_000);
        assertNotNull(service, component == null ? className : component);
        return (T) service;
    }

    /** The default configuration of a new repository. */
    static String configuration() throws Exception {
        try (InputStream in = ModellingIT.class.getResourceAsStream("/default_config.mtc")) {
            assertNotNull(in, "default_config.mtc");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The user, as the sign-in gives it; the accessors are the record's. */
    record TestUser(String getUserId, String getEmail, String getFirstName, String getLastName)
            implements UserIdentity {

        TestUser() {
            this("local-test-user", "test@example.com", "Test", "User");
        }
    }

    /** The settings of the application, as the shell gives them. */
    static final class TestSettings implements ApplicationSettings {

        @Override
        public File getDefaultColorProfile() {
            return null;
        }

        @Override
        public boolean isInternationalFont() {
            return false;
        }

        @Override
        public String getApplicationLanguageName() {
            return "English";
        }

        @Override
        public MTLocale getApplicationLocale() {
            return MTLocale.values()[0];
        }
    }

    /**
     * A stand-in of the interfaces, as the client registers its shell and binder: the named methods
     * answer as given, the others false, an empty list or optional, or null.
     */
    static Object standIn(Map<String, Function<Object[], Object>> answers, Class<?>... types) {
        return Proxy.newProxyInstance(ModellingIT.class.getClassLoader(), types,
                (proxy, method, args) -> switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "Test " + types[0].getSimpleName();
                    default -> answers.containsKey(method.getName()) ? answers.get(method.getName()).apply(args)
                            : method.getReturnType() == boolean.class ? false
                            : Collection.class.isAssignableFrom(method.getReturnType()) ? List.of()
                            : method.getReturnType() == Optional.class ? Optional.empty() : null;
                });
    }
}
