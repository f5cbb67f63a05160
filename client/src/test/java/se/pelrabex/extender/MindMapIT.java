package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;

/**
 * Builds a mind map from indented text in a local repository, with the shell and its frame the
 * mind map's look and feel animates the layout in. Needs a display.
 */
class MindMapIT {

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ModellingIT.closeRepository();
        ExtensionFramework.close();
    }

    @Test
    void mindMapIsBuiltFromIndentedText() throws Exception {
        MTCompleteModel model = createMindMap(List.of("Plan", "  Design", "    Sketch", "  Build"));
        MTStore store = ModellingIT.service(MTStore.class);
        assertEquals("RADIAL_MIND_MAP", model.getTypeID());
        assertNotNull(store.getCurrentWorkspace().findModel(model.getUUID()), "saved map");
        assertEquals(4, model.getVertices().size());
        assertEquals(3, model.getEdges().size());

        // Each topic is connected to the topic above it with less indentation.
        for (MTCompleteEdge edge : model.getEdges()) {
            assertEquals("TOPIC_CONNECTION", edge.getType().getID());
        }
        assertHangOn(model, "Design", "Plan", "Sketch", "Design", "Build", "Plan");

        // The layout moves every topic right of the topic it hangs on.
        long end = System.currentTimeMillis() + 10_000;
        while (!laidOut(model) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(laidOut(model), "layout of " + bounds(model));
    }

    @Test
    void blankLinesAndLinesNotDeeperThanTheFirstHangOnTheCentralTopic() throws Exception {
        MTCompleteModel model = createMindMap(List.of("Plan", "", "Design", "  Sketch", "Build"));
        assertEquals(4, model.getVertices().size());
        assertHangOn(model, "Design", "Plan", "Sketch", "Design", "Build", "Plan");
    }

    /**
     * Makes a mind map from the lines with the mind-mapping plug-in's own creator, as its actions
     * use it, and gives the model that it opens.
     */
    private MTCompleteModel createMindMap(List<String> lines) throws Exception {
        ModellingIT.openRepository(folder);
        // A shell and binder registered as the client registers its own: a real frame, no pages,
        // and the models it opens are kept here instead of shown on a drawing board.
        CompletableFuture<MTModelHeader> opened = new CompletableFuture<>();
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new JFrame("Mind map"));
        Object shell = ModellingIT.standIn(Map.of("getShellFrame", args -> frame[0],
                "open", args -> args[0] instanceof MTModelHeader model ? opened.complete(model) : null),
                Shell.class, Binder.class);
        ExtensionFramework.getContext().registerService(Shell.class, (Shell) shell, null);
        ExtensionFramework.getContext().registerService(Binder.class, (Binder) shell, null);

        Object creator = ModellingIT.service("se.pelrabex.mt.mindmapping.services.MindMapCreator", null);
        creator.getClass().getMethod("createMindMap", String.class, List.class).invoke(creator, "Plan",
                new ArrayList<>(lines));
        return (MTCompleteModel) opened.get(30, TimeUnit.SECONDS);
    }

    /** Checks that each topic, given in pairs of topic and parent, hangs on its parent. */
    private static void assertHangOn(MTCompleteModel model, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            String topic = pairs[i];
            MTCompleteEdge edge = model.getEdges().stream()
                    .filter(e -> topic.equals(e.getFrom().getSymbol().getTitle())).findAny().orElseThrow();
            assertEquals(pairs[i + 1], edge.getTo().getSymbol().getTitle(), topic);
        }
    }

    private static boolean laidOut(MTCompleteModel model) throws Exception {
        boolean[] right = {true};
        SwingUtilities.invokeAndWait(() -> {
            for (MTCompleteEdge edge : model.getEdges()) {
                Rectangle child = edge.getFrom().getBounds();
                Rectangle parent = edge.getTo().getBounds();
                right[0] &= child.x >= parent.x + parent.width;
            }
        });
        return right[0];
    }

    private static List<String> bounds(MTCompleteModel model) {
        List<String> bounds = new ArrayList<>();
        for (MTCompleteVertex vertex : model.getVertices()) {
            bounds.add(vertex.getSymbol().getTitle() + " " + vertex.getBounds());
        }
        return bounds;
    }
}
