/*
 * Builds a panel where the user picks a symbol type, or the models pseudo type, from a combo box
 * and drags its connected attribute types into a new order. Each type becomes a Connection that
 * holds the attribute types connected to it, sorted by their stored positions. The combo box
 * listener fills a RowContainer with one label per attribute type, and each row move is applied to
 * the selected Connection's list. Nothing is written while the user drags: getUpdatedTypes later
 * stores the new positions and returns the changed attribute types.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dnd.RowContainer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class AttributeOrderUI extends JPanel {

  /**
   * Holds one entry per constructor type, sorted models first and then by name; the same entries
   * are the combo box items.
   */
  private final List<Connection> connections;

  private Runnable resizeListener;

  /**
   * Sets a callback that is run whenever the shown attribute list is rebuilt,
   * so the surrounding window can adjust its size.
   *
   * @param r the callback, or null for none
   */
  public void setResizeListener(Runnable r) {
    resizeListener = r;
  }

  /**
   * Creates a panel for reordering the attribute types of each given type.
   */
  public AttributeOrderUI(
      List<Type> types,
      List<MTAttributeType> attributeTypes,
      Component invoker)
  {
    connections = new ArrayList<>();

    String layoutConstraints = "fill";
    String columnConstraints = "[fill, grow]";
    String rowConstraints = "[pref!][fill, grow]";

    setLayout(new MigLayout(layoutConstraints, columnConstraints, rowConstraints));

    JScrollPane scrollPane = new JScrollPane();
    scrollPane.getVerticalScrollBar().setUnitIncrement(20);
    scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
    scrollPane.setBorder(null);

    for (var type : types) {
      List<MTAttributeType> connected = new ArrayList<>();

      for (var attributeType : attributeTypes) {
        if (isConnected(type, attributeType)) {
          connected.add(attributeType);
        }
      }

      // Sorts by the stored position for this type; for example, positions 2, 0 and 1 for A, B and
      // C give the order B, C, A.
      connected.sort(Comparator.comparing(attributeType -> getOrder(type, attributeType)));

      connections.add(new Connection(type, connected));
    }

    // Boolean false sorts before true, so negating isModel puts the models connection first and
    // the rest alphabetically by their shown names.
    connections.sort(Comparator.comparing((Connection connection) -> !connection.isModel())
        .thenComparing(Connection::getName));

    ComboBoxModel<Connection> typePickerModel;
    typePickerModel = new DefaultComboBoxModel<>(connections.toArray(new Connection[0]));
    JComboBox<Connection> typePicker = new JComboBox<>();
    RowContainer container = new RowContainer();

    // Rebuilds the rows from scratch on every selection: the old labels are removed first, and a
    // null selection leaves the container empty.
    typePicker.addActionListener(event -> {
      container.removeAll();

      Connection selected = (Connection) typePicker.getSelectedItem();

      if (selected == null) {
        return;
      }

      for (var type : selected.getAttributeTypes()) {
        var typeLabel = new JLabel();
        typeLabel.setText(type.getTitle());
        typeLabel.setIcon(new HiDpiIcon(type.getIconURL()));
        typeLabel.setOpaque(true);
        typeLabel.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
        container.add(typeLabel);
      }

      // Runs before revalidate and repaint, so the owner can resize around the new rows.
      if (resizeListener != null) {
        resizeListener.run();
      }

      container.revalidate();
      container.repaint();
    });

    typePicker.setModel(typePickerModel);

    typePicker.setRenderer(new UIListCellRenderer() {
      @Override
      public void updateRendererComponent(JLabel label, Object value) {
        Connection connection = (Connection) value;

        label.setText(connection.getName());
        label.setIcon(connection.getIcon());
      }
    });

    // Applies a drag to whichever Connection is selected at the time, which keeps its list in the
    // same order as the shown labels.
    container.addRowOrderListener((movedFrom, movedTo) -> {
      Connection selected = (Connection) typePicker.getSelectedItem();

      if (selected != null) {
        selected.changeRowOrder(movedFrom, movedTo);
      }
    });

    // get the display height, so we can scale properly

    GraphicsDevice device = invoker.getGraphicsConfiguration().getDevice();
    DisplayMode display = device.getDisplayMode();
    double scaleY = device.getDefaultConfiguration().getDefaultTransform().getScaleY();

    // A scale below 1 truncates to 0 and is replaced by 1.0, which also keeps the division below
    // away from zero.
    scaleY = (int)scaleY == 0 ? 1.0 : scaleY;

    // Gives the scroll area a third of the display height in unscaled units, at least 100; a
    // 2160-pixel display at scale 2.0 gives 2160 / 2.0 = 1080, and 1080 / 3 = 360.
    int height = Math.max(100, (int)(display.getHeight() / scaleY) / 3);

    // Selecting an item fires the action listener added above, so the first connection's rows are
    // already shown when the panel opens.
    typePicker.setSelectedIndex(0);
    scrollPane.setViewportView(container);
    add(typePicker, "cell 0 0");
    add(scrollPane, "cell 0 1, height %s".formatted(height));
  }

  /**
   * Writes the new positions of every changed Connection and collects the attribute types touched.
   * Using a set means an attribute type reordered under several types is returned once. Because
   * the positions are written here, calling this method changes the attribute types.
   */
  public Set<MTAttributeType> getUpdatedTypes() {
    return connections.stream()
        .flatMap((Connection connection) -> connection.updateAttributes().stream())
        .collect(Collectors.toSet());
  }

  /**
   * Symbol types match through the attribute type's map of connected symbol types; any other type,
   * such as the models pseudo type, matches when the attribute type is connected to models.
   */
  private boolean isConnected(Type type, MTAttributeType attributeType) {
    if (type instanceof SymbolType) {
      return attributeType.getConnectedSymbolTypes().containsKey(type);
    }

    return attributeType.isConnectedToModels();
  }

  private int getOrder(Type type, MTAttributeType attributeType) {
    if (type instanceof SymbolType) {
      // Only called for pairs that passed isConnected, so the key is present and the Integer
      // unboxes without null.
      return attributeType.getConnectedSymbolTypes().get(type);
    }

    return attributeType.getConnectedToModelPosition();
  }

  private static class Connection {

    private final List<MTAttributeType> attributeTypes;
    private final Type type;
    private final Icon icon;
    private final String name;
    private final boolean isModel;

    private boolean hasChanges;

    /**
     * Create a connection for the given Models pseudo symbol type or any
     * other symbol type.
     *
     * @param type the type of the connection
     * @param attributeTypes the attribute types connected to the symbol
     */
    public Connection(Type type, List<MTAttributeType> attributeTypes) {
      String name = type.getName();

      if (type instanceof ModelType) {
        name = Babel.getInstance().getString("ConnectAttributeAction.models");
      }

      Icon icon;

      if (type instanceof SymbolType) {
        // Uses the icon of the symbol type's first variant, so a symbol type needs at least one
        // variant.
        icon = new HiDpiIcon(URLS.createURL(
            "icon:symbol/24/" + ((SymbolType) type).getVariants().
                get(0).getID()));
      } else {
        icon = new HiDpiIcon(URLS.createURL(
            "icon:t24/document_empty_landscape.png"));
      }

      this.attributeTypes = attributeTypes;
      this.type = type;
      this.name = name;
      this.icon = icon;
      this.isModel = type instanceof ModelType;

      hasChanges = false;
    }

    public List<MTAttributeType> getAttributeTypes() {
      return attributeTypes;
    }

    public Icon getIcon() {
      return icon;
    }

    public String getName() {
      return name;
    }

    public boolean isModel() {
      return isModel;
    }

    /**
     * Moves one entry: for [A, B, C] with movedFrom 0 and movedTo 2, removing A gives [B, C] and
     * inserting it at 2 gives [B, C, A].
     */
    public void changeRowOrder(int movedFrom, int movedTo) {
      MTAttributeType removed = attributeTypes.remove(movedFrom);

      attributeTypes.add(movedTo, removed);
      hasChanges = true;
    }

    public Set<MTAttributeType> updateAttributes() {
      if (!hasChanges) {
        return new HashSet<>();
      }

      // Renumbers every attribute type from 0 in list order, for the symbol type or for models.
      for (int pos = 0; pos < attributeTypes.size(); pos++) {
        var attributeType = attributeTypes.get(pos);

        if (type instanceof SymbolType) {
          attributeType.connectToSymbolType((SymbolType) type, pos);
        } else {
          attributeType.connectToModels(pos);
        }
      }

      return new HashSet<>(attributeTypes);
    }
  }
}
