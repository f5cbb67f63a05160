/*
 * Opens RelationEditor.showDialog on the event thread for an existing CustomRelations on the list
 * "Owners". It then polls the open windows until the dialog shows. On the event thread it looks
 * for a JLabel reading "Owners" and clicks the OK button, found by the text of the "ok" string
 * from the "i18n" bundle. It returns whether the title was found and whether the returned relation
 * still holds the very same list object.
 */
package se.pelrabex.mt.matrix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static se.pelrabex.mt.PartTests.openIcons;
import static se.pelrabex.mt.PartTests.runWithPartResources;
import static se.pelrabex.mt.PartTests.stub;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.matrix.service.NativeMatrixStore;
import se.pelrabex.mt.matrix.storage.relation.CustomRelations;
import se.pelrabex.mt.matrix.storage.relation.Relation;
import se.pelrabex.mt.matrix.storage.relation.RelationType;

/**
 * The matrix editor's relation dialog, with the part's strings as its bundle gives them.
 */
class RelationEditorTest {

    @Test
    void editingACustomRelationKeepsItsList() throws Exception {
        // The test is skipped, not failed, on a machine without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        openIcons();
        // The dialog must show "Owners", and the result must keep the original list.
        assertEquals("Owners, kept", runWithPartResources("039_matrix", EditCustomRelation.class));
    }

    /**
     * Opens an existing custom relation on the list "Owners" and clicks OK. Gives the title the
     * dialog shows and whether the result keeps the list.
     */
    public static class EditCustomRelation implements Callable<String> {

        @Override
        public String call() throws Exception {
            MTLanguage language = stub(MTLanguage.class, Map.of());
            MTList list = stub(MTList.class, Map.of("getTitle", "Owners", "getActionObject", "selection@model"));
            MTCachedList<?> cached = stub(MTCachedList.class, Map.of("getList", list));
            Relation relation = new CustomRelations(cached, true, new HashMap<>(), List::of);
            RelationEditor.RelationEditorModel model = new RelationEditor.RelationEditorModel() {
                public Optional<Relation> getRelationToEdit() { return Optional.of(relation); }
                public RelationType getRelationType() { return RelationType.CUSTOM_RELATIONS; }
                public List<MTList> findRelativeLists() { return List.of(list); }
                public MTCachedList createCachedList(MTList chosen) {
                    return stub(MTCachedList.class, Map.of("getList", chosen));
                }
                public MTRepository getCurrentRepository() { return null; }
                public Stream<EdgeType> getEdgeTypes() { return Stream.empty(); }
                public NativeMatrixStore getNativeStore() { return null; }
            };
            CompletableFuture<Optional<Relation>> result = new CompletableFuture<>();
            // The returned Optional is read only after OK is clicked. So showDialog is started
            // with invokeLater and not waited on here.
            SwingUtilities.invokeLater(() -> result.complete(
                    RelationEditor.showDialog(null, model, List.of(language), language, null)));
            Window dialog = null;
            // Polls up to 100 times, 100 ms apart, for the first showing RelationEditor window.
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(100);
                dialog = Stream.of(Window.getWindows()).filter(w -> w instanceof RelationEditor && w.isShowing())
                        .findFirst().orElse(null);
            }
            // The OK button is matched by its localized text, taken here from the same bundle the
            // dialog's strings come from.
            String ok = ResourceBundle.getBundle("i18n").getString("ok");
            AtomicReference<String> title = new AtomicReference<>("no title");
            Window shown = dialog;
            SwingUtilities.invokeAndWait(() -> {
                if (find(shown, JLabel.class, "Owners") != null) {
                    title.set("Owners");
                }
                JButton okButton = find(shown, JButton.class, ok);
                // When OK is disabled, hiding the dialog lets showDialog return, so the test
                // reaches its check instead of waiting out the 10 s timeout.
                if (okButton.isEnabled()) {
                    okButton.doClick();
                } else {
                    shown.setVisible(false);
                }
            });
            // "kept" requires the same list object (==), not just an equal one.
            return title.get() + ", " + result.get(10, TimeUnit.SECONDS)
                    .map(r -> ((CustomRelations) r).getRelativeList() == list ? "kept" : "another list")
                    .orElse("no relation");
        }
    }

    /** The component of the class under the container with the text. */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        // Searches depth first in component order and returns the first match. Each child
        // Container is searched before the next sibling.
        for (Component c : container.getComponents()) {
            // The cast to JButton runs only after type.isInstance has passed, so it holds for the
            // JLabel and JButton types used here.
            if (type.isInstance(c) && text.equals(c instanceof JLabel l ? l.getText() : ((JButton) c).getText())) {
                return type.cast(c);
            }
            if (c instanceof Container inner) {
                T found = find(inner, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no component under the container matches.
        return null;
    }
}
