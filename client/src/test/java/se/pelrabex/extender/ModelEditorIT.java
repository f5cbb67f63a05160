/*
 * Draws on a modelling page by sending mouse and key events to its canvas and palette, then checks
 * the store's model. open builds the page reflectively from the board bundle's classes and wires
 * it with every service the framework tracks. canvas and tool find the page's Swing parts, and the
 * gestures run on the event thread through onCanvas. press, drag, release and mouse send
 * left-button events, and delete calls the canvas's key listeners directly. shownRefusal reads and
 * closes the dialog the rules' refusals appear in. Each test opens a repository in its temporary
 * folder; the teardown disposes windows, then the repository, then the framework.
 */
package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static se.pelrabex.extender.ServerIT.bundle;
import static se.pelrabex.extender.ServerIT.call;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;

/**
 * Draws models on the drawing board's modelling page as the local board opens it, with the
 * services the framework binds, by the user's clicks, drags and keys on its palette and canvas.
 * Needs a display: the editor shows the rules' refusals in a dialog.
 */
class ModelEditorIT {

    /**
     * Class name of the mind-map extension, used to fetch that extension from the framework.
     */
    private static final String MIND_MAPS = "se.pelrabex.mt.mindmapping.type.MindMapExtension";

    @TempDir
    Path folder;

    @BeforeEach
    void display() {
        // On a headless machine the tests are skipped, not failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    }

    @AfterEach
    void stop() throws Exception {
        // Frames and dialogs the tests opened are disposed before the repository and the framework
        // are closed.
        RichTextIT.disposeWindows();
        ModellingIT.closeRepository();
        ExtensionFramework.close();
    }

    @Test
    void processModelIsDrawnOnThePage() throws Exception {
        MTLocalRepositoryConnection connection = ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        String uuid = model.getUUID();
        Page<?> page = open(store, model);
        JComponent canvas = canvas(page);

        onCanvas(() -> {
            // Three activities on one row at x 100, 300 and 500. The tool is clicked again before
            // each placement, and the press and release at the same point place one symbol.
            for (int x : new int[]{100, 300, 500}) {
                tool(page, "ACTIVITY").doClick();
                press(canvas, x, 100);
                release(canvas, x, 100);
            }
            // Two edges, 100 to 300 and 300 to 500: press on the source, drag 200 to the right
            // onto the next symbol and release there.
            for (int x : new int[]{100, 300}) {
                tool(page, "IS_FOLLOWED_BY").doClick();
                press(canvas, x, 100);
                drag(canvas, x + 200, 100);
                release(canvas, x + 200, 100);
            }
        });
        assertEquals(3, model.getVertices().size());
        assertEquals(2, model.getEdges().size());
        // Sorted by x, indexes 0, 1 and 2 match the symbols placed at 100, 300 and 500.
        List<MTCompleteVertex> placed = byX(model);

        // Renamed in place, the middle one moved down, the last one deleted with its edge.
        Rectangle middle = placed.get(1).getBounds();
        onCanvas(() -> {
            // A click count of 2 is a double click; it opens the text field the title is edited
            // in.
            mouse(canvas, MouseEvent.MOUSE_CLICKED, 100, 100, 2);
            JTextField field = (JTextField) RichTextIT.find(canvas, c -> c instanceof JTextField);
            field.setText("Receive order");
            // postActionEvent commits the text as Enter would.
            field.postActionEvent();
            press(canvas, 300, 100);
            drag(canvas, 300, 250);
            release(canvas, 300, 250);
            // Press and release on the last symbol select it, and Delete removes it. Its edge from
            // the middle symbol goes with it, so one edge is left.
            press(canvas, 500, 100);
            release(canvas, 500, 100);
            delete(canvas);
        });

        // Reconnecting makes the checks below read the saved model, not the instances on the page.
        connection.close();
        connection = ModellingIT.connect(folder.resolve("repository").toFile());
        MTCompleteModel saved = store.getCurrentWorkspace().findModel(uuid).load();
        List<MTCompleteVertex> kept = byX(saved);
        assertEquals(2, kept.size());
        assertEquals("Receive order", kept.get(0).getSymbol().getTitle());
        // With the middle symbol at (x, y), the expected bounds are (x, y + 150) with the same
        // size.
        assertEquals(new Rectangle(middle.x, middle.y + 150, middle.width, middle.height), kept.get(1).getBounds());
        MTCompleteEdge edge = saved.getEdges().iterator().next();
        assertEquals(1, saved.getEdges().size());
        assertEquals("IS_FOLLOWED_BY", edge.getType().getID());
        // The kept edge runs from the renamed first symbol to the moved middle one.
        assertEquals(List.of(kept.get(0).getUUID(), kept.get(1).getUUID()),
                List.of(edge.getFrom().getUUID(), edge.getTo().getUUID()));
        Rectangle end = kept.get(1).getBounds();
        // Two pixels of slack on each side allow an end point on the symbol's border.
        end.grow(2, 2);
        assertTrue(end.contains(edge.getPath().getLastControlPoint()),
                "the edge follows the moved symbol in " + edge.getPath().getControlPoints());
        connection.close();
    }

    @Test
    void refusalsOfTheRulesAreShown() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        MTCompleteModel process = ModellingIT.processModel(store, "Order handling");
        MTCompleteVertex receive = ModellingIT.addSymbol(store, process, ModellingIT.coreSymbolType("ACTIVITY"),
                "Receive", new Point(40, 40));
        Page<?> page = open(store, process);
        JComponent canvas = canvas(page);
        Rectangle bounds = receive.getBounds();
        int x = (int) bounds.getCenterX();
        int y = (int) bounds.getCenterY();

        // An edge from a symbol to itself
        onCanvas(() -> {
            tool(page, "IS_FOLLOWED_BY").doClick();
            // The release is 2 pixels right of the press, still on the same symbol, so the edge
            // would start and end on the same symbol.
            press(canvas, x, y);
            release(canvas, x + 2, y);
        });
        ModelingRules core = rules(process.getType());
        // The core rules are asked for the same edge directly, to get the message the editor
        // should show.
        String loop = core.accept(process, ModellingIT.type(process.getType().getFamily().getEdgeTypes(),
                "IS_FOLLOWED_BY"), receive, receive).getFailMessage();
        assertFalse(loop.isEmpty());
        // shownRefusal also closes the dialog, so the next gestures are not blocked by it.
        assertEquals(loop, shownRefusal());
        assertTrue(process.getEdges().isEmpty());

        // The central topic of a mind map
        ModelExtension mindMaps = ModellingIT.extension(MIND_MAPS);
        MTCompleteModel map = store.getCurrentWorkspace().createModel(
                ModellingIT.type(mindMaps.getModelTypes(), "RADIAL_MIND_MAP"), UUID.randomUUID().toString());
        map.setTitle("Plan");
        map.save();
        // The map gets a single topic, its central one.
        MTCompleteVertex topic = ModellingIT.addSymbol(store, map, ModellingIT.type(mindMaps.getSymbolTypes(), "TOPIC"),
                "Plan", new Point(200, 200));
        Page<?> mapPage = open(store, map);
        JComponent mapCanvas = canvas(mapPage);
        Rectangle topicBounds = topic.getBounds();
        onCanvas(() -> {
            // Press and release on the topic's centre select it, then Delete asks to remove it.
            press(mapCanvas, (int) topicBounds.getCenterX(), (int) topicBounds.getCenterY());
            release(mapCanvas, (int) topicBounds.getCenterX(), (int) topicBounds.getCenterY());
            delete(mapCanvas);
        });
        // The message shown must equal the one the map's rules give for removing that topic.
        assertEquals(rules(map.getType()).canRemove(map, List.of(topic), List.of()).getFailMessage(), shownRefusal());
        // The refused removal leaves the topic as the map's only vertex.
        assertEquals(List.of(topic), new ArrayList<>(map.getVertices()));
    }

    @Test
    void paletteOfAnArchivedModelPlacesNoSymbol() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        // The model is archived and saved before its page is opened.
        model.setWorkflowState(WorkflowState.ARCHIVED);
        model.save();
        Page<?> page = open(store, model);
        JComponent canvas = canvas(page);
        onCanvas(() -> {
            // No activity tool may be in the palette; the press and release then check that the
            // canvas alone places nothing either.
            assertNull(tool(page, "ACTIVITY"), "a symbol tool in the palette");
            press(canvas, 100, 100);
            release(canvas, 100, 100);
        });
        assertTrue(model.getVertices().isEmpty());
    }

    @Test
    void layerIsFadedHiddenAndShownByItsEye() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("ACTIVITY"), "Receive", new Point(40, 40));
        Page<?> page = open(store, model);
        JComponent canvas = canvas(page);
        // The Layers item of the model's context menu shows the layers, each with its eye
        JMenuItem item = contextMenuItem(page, canvas, 400, 400, "Layers...");
        onCanvas(item::doClick);
        // The layers table is recognised by its model's class name ending in LayerModel.
        JTable layers = (JTable) RichTextIT.find(c -> c instanceof JTable table
                && table.getModel().getClass().getName().endsWith("LayerModel"));
        // Each click on the eye takes the layer to its next state at once
        for (String state : List.of("TRULSE", "FALSE", "TRUE")) {
            onCanvas(() -> layers.editCellAt(0, 0, new MouseEvent(layers, MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
            // An empty gesture on the event thread lets the events the edit queued there run
            // before the value is read.
            onCanvas(() -> {
            });
            assertEquals(state, String.valueOf(layers.getModel().getValueAt(0, 0)));
        }
    }

    @Test
    void changeOfAContextMenuActionIsDrawn() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        MTCompleteVertex receive = ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("ACTIVITY"),
                "Receive", new Point(100, 100));
        // The user maintains the model, as on the local board, with the features of a ticket without claims
        Set<MTUserHeader> maintainers = Set.of(store.getCurrentUser());
        model.setMaintainers(maintainers);
        store.getModelStore().setMaintainers(Map.of(model, maintainers));
        ExtensionFramework.getContext().registerService(Features.class,
                (Features) ModellingIT.standIn(Map.of(), Features.class), null);
        Page<?> page = open(store, model);
        JComponent canvas = canvas(page);
        // The listener type is loaded from the board bundle because the test cannot name it at
        // compile time.
        Class<?> listenerType = bundle("001_se").loadClass("se.pelrabex.mt.shell.modeling.ModelingModelListener");
        List<String> told = new ArrayList<>();
        // A proxy listener records the name of every call. It answers equals by identity and
        // hashCode with 0 so it can sit in the page's listener collections; every other method
        // gets null.
        call(page, "addModelingModelListener", Proxy.newProxyInstance(listenerType.getClassLoader(),
                new Class<?>[]{listenerType}, (proxy, method, args) -> {
                    told.add(method.getName());
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? 0 : null;
                }));
        // The swimlane plug-in's settings of the symbol, switched on and confirmed, make it a swimlane
        JMenuItem item = contextMenuItem(page, canvas, 100, 100, "Swimlane settings...");
        // invokeLater, not onCanvas, so the test thread does not wait for the click and can go on
        // to look for the settings' controls while they are open.
        SwingUtilities.invokeLater(item::doClick);
        Component swimlaneSwitch = RichTextIT.find(c -> c.getClass().getSimpleName().equals("OnOffButton"));
        // A plain symbol's switch has to start off, or switching it on would prove nothing.
        assertEquals(false, RichTextIT.onEdt(() -> call(swimlaneSwitch, "isOn")), "a plain symbol's switch starts off");
        onCanvas(() -> call(swimlaneSwitch, "setOn", true));
        JButton ok = (JButton) RichTextIT.find(c -> c instanceof JButton b && "OK".equals(b.getText()));
        onCanvas(ok::doClick);
        // An empty gesture lets the work the OK click queued on the event thread finish before the
        // symbol is checked.
        onCanvas(() -> {
        });
        assertTrue(receive.isHolder(), "a swimlane");
        // The page draws the change and tells its listeners
        assertTrue(told.contains("modelChanged"), told.toString());
    }

    @Test
    void changeOfADoubleClickActionIsDrawn() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        MTCompleteVertex receive = ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("ACTIVITY"),
                "Receive", new Point(100, 100));
        // A plug-in's action for a double click on the symbol moves it down
        ModelingAction move = new ModelingAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Rectangle bounds = receive.getBounds();
                receive.setBounds(new Rectangle(bounds.x, bounds.y + 800, bounds.width, bounds.height));
            }
        });
        ExtensionFramework.getContext().registerService(ModelingActionProvider.class, (ModelingActionProvider)
                ModellingIT.standIn(Map.of("getShortcutActionForCompleteVertex", args -> move),
                        ModelingActionProvider.class), null);
        Page<?> page = open(store, model);
        JComponent canvas = canvas(page);
        Class<?> listenerType = bundle("001_se").loadClass("se.pelrabex.mt.shell.modeling.ModelingModelListener");
        List<String> told = new ArrayList<>();
        call(page, "addModelingModelListener", Proxy.newProxyInstance(listenerType.getClassLoader(),
                new Class<?>[]{listenerType}, (proxy, method, args) -> {
                    told.add(method.getName());
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? 0 : null;
                }));
        Rectangle bounds = receive.getBounds();
        // A double click on the symbol's centre runs the registered shortcut action.
        onCanvas(() -> mouse(canvas, MouseEvent.MOUSE_CLICKED, (int) bounds.getCenterX(), (int) bounds.getCenterY(), 2));
        // The page draws the change, on a canvas that grows to hold it, and tells its listeners
        assertTrue(told.contains("modelChanged"), told.toString());
        // The canvas's preferred height has to reach past the symbol's new top, y plus 800.
        assertTrue(canvas.getPreferredSize().height > bounds.y + 800, String.valueOf(canvas.getPreferredSize()));
    }

    /**
     * The modelling page of the model, made and set up as the local drawing board makes it.
     */
    private static Page<?> open(MTStore store, MTCompleteModel model) throws Exception {
        // The page's classes are loaded from the board bundle, as the test cannot import them.
        Bundle board = bundle("001_se");
        Class<?> revisionsType = board.loadClass("se.pelrabex.mt.drawingboard.RevisionsModel");
        // The revisions model is made from the store, the model and the model's own revisions.
        Object revisions = revisionsType.getConstructor(MTStore.class, MTCompleteModel.class, List.class)
                .newInstance(store, model, model.findRevisions());
        Class<?> pageType = board.loadClass("se.pelrabex.mt.shell.modeling.impl.ModelingPage");
        Object config = board.loadClass("se.pelrabex.mt.shell.modeling.impl.ModelingPage$DefaultConfig")
                .getConstructor().newInstance();
        RendererService renderers = ModellingIT.service(RendererService.class);
        ModellingIT.service(DrawableIconFactory.class);
        Shell shell = (Shell) ModellingIT.standIn(Map.of(), Shell.class);
        Object[] page = new Object[1];
        // The page is a Swing component, so it is made and wired on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The first public constructor is used, with arguments in its order and null where
                // the test supplies nothing.
                page[0] = pageType.getConstructors()[0].newInstance(config, shell,
                        renderers.createModelRenderer(renderers.getDefaultFlavor()),
                        ExtensionFramework.getService(DrawableIconFactory.class), null, revisions, store, null,
                        services(ModelExtension.class), ResourceBundle.getBundle("LangBundle", Locale.getDefault(), pageType.getClassLoader()), null, null, renderers);
                // Every setter gets the full list the framework tracks, and reload comes last,
                // after all of them are set.
                call(page[0], "setEdgeRouters", services(EdgeRouter.class));
                call(page[0], "setDrawableFactories", services(DrawableFactory.class));
                call(page[0], "setModelingLookAndFeels", services(ModelingLookAndFeel.class));
                call(page[0], "setModelingRules", services(ModelingRules.class));
                call(page[0], "setModelDecorators", services(ModelDecorator.class));
                call(page[0], "setActionProviders", services(ModelingActionProvider.class));
                call(page[0], "reload");
            } catch (Exception ex) {
                // The runnable cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(ex);
            }
        });
        return (Page<?>) page[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> services(Class<T> type) {
        // The tracker is opened before it is asked; getServices gives null when nothing is
        // registered, which becomes an empty list here.
        ServiceTracker tracker = ExtensionFramework.createServiceTracker(type.getName());
        tracker.open();
        List<T> services = new ArrayList<>();
        Object[] found = tracker.getServices();
        if (found != null) {
            for (Object service : found) {
                services.add((T) service);
            }
        }
        return services;
    }

    /**
     * The first rules that apply to the model type are returned; with none, the test fails.
     */
    private static ModelingRules rules(ModelType type) {
        for (ModelingRules rules : services(ModelingRules.class)) {
            if (rules.applyTo(type)) {
                return rules;
            }
        }
        throw new AssertionError("no rules of " + type.getID());
    }

    private static JComponent canvas(Page<?> page) {
        // The canvas is the view of the scroll pane in the centre of the page's BorderLayout
        // panel.
        JPanel panel = (JPanel) page.getComponent();
        JScrollPane scroll = (JScrollPane) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
        return (JComponent) scroll.getViewport().getView();
    }

    private static JToggleButton tool(Page<?> page, String typeID) {
        // Palette tools are toggle buttons named after the type ID they place.
        return (JToggleButton) RichTextIT.find(page.getComponent(),
                c -> c instanceof JToggleButton && typeID.equals(c.getName()));
    }

    /**
     * Shows the page in a frame and right-clicks the canvas at the point; the item of the text in
     * the context menu.
     */
    private static JMenuItem contextMenuItem(Page<?> page, JComponent canvas, int x, int y, String text)
            throws Exception {
        onCanvas(() -> {
            // The page is put in a visible frame so that the popup and its items can be showing.
            JFrame frame = new JFrame();
            frame.add(page.getComponent());
            frame.setSize(800, 600);
            frame.setVisible(true);
            // A right-button press marked as the popup trigger opens the context menu at the
            // point.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
        });
        // Only a showing item with exactly this text matches.
        return (JMenuItem) RichTextIT.find(c -> c instanceof JMenuItem i && i.isShowing() && text.equals(i.getText()));
    }

    /**
     * @return the message of the refusal the editor shows, once the user has closed it
     */
    private static String shownRefusal() throws Exception {
        String[] message = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            // Every visible dialog holding an option pane is read and disposed, so the last one
            // found gives the message.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible()) {
                    JOptionPane pane = (JOptionPane) RichTextIT.find(window, c -> c instanceof JOptionPane);
                    if (pane != null) {
                        message[0] = String.valueOf(pane.getMessage());
                        window.dispose();
                    }
                }
            }
        });
        // With no such dialog the message stays null and the assertion fails.
        assertNotNull(message[0], "a refusal shown");
        return message[0];
    }

    private static List<MTCompleteVertex> byX(MTCompleteModel model) {
        List<MTCompleteVertex> vertices = new ArrayList<>(model.getVertices());
        // Sorted by left edge, so positions can be compared by index.
        vertices.sort(Comparator.comparingInt(vertex -> vertex.getBounds().x));
        return vertices;
    }

    /**
     * Like Runnable, but the gestures may throw checked exceptions.
     */
    private interface Gestures {

        void run() throws Exception;
    }

    private static void onCanvas(Gestures gestures) throws Exception {
        // The gestures are run as a call that returns null, which onEdt needs.
        RichTextIT.onEdt(() -> {
            gestures.run();
            return null;
        });
    }

    private static void press(Component c, int x, int y) {
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y, 1);
    }

    private static void drag(Component c, int x, int y) {
        // A drag carries a click count of 0; press and release carry 1.
        mouse(c, MouseEvent.MOUSE_DRAGGED, x, y, 0);
    }

    private static void release(Component c, int x, int y) {
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 1);
    }

    /**
     * The Delete key as the canvas hears it when it has the focus.
     */
    private static void delete(Component c) {
        KeyEvent key = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE,
                KeyEvent.CHAR_UNDEFINED);
        // The key listeners are called directly, so the canvas does not need the keyboard focus.
        for (KeyListener listener : c.getKeyListeners()) {
            listener.keyPressed(key);
        }
    }

    private static void mouse(Component c, int id, int x, int y, int clicks) {
        // Each event has the left button down and is never a popup trigger.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y,
                clicks, false, MouseEvent.BUTTON1));
    }
}
