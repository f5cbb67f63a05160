/*
 * Lets the user pick one custom relation for a field that is either a symbol or a model custom
 * relation field. load reads the field's available relations and current choice, then rebuilds a
 * column of radio buttons inside the scroll pane. It keeps the buttons and their relations in two
 * parallel lists. save walks those lists by index to find the checked button and writes its
 * relation back to the same field, so load must run before save.
 */
package se.pelrabex.mt.publish.html.editor.fields;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.publish.html.profile.fields.ModelCustomRelationField;
import se.pelrabex.mt.publish.html.profile.fields.SymbolCustomRelationField;

/**
 * Chooses the custom relation that a symbol or model custom relation field shows; at most one
 * relation is selected.
 */
public class CustomRelationEditor extends CustomFieldEditor {

    /**
     * Set by load and read by save, so load has to run first.
     */
    private HTMLField field;
    /**
     * Parallel to relations: the button at index i stands for the relation at index i, which is
     * how save maps the checked button back to a relation.
     */
    private final List<JRadioButton> buttons = new ArrayList<>();
    private final List<MTList> relations = new ArrayList<>();
    private final JScrollPane scrollPane = new JScrollPane();

    public CustomRelationEditor() {
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public void load(HTMLField field) {
        this.field = field;
        List<MTList> available;
        MTList selected;
        // Any field that is not a symbol custom relation field is treated as a model custom
        // relation field; other kinds throw ClassCastException at the cast.
        if (field instanceof SymbolCustomRelationField) {
            available = ((SymbolCustomRelationField) field).getAvailableRelations();
            selected = ((SymbolCustomRelationField) field).getSelectedRelation();
        } else {
            available = ((ModelCustomRelationField) field).getAvailableRelations();
            selected = ((ModelCustomRelationField) field).getSelectedRelation();
        }
        JPanel panel = new JPanel(new VerticalLayout());
        // A fresh group on each load makes the new buttons mutually exclusive; if selected matches
        // none of the available relations, no button starts checked.
        ButtonGroup group = new ButtonGroup();
        // Cleared so that loading again does not keep the buttons and relations of the previous
        // load.
        buttons.clear();
        relations.clear();
        for (MTList relation : available) {
            JRadioButton button = new JRadioButton(relation.getTitle(), relation.equals(selected));
            group.add(button);
            panel.add(button);
            buttons.add(button);
            relations.add(relation);
        }
        // Replacing the viewport view discards the previous panel together with its buttons.
        scrollPane.setViewportView(panel);
    }

    @Override
    public void save() {
        // Stays null when no button is checked, for example when the field had no selected
        // relation and the user picked none; null is then written back.
        MTList selected = null;
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isSelected()) {
                selected = relations.get(i);
            }
        }
        if (field instanceof SymbolCustomRelationField) {
            ((SymbolCustomRelationField) field).setSelectedRelation(selected);
        } else {
            ((ModelCustomRelationField) field).setSelectedRelation(selected);
        }
    }
}
