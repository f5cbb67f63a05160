/*
 * Lets the user pick a model or symbol type in a combo box and edit the InfoLayout for that type.
 * Each type with its own layout has an InfoLayoutUI in layoutPanels, keyed by type ID, with "ANY"
 * as the default. A type without its own layout shows the ANY editor behind a grey overlay that
 * swallows input. The modify button either copies ANY into a new layout for the selected type or,
 * after confirmation, deletes that type's layout. changeLayout refreshes the view and the button
 * after every selection and every such change.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.plaf.LayerUI;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.layout.InfoLayout;
import se.pelrabex.mt.publish.html.profile.layout.InfoLayouts;

public class InfoLayoutsUI extends JPanel {

    private final InfoLayouts layouts;
    private final MTStore store;
    /**
     * Maps type ID to type in combo order, so the renderer can find names and icons. "ANY" has no
     * entry here.
     */
    private final Map<String, Type> typeMap = new LinkedHashMap();
    /**
     * Holds one editor for each type that has its own layout. The override action and the
     * read-only view both need an entry for "ANY", which comes from layouts.
     */
    private final Map<String, InfoLayoutUI> layoutPanels = new HashMap<>();

    private final JPanel noLayoutPanel = new JPanel();

    public InfoLayoutsUI(InfoLayouts layouts) {

        // Creates cbType, spLayout and btnModify, which the following lines use.
        initComponents();

        this.layouts = layouts;

        store = layouts.getLayoutsPart().getHtmlProfile().getContext().getStore();

        // Stays hidden until changeLayout sets it; it remains hidden while "ANY" is selected.
        btnModify.setVisible(false);

        spLayout.setBorder(BorderFactory.createEmptyBorder());

        // The order matters: editors must exist, and the combo must hold real type IDs in place of
        // its placeholder items, before changeLayout first reads the selection.
        createPanels();
        setupCombo();
        setupModifyButton();
        changeLayout();
    }

    private void createPanels() {

        for (InfoLayout layout : layouts.getLayouts()) {

            InfoLayoutUI layoutUI = new InfoLayoutUI(layout);
            layoutPanels.put(layout.getType(), layoutUI);
        }
    }

    private void setupCombo() {

        Object[] values;

        // Both branches build the same list shape: "ANY" first, then the IDs of all model types or
        // of all symbol types.
        if (layouts.isForModels()) {

            List<String> types = new ArrayList();
            types.add("ANY");

            for (ModelType type : layouts.getLayoutsPart().getHtmlProfile().getAllModelTypes()) {

                types.add(type.getID());
                typeMap.put(type.getID(), type);
            }

            values = types.toArray();
        } else {

            List<String> types = new ArrayList();
            types.add("ANY");

            for (SymbolType type : layouts.getLayoutsPart().getHtmlProfile().getAllSymbolTypes()) {

                types.add(type.getID());
                typeMap.put(type.getID(), type);
            }

            values = types.toArray();
        }

        // A DefaultComboBoxModel built from a non-empty array selects its first item, "ANY". The
        // listener is added afterwards, so this initial selection fires no event and the
        // constructor calls changeLayout itself.
        DefaultComboBoxModel cbm = new DefaultComboBoxModel(values);
        cbType.setModel(cbm);

        cbType.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {

                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one. Filtering keeps it to one changeLayout per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {

                    changeLayout();
                }
            }
        });

        cbType.setRenderer(new TypeCellRenderer());
    }

    private void setupModifyButton() {

        btnModify.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                String type = (String) cbType.getSelectedItem();

                // A type that already has its own layout is being reset; otherwise it is being
                // overridden.
                if (layoutPanels.containsKey(type)) {

                    // reset to ANY
                    int result = JOptionPane.showConfirmDialog(InfoLayoutsUI.this,
                            Babel.getInstance().getString("TabLayoutsPanel.resetToDefaultWarning"),
                            Babel.getInstance().getString("TabLayoutsPanel.resetToDefault"),
                            JOptionPane.YES_NO_OPTION);

                    if (result == JOptionPane.YES_OPTION) {

                        // Removes both the editor and the stored layout, so the type falls back to
                        // the read-only ANY view and renders in plain font.
                        layoutPanels.remove(type);
                        layouts.removeLayout(type);

                        changeLayout();
                    }
                } else {

                    // use ANY as base
                    InfoLayout newLayout = layouts.addLayout(type, layoutPanels.get("ANY").getInfoLayout());
                    // The new layout is copied from ANY by addLayout. Registering its editor makes
                    // the type editable and shows it bold in the combo.
                    InfoLayoutUI newPanel = new InfoLayoutUI(newLayout);

                    layoutPanels.put(type, newPanel);

                    changeLayout();
                }
            }
        });
    }

    /**
     * Shows the selected type's editor, or the ANY editor wrapped read-only. The button is hidden
     * for "ANY"; otherwise it reads reset when the type has its own layout and override when it
     * does not. Each fallback wraps the ANY panel in a new JLayer, and because a Swing component
     * has one parent, that panel moves into the newest layer.
     */
    private void changeLayout() {

        String type = (String) cbType.getSelectedItem();

        if (layoutPanels.containsKey(type)) {

            spLayout.setViewportView(layoutPanels.get(type));
        } else {

            spLayout.setViewportView(createBlockedInputPanel(layoutPanels.get("ANY")));
        }

        btnModify.setVisible(!type.equals("ANY"));
        btnModify.setText(Babel.getInstance().getString(layoutPanels.containsKey(type)
                ? "InfoLayoutsUI.reset" : "InfoLayoutsUI.override"));
    }

    /**
     * Wraps source in a JLayer that paints a grey veil and consumes key and mouse input, so the
     * default layout is visible but cannot be edited from here.
     */
    private JComponent createBlockedInputPanel(JPanel source) {

        LayerUI<JPanel> blockedInputUI = new LayerUI<JPanel>() {

            @Override
            public void paint(Graphics g, JComponent c) {

                super.paint(g, c);

                // grey overlay to indicate disabled
                Graphics2D g2 = (Graphics2D) g.create();
                // A 20% opaque grey fill over the whole component marks it as disabled.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
                g2.setPaint(Color.GRAY);

                g2.fillRect(0, 0, c.getWidth(), c.getHeight());
                g2.dispose();
            }

            @Override
            public void installUI(JComponent c) {

                super.installUI(c);
                JLayer layer = (JLayer) c;
                // This mask routes key, mouse and mouse-motion events from the layer's children to
                // eventDispatched.
                layer.setLayerEventMask(AWTEvent.KEY_EVENT_MASK
                        | AWTEvent.MOUSE_EVENT_MASK
                        | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            }

            @Override
            public void uninstallUI(JComponent c) {

                JLayer layer = (JLayer) c;
                // Clears the mask so the layer stops intercepting events once this UI is removed.
                layer.setLayerEventMask(0);
                super.uninstallUI(c);
            }

            @Override
            public void eventDispatched(AWTEvent e, JLayer<? extends JPanel> l) {

                // Consuming every input event stops the wrapped editor from reacting, so drags
                // cannot start from it either.
                if (e instanceof InputEvent) {

                    ((InputEvent) e).consume();
                }
            }

            @Override
            public Dimension getPreferredSize(JComponent c) {

                // Sizes the layer to the scroll pane's visible area, so the wrapped view fills
                // what is shown.
                return spLayout.getViewport().getVisibleRect().getSize();
            }
        };

        return new JLayer<JPanel>(source, blockedInputUI);
    }

    /**
     * Shows "ANY" as a localized default label and every other ID by its type name with a 16-pixel
     * icon. Bold marks types that have their own layout.
     */
    private class TypeCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value.equals("ANY")) {

                label.setText(Babel.getInstance().getString("TabLayoutsPanel.defaultType"));
                // Reset to plain because the renderer is reused and the previous cell may have
                // been bold. Super already cleared the icon for this non-Icon value.
                label.setFont(label.getFont().deriveFont(Font.PLAIN));
            } else {

                Type type = typeMap.get((String) value);

                if (layouts.isForModels()) {

                    label.setText(((ModelType) type).getName());
                    label.setIcon(layouts.getLayoutsPart().getHtmlProfile().getIcon((ModelType) type, 16));
                } else {

                    SymbolType symbolType = (SymbolType) type;

                    label.setText(symbolType.getName());
                    // The icon comes from the symbol's first variant, so every symbol type needs
                    // at least one variant.
                    label.setIcon(layouts.getLayoutsPart().getHtmlProfile().getIcon(symbolType.getVariants().get(0), 16));
                }

                boolean isModified = layoutPanels.containsKey(value);
                label.setFont(label.getFont().deriveFont(isModified ? Font.BOLD : Font.PLAIN));
            }

            return label;
        }
    }

    /**
     * Places the combo and the button in a row above the scroll pane. The placeholder items and
     * button text set here are replaced by setupCombo and changeLayout.
     */
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        cbType = new JComboBox<>();
        spLayout = new JScrollPane();
        btnModify = new JButton();

        cbType.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        btnModify.setText("jButton1");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(spLayout, GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cbType, GroupLayout.PREFERRED_SIZE, 216, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnModify)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cbType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnModify))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(spLayout, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private ButtonGroup buttonGroup1;
    private JButton btnModify;
    private JComboBox cbType;
    private JScrollPane spLayout;
}
