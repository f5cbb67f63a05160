/*
 * Wizard step that lists the removed entities reported by the importer's RemovedEntityImporter,
 * one row each with a check box, icon and title. A click flips the removed flag on the entity
 * object itself, so the view keeps no choice state of its own. skipView passes when the list is
 * empty. doNext moves on to a SummaryView with the same context and importer.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.imp.RemovedEntityImporter;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Lets the user choose which of the workspace's entities that the import file lists as removed
 * are removed. Skipped when there are none.
 */
public class ChooseRemovedEntitiesView extends UIAbstractWizardView {

    private final Context ctx;
    private final MTImporter importer;
    private final List<RemovedEntityImporter.RemovedEntity> entities;

    public ChooseRemovedEntitiesView(UIWizardView previous, Context ctx, MTImporter importer) {
        super(previous);
        this.ctx = ctx;
        this.importer = importer;
        // Fetched once and used both to fill the model and for skipView.
        this.entities = importer.getRemovedEntityImporter().getRemovedEntities();

        DefaultListModel<RemovedEntityImporter.RemovedEntity> model = new DefaultListModel<>();
        for (RemovedEntityImporter.RemovedEntity entity : entities) {
            model.addElement(entity);
        }
        final JList<RemovedEntityImporter.RemovedEntity> list = new JList<>(model);
        // A renderer only paints, so its check box takes no clicks. The mouse listener below does
        // the toggling.
        list.setCellRenderer(new CheckBoxRenderer());
        // A click anywhere on a row toggles whether that entity is removed.
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex returns the nearest row even for a point below the last row, and
                // -1 for an empty list. The bounds check ensures the click is on the row itself.
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint())) {
                    RemovedEntityImporter.RemovedEntity entity = list.getModel().getElementAt(index);
                    // The flag is changed in place on the entity returned by getRemovedEntities.
                    entity.setRemoved(!entity.isRemoved());
                    // The model fires no change for this edit, so only that row's area is
                    // repainted.
                    list.repaint(list.getCellBounds(index, index));
                }
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        add(scroll, BorderLayout.CENTER);
    }

    @Override
    public String getHeading() {
        return Babel.getInstance().getString("ChooseRemovedEntitiesView.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("ChooseRemovedEntitiesView.description");
    }

    @Override
    public boolean skipView() {
        return entities.isEmpty();
    }

    @Override
    public UIWizardView doNext() {
        return new SummaryView(this, ctx, importer);
    }

    /**
     * A check box for whether the entity is removed, then the entity's icon and title.
     */
    private static class CheckBoxRenderer extends JPanel
            implements ListCellRenderer<RemovedEntityImporter.RemovedEntity> {
        private final JCheckBox checkBox = new JCheckBox();
        private final JLabel label = new JLabel();

        CheckBoxRenderer() {
            super(new FlowLayout(FlowLayout.LEFT, 2, 1));
            // A non-opaque check box lets the panel's background, including the selection colour,
            // show through.
            checkBox.setOpaque(false);
            add(checkBox);
            add(label);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends RemovedEntityImporter.RemovedEntity> list,
                RemovedEntityImporter.RemovedEntity value, int index, boolean isSelected, boolean cellHasFocus) {
            checkBox.setSelected(value.isRemoved());
            label.setText(value.getTitle());
            // The entity supplies a separate icon for the selected row.
            label.setIcon(isSelected ? value.getSelectedIcon() : value.getIcon());
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            // One renderer instance paints every row, so each call resets all fields from the
            // given entity.
            return this;
        }
    }
}
