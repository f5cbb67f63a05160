/*
 * Supplies the menu entries and keyboard shortcuts the modeling shell shows for radial mind maps;
 * for other models, and for element kinds it does not handle, it returns an empty list or null.
 * The look-and-feel, the shell and four move decorators are injected through setters and kept in
 * atomic references. The actions read them only when they run, so the setters must be called
 * first. The model menu offers collapse, expand and a layout submenu, and Shift plus an arrow key
 * on a vertex runs a move decorator. The model-type menu offers an import that passes a chosen
 * text file to TextImporter.
 */
package se.pelrabex.mt.mindmapping.actions;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.mindmapping.laf.MindMapLAF;
import se.pelrabex.mt.mindmapping.laf.MindMapLAF.LayoutDirection;
import se.pelrabex.mt.mindmapping.laf.MoveDecorator;
import se.pelrabex.mt.mindmapping.laf.MoveDownDecorator;
import se.pelrabex.mt.mindmapping.laf.MoveLeftDecorator;
import se.pelrabex.mt.mindmapping.laf.MoveRightDecorator;
import se.pelrabex.mt.mindmapping.laf.MoveUpDecorator;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MindMapActions implements  ModelingActionProvider {
    /**
     * AtomicReference makes a value stored by a setter visible to reads on any thread. Until a
     * setter runs, get() returns null: an unset laf or shell makes actions throw, while an unset
     * decorator only means its arrow key yields no shortcut.
     */
    private final AtomicReference<MindMapLAF> laf  = new AtomicReference<>();
    private final AtomicReference<Shell> shell = new AtomicReference<>();
    private final AtomicReference<MoveDecorator> up = new AtomicReference<>();
    private final AtomicReference<MoveDecorator> down = new AtomicReference<>();
    private final AtomicReference<MoveDecorator> left = new AtomicReference<>();
    private final AtomicReference<MoveDecorator> right = new AtomicReference<>();
    
    public void setLAF(MindMapLAF laf) {
        this.laf.set(laf);
    }
    
    public void setShell(Shell shell) {
        this.shell.set(shell);
    }
    
    /**
     * Each setter takes a specific decorator subtype, but the field stores it as MoveDecorator so
     * the shortcut switch can treat all four alike.
     */
    public void setUp(MoveUpDecorator up) {
        this.up.set(up);
    }
    
    public void setDown(MoveDownDecorator down) {
        this.down.set(down);
    }

    public void setLeft(MoveLeftDecorator left) {
        this.left.set(left);
    }

    public void setRight(MoveRightDecorator right) {
        this.right.set(right);
    }
    
    @Override
    public Collection<String> getOverriddenShortcuts(MTCompleteModel model) {
        // Only radial mind maps override shortcuts; the four IDs are named for the arrow
        // directions handled with Shift in getShortcutActionForCompleteVertex.
        if (model.getTypeID().equals("RADIAL_MIND_MAP")) {
            return Arrays.asList(
                "MOVE_UP_SMALL",
                "MOVE_DOWN_SMALL",
                "MOVE_LEFT_SMALL",
                "MOVE_RIGHT_SMALL"
            );
        }
        // Other model types get an empty, modifiable list rather than null.
        return new ArrayList<>();
    }
    
    @Override
    public List<? extends ModelingAction> getActionsForCompleteModel(MTCompleteModel model, Component invoker, Point p) {
        List<ModelingAction> result = new ArrayList<>();
        // Nesting: one group holds Collapse all, Expand all and a Layout submenu. That submenu
        // holds a group with the three direction choices and then a separate group with Update
        // layout.
        if (model.getTypeID().equals("RADIAL_MIND_MAP")) {
            ModelingActionGroup group = new ModelingActionGroup(true);
            result.add(group);
        
            group.addModelingAction(new ModelingAction(new CollapseAllAction(model)));
            group.addModelingAction(new ModelingAction(new ExpandAllAction(model)));
            ModelingActionGroup layoutGroup = new ModelingActionGroup(
                "Layout", new HiDpiIcon(URLS.createURL("icon:o24/graph_star.png")), true);
            group.addModelingAction(layoutGroup);        
            ModelingActionGroup layout1 = new ModelingActionGroup(true);
            layoutGroup.addModelingAction(layout1);
            // Each SetLayoutAction reads the model's current layout when it is built, so the menu
            // reflects the layout at the moment it is requested.
            layout1.addModelingAction(new ModelingAction(new SetLayoutAction(model, MindMapLAF.LayoutDirection.BOTH)));
            layout1.addModelingAction(new ModelingAction(new SetLayoutAction(model, MindMapLAF.LayoutDirection.RIGHT)));
            layout1.addModelingAction(new ModelingAction(new SetLayoutAction(model, MindMapLAF.LayoutDirection.LEFT)));
            ModelingActionGroup layout2 = new ModelingActionGroup(true);
            layoutGroup.addModelingAction(layout2);        
            layout2.addModelingAction(new ModelingAction(new UpdateLayoutAction(model)));
        }
        return result;
    }

    @Override
    public List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, Component invoker, Point p) {
        return new ArrayList<>();
    }
    
    @Override
    public ModelingAction getShortcutActionForCompleteVertex(
        MTCompleteVertex vertex, 
        KeyStroke ks, 
        boolean doubleClick, 
        Component invoker, 
        Point p
    ) {
        // The doubleClick, invoker and point arguments are not used.
        if (!vertex.getModel().getTypeID().equals("RADIAL_MIND_MAP")) { 
            return null; 
        }
        
        MoveDecorator decorator = null;
        // isDown requires only the Shift bit, so Ctrl+Shift+Up also picks the up decorator. A
        // non-arrow key, or no Shift, leaves decorator null.
        if (isDown(ks, InputEvent.SHIFT_DOWN_MASK)) {
            switch (ks.getKeyCode()) {
                case KeyEvent.VK_UP:
                    decorator = up.get();
                    break;
                case KeyEvent.VK_DOWN:
                    decorator = down.get();
                    break;
                case KeyEvent.VK_LEFT:
                    decorator = left.get();
                    break;
                case KeyEvent.VK_RIGHT:
                    decorator = right.get();
                    break;
            }
        }
        // canMove is checked when the shortcut is looked up, not again when the action runs.
        if (decorator != null && decorator.canMove(vertex)) {
            // decorator is reassigned above, so it is not effectively final; this copy lets the
            // anonymous class capture it.
            MoveDecorator chosenDecorator = decorator;
            return new ModelingAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    chosenDecorator.onClick(vertex, null, null);
                }
            });
        } else {
            return null;
        }

    }

    @Override
    public List<ModelingAction> getActionsForSymbolHeader(MTSymbolHeader symbol) {
        return new ArrayList<>();
    }

    @Override
    public List<? extends ModelingAction> getActionsForModelType(ModelType modelType) {
        List<ModelingAction> result = new ArrayList<>();
        if ("RADIAL_MIND_MAP".equals(modelType.getID())) {
            // laf must already be set, or get() returns null and this throws. The import is
            // offered only when all three Optionals are present; otherwise the list stays empty.
            ModelType mapType = laf.get().getRadialMapType().orElse(null);
            SymbolType topicType = laf.get().getTopicType().orElse(null);
            EdgeType connectionType = laf.get().getConnectionType().orElse(null);
            
            if (mapType != null && topicType != null && connectionType != null) {
                result.add(new ModelingAction(new ImportFromTextAction(mapType, topicType, connectionType)));
            }
        }
        return result;
    }

    @Override
    public ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    @Override
    public List<? extends ModelingAction> getActionsForModelHeader(MTModelHeader model) {
        return new ArrayList<>();
    }

    @Override
    public List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, Component invoker, Point p) {
        return new ArrayList<>();
    }

    @Override
    public ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    @Override
    public List<ModelingAction> getActionsForEdgeHeader(MTEdgeHeader edge) {
        return new ArrayList<>();
    }
    
    private boolean isDown(
        KeyStroke ks, 
        int modifier
    ) {
        // A null keystroke counts as not pressed. Every bit of modifier must be set, but extra
        // bits are ignored: Shift+Ctrl modifiers ANDed with the Shift mask give the Shift mask, so
        // the result is true.
        return (
            ks != null
            && (ks.getModifiers() & modifier) == modifier
        );
    }
    
    private class UpdateLayoutAction extends AbstractAction {
        private final MTCompleteModel model;
        
        public UpdateLayoutAction(MTCompleteModel model) {
            super("Update layout", new HiDpiIcon(URLS.createURL("icon:o24/graph_star.png")));
            this.model = model;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            laf.get().updateLayout(model);
        }
    }
    
    private class CollapseAllAction extends AbstractAction {
        private final MTCompleteModel model;
        
        public CollapseAllAction(MTCompleteModel model) {
            super("Collapse all", new HiDpiIcon(URLS.createURL("icon:o24/graph_star.png")));
            this.model = model;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            laf.get().collapseAll(model, errorHandler());
            // The frame is repainted after collapseAll returns so the view shows the changed
            // state; ExpandAllAction does the same.
            shell.get().getShellFrame().repaint();
        }
    }
    
    private class ExpandAllAction extends AbstractAction {
        private final MTCompleteModel model;

        public ExpandAllAction(MTCompleteModel model) {
            super("Expand all", new HiDpiIcon(URLS.createURL("icon:o24/graph_star.png")));
            this.model = model;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            laf.get().expandAll(model, errorHandler());
            shell.get().getShellFrame().repaint();
        }
        
    }
    
    private class SetLayoutAction extends AbstractAction {
        private final MTCompleteModel model;
        private final LayoutDirection layout;

        public SetLayoutAction(
            MTCompleteModel model,
            LayoutDirection layout
        ) {
            super(layout.getTitle(), layout.getIcon());
            this.model = model;
            this.layout = layout;
            // The entry for the current layout is selected and disabled, so the active direction
            // cannot be chosen again. The other entries get null for SELECTED_KEY, which clears
            // the key rather than setting false. For a model laid out RIGHT, RIGHT is checked and
            // greyed out, while BOTH and LEFT stay enabled.
            putValue(
                Action.SELECTED_KEY, 
                layout == MindMapLAF.getLayout(model) ? Boolean.TRUE : null 
            );
            
            setEnabled(layout != MindMapLAF.getLayout(model));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // This action's own selected and enabled state is not changed here; it is recomputed
            // only when the menu is built again.
            laf.get().setModelLayout(
                model, 
                layout, 
                shell.get(), 
                errorHandler()
            );
        }
    }
    
    private class ImportFromTextAction extends AbstractAction {
        private final ModelType mapType;
        private final SymbolType topicType;
        private final EdgeType connectionType;
        
        public ImportFromTextAction(
            ModelType mapType, 
            SymbolType topicType,
            EdgeType connectionType
        ) {
            super("Import from text file...", new HiDpiIcon(URLS.createURL("icon:o24/text.png")));
            this.mapType = mapType;
            this.topicType = topicType;
            this.connectionType = connectionType;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // The chooser is parented to the shell frame, so the shell must be set, and it is
            // filtered to .txt files.
            File file = UISwingUtils.selectFile(
                shell.get().getShellFrame(), 
                JFileChooser.OPEN_DIALOG, 
                null, 
                "Select input file", 
                "Create", 
                "Radial map input file", 
                new String[]{".txt"}
            );
            
            // A null result imports nothing; otherwise a new importer builds and opens a map from
            // the file.
            if (file != null) {
                new TextImporter(laf.get(), mapType, topicType, connectionType ).importModel(file);
            }
        }
    }

    /**
     * Any exception passed in is wrapped in a RuntimeException and thrown on the calling thread,
     * so failures from the look-and-feel calls propagate instead of being dropped.
     */
    private MTRemoteChangeHandler errorHandler() {
        return ex -> {
            throw new RuntimeException(ex);
        };
    }
}
