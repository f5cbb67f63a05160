package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSetting;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Opens a local repository in the extension framework and works with the modelling languages as
 * the framework binds them: the model types of each language, a core model routed with both edge
 * routers and rendered to SVG.
 */
class ModellingIT {

    private static final String CORE = "se.pelrabex.core.diagrams.ModelingExtensions";
    private static final String BPMN = "se.pelrabex.bpmn.types.BPMNExtension";
    private static final String INFORMATION = "se.pelrabex.mt.infomodeling.types.InfoModelingExtension";
    private static final String MIND_MAPS = "se.pelrabex.mt.mindmapping.type.MindMapExtension";
    private static final String SWIMLANES = "se.pelrabex.swimlane.type.SwimlaneExtension";
    private static final String CORE_DRAWABLES = "se.pelrabex.core.alt.drawables.CoreDrawableFactory";
    private static final String ORTHOGONAL = "se.pelrabex.mt.router.def.DefaultEdgeRouterService";
    private static final String CENTRE_TO_CENTRE = "se.pelrabex.mt.ccrouter.EdgeRouter";

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ExtensionFramework.close();
    }

    @Test
    void modelsAreDrawnInLocalRepository() throws Exception {
        System.setProperty("2c8.appdata.local", folder.toString());
        System.setProperty("2c8.appdata.settings", folder.resolve("settings").toString());
        ExtensionFramework.start();
        MTStore store = service(MTStore.class.getName(), null);
        DataSourceFactory factory = service(DataSourceFactory.class.getName(), null);
        MTConnectionFactory connections = service(MTConnectionFactory.class.getName(), null);

        // The user of the repository, as the sign-in registers it, and the settings of the
        // application, as the shell registers them; no product ticket or activation.
        ExtensionFramework.getContext().registerService(UserIdentity.class, new TestUser(), null);
        ExtensionFramework.getContext().registerService(ApplicationSettings.class, new TestSettings(), null);
        // The drawables of the core symbols, as the shell selects them.
        Hashtable<String, String> drawables = new Hashtable<>();
        drawables.put("setting", "mt-core-drawables");
        ExtensionFramework.getContext().registerService(DrawableSetting.class, new DrawableSetting() {
        }, drawables);

        File directory = folder.resolve("repository").toFile();
        LocalDataSource dataSource = factory.createLocalDataSource(directory);
        dataSource.create("local", configuration(), null, new TestUser());
        dataSource.close();
        MTLocalRepositoryConnection connection = connections.connectToLocalRepository(null, directory);
        connection.open();
        store.getCurrentRepository().createDefaultDescriptionType();

        // The languages come up once the open repository's configuration is there.
        ModelExtension core = extension(CORE);
        assertHasModelType(core, "PROCESS_MODEL");
        assertHasModelType(extension(BPMN), "BPMN_MODEL");
        assertHasModelType(extension(INFORMATION), "INFORMATION_MODEL");
        assertHasModelType(extension(MIND_MAPS), "RADIAL_MIND_MAP");
        assertHasModelType(extension(SWIMLANES), "SWIMLANE_MODEL");

        EdgeRouter orthogonal = service(EdgeRouter.class.getName(), ORTHOGONAL);
        EdgeRouter centreToCentre = service(EdgeRouter.class.getName(), CENTRE_TO_CENTRE);

        MTCompleteModel model = store.getCurrentWorkspace().createModel(
                type(core.getModelTypes(), "PROCESS_MODEL"), UUID.randomUUID().toString());
        model.setTitle("Order handling");
        model.save();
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

        service(DrawableFactory.class.getName(), CORE_DRAWABLES);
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

    private static MTCompleteVertex addSymbol(MTStore store, MTCompleteModel model, SymbolType type, String title,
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

    private static <T extends se.pelrabex.extensions.type.Type> T type(Iterable<? extends T> types, String id) {
        for (T type : types) {
            if (id.equals(type.getID())) {
                return type;
            }
        }
        throw new AssertionError("no type " + id);
    }

    private static ModelExtension extension(String component) throws Exception {
        return service(ModelExtension.class.getName(), component);
    }

    /** The service of the class, or of the named component among those of the class. */
    @SuppressWarnings("unchecked")
    private static <T> T service(String className, String component) throws Exception {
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

    private static String configuration() throws Exception {
        try (InputStream in = ModellingIT.class.getResourceAsStream("/default_config.mtc")) {
            assertNotNull(in, "default_config.mtc");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static final class TestUser implements UserIdentity {

        @Override
        public String getUserId() {
            return "local-test-user";
        }

        @Override
        public String getEmail() {
            return "test@example.com";
        }

        @Override
        public String getFirstName() {
            return "Test";
        }

        @Override
        public String getLastName() {
            return "User";
        }
    }

    private static final class TestSettings implements ApplicationSettings {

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
}
