/*
 * Builds a new radial mind map from an indented text file with one topic per non-blank line. Each
 * line becomes a child of the nearest earlier line with less leading whitespace, or of the first
 * line. On a SwingWorker background thread, the code creates and saves the model, parses the lines
 * into a Node tree, then creates a vertex and a parent edge for each node in pre-order before
 * laying out the map. The finished model is opened in the shell on the event thread.
 */
package se.pelrabex.mt.mindmapping.actions;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.mindmapping.laf.MindMapLAF;

public class TextImporter {
    private final MindMapLAF laf;
    private final ModelType mType;
    private final SymbolType sType;
    private final EdgeType eTYpe;
    
    public TextImporter(MindMapLAF laf, ModelType mType, SymbolType sType, EdgeType eTYpe) {
        this.laf = laf;
        this.mType = mType;
        this.sType = sType;
        this.eTYpe = eTYpe;
    }
    
    public void importModel(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            // The title is the file name up to its last dot, so "plan.v2.txt" gives "plan.v2". A
            // name with no dot is used whole.
            int dot = file.getName().lastIndexOf(".");
            importModel(
                dot < 0 ? file.getName() : file.getName().substring(0, dot),
                Files.readAllLines(file.toPath())
            );
        } catch (IOException ex) { throw new RuntimeException(ex); }
    }
    
    /**
     * The caller must pass a modifiable list, because parsing removes blank lines and then
     * consumes the rest.
     */
    public void importModel(String title, List<String> input) {
        // doInBackground runs off the event thread, and done runs on it, so the shell is opened
        // from the event thread.
        new SwingWorker<MTCompleteModel, Void>() {
            @Override
            protected MTCompleteModel doInBackground() throws Exception {
                MTCompleteModel model = laf.getStore()
                    .getCurrentWorkspace()
                    .createModel(
                        mType,
                        UUID.randomUUID().toString()
                    );
                
                laf.getStore().getCurrentLanguages().forEach(lang ->
                    model.setTitle(lang, title)
                );
                // New maps start laid out to the right, the same direction create gives each
                // non-root vertex.
                model.setProperty(
                    "radial-map", 
                    "layout", 
                    MindMapLAF.LayoutDirection.RIGHT.id()
                );
                model.save();
                
                // Blank lines are skipped. Empty input still produces an empty model, which is
                // saved and opened.
                input.removeIf(line -> line.trim().isEmpty());
                if (!input.isEmpty()) {
                    // The root's constructor consumes the rest of the list, so the whole tree
                    // exists before create starts. Layout runs once, after every vertex has been
                    // placed at (0,0).
                    new Node(null, input.remove(0), input).create(model, 0);
                    laf.updateLayout(model);
                }
                return model;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from doInBackground as ExecutionException, which is
                    // rethrown unchecked here.
                    laf.getShell().open(get());
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
            
        }.execute();
    }
    
    /**
     * One line of input: trimmed text, raw indentation level, parent and ordered children. vertex
     * stays null until create runs.
     */
    private class Node {
        private final Node parent;
        private final List<Node> children = new ArrayList<>();
        private final String title;
        private final int level;
        private MTCompleteVertex vertex;
        
        public Node(Node parent, String title, List<String> remainingInput) {
            this.parent = parent;
            this.level = indentationLevel(title);
            this.title = title.trim();
            
            if (!remainingInput.isEmpty()) {
                readInput(remainingInput.remove(0), remainingInput);
            }
        }
        
        private void readInput(String title, List<String> remainingInput) {
            int level = indentationLevel(title);
            if (level > this.level || parent == null) {
                // The child is built before it is inserted at index 0, and its constructor
                // attaches later siblings first, so inserting at the front keeps file order. For
                // siblings A, B, C, C goes in first, then B before it, then A, giving A, B, C.
                // With levels 0, 4 and 2, the 2 is not deeper than 4, so it climbs to the root and
                // becomes a sibling of the 4.
                children.add(0, new Node(this, title, remainingInput));
            } else {
                // A line that is not deeper is handed up to the parent. The root has no parent, so
                // it takes every line that reaches it as a child.
                parent.readInput(title, remainingInput);
            }
        }

        public void visitPreOrder(Consumer<Node> visitor) {
            visitor.accept(this);
            children.forEach(child -> child.visitPreOrder(visitor));
        }
        
        public void create(MTCompleteModel model, int index) throws Exception {
            MTCompleteSymbol symbol = createSymbol();
            this.vertex = model.addSymbol(
                symbol, 
                new Point(0,0)
            );
            // The root gets index 0, and children get 1, 2, 3 in file order.
            this.vertex.setProperty("radial-map", "index", index + "");
            if (this.parent != null) {
                this.vertex.setProperty(
                    "radial-map", 
                    "direction", 
                    MindMapLAF.LayoutDirection.RIGHT.id()
                );
            }
            this.vertex.save();
            
            // The parent's vertex exists because each node creates its vertex before recursing
            // into its children; the edge runs from this vertex to the parent using the router's
            // default control points for their two bounds.
            if (this.parent != null) {
                List<Point> points = laf.getRouter().getDefaultControlPoints(
                    this.vertex.getBounds(),
                    this.parent.vertex.getBounds()
                );
                
                MTCompleteEdge edge = model.createEdge(
                    eTYpe, 
                    laf.getRouter(), 
                    this.vertex, 
                    this.parent.vertex, 
                    points
                );
                edge.save();
            }
            
            for (int i=0; i<children.size(); i++) {
                children.get(i).create(model, i+1);
            }
        }
        
        private MTCompleteSymbol createSymbol() throws Exception {
            // Every topic uses the first variant of the symbol type, and the symbol is saved
            // before create adds it to the model.
            MTCompleteSymbol symbol = laf.getStore().getCurrentWorkspace()
                .createSymbol(
                    sType.getVariants().get(0), 
                    UUID.randomUUID().toString()
                );
            laf.getStore().getCurrentLanguages().forEach(lang ->
                symbol.setTitle(lang, title)
            );
            symbol.save();
            return symbol;
        }
        
        private int indentationLevel(String line) {
            // Counts leading whitespace characters, with a tab counting the same as a space: two
            // spaces then a tab before the text give 3.
            String right = line.replaceAll("^\\s+", "");
            return (line.length() - right.length());
        }
    }
}
