/*
 * Pops up a borderless modal chooser for one custom relation list, built either for models or for
 * objects, and keeps the picked MTList for the caller. The dialog closes on OK, on Cancel, when
 * the selector reports a finished choice, or as soon as it loses window focus. Only OK and a
 * finished choice store a selection, and getSelectedCustomRelation returns it. Static helpers
 * build flat icon buttons, a dropdown-style button and an icon for each relation.
 */
package se.pelrabex.mt.matrix.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

class CustomRelationChooser extends UIDialog {

  /**
   * Picks which factory method builds the selector.
   */
  public enum CustomRelationChooserType {
    MODEL,
    OBJECT
  }

  private final SingleSelector<MTList> selector;
  private MTList selectedCustomRelation;

  public CustomRelationChooser(JDialog parent,
                               ContentSelectorFactory contentSelectorFactory,
                               MTLanguage currentLanguage,
                               CustomRelationChooserType type) {
    super(parent, true);
    setUndecorated(true);
    setModal(true);

    getRootPane().setWindowDecorationStyle(JRootPane.NONE);
    // Losing focus disposes the dialog, so clicking outside it acts like Cancel.
    addWindowFocusListener(
        new WindowFocusListener() {
          @Override
          public void windowGainedFocus(WindowEvent e) {}

          @Override
          public void windowLostFocus(WindowEvent e) {
            dispose();
          }
        });

    selector =
        switch (type) {
          case MODEL ->
              contentSelectorFactory.createSingleCustomRelationForModelsSelector(
                  false, currentLanguage);
          case OBJECT ->
              contentSelectorFactory.createSingleCustomRelationForObjectSelector(
                  false, currentLanguage);
        };

    // requireNonNull makes a missing icon resource fail here with a NullPointerException.
    var btnOk =
        getIconButton(
            Objects.requireNonNull(UIDialog.class.getResource("/icons/small/check-smaller.png"))
                .toString(),
            null);
    var btnCancel =
        getIconButton(
            Objects.requireNonNull(UIDialog.class.getResource("/icons/tiny/cancel.png")).toString(),
            null);
    btnCancel.setPreferredSize(new Dimension(25, 25));

    btnOk.addActionListener(
        e -> {
          // orElse(null) stores nothing when no content is selected.
          selectedCustomRelation = selector.getSingleSelectedContent().orElse(null);
          dispose();
        });
    btnCancel.addActionListener(e -> dispose());

    selector.addChangeListener(
        evt -> {
          // A finished choice closes the dialog at once without OK; otherwise OK stays enabled
          // only while something is selected.
          if (selector.isContentChosen()) {
            selectedCustomRelation = selector.getSingleSelectedContent().orElse(null);
            dispose();
          } else {
            btnOk.setEnabled(selector.isContentSelected());
          }
        });

    // The selector fills the top row, and the two buttons sit right-aligned below it with no row
    // gap and a 10-pixel bottom inset.
    setLayout(new MigLayout("inset 0 0 10 0", "[]", "[]0![]"));
    add(selector.getSelectorUI(), "grow, wrap");
    add(btnOk, "gapbefore push, split 2");
    add(btnCancel, "gapx 0 10");
    pack();
  }

  /**
   * A flat button with a 1-pixel empty border and no painted border or focus ring; the background
   * is set only when a colour is given.
   */
  public static JButton getIconButton(String icon, Color backgroundColor) {
    final JButton button = new JButton(new HiDpiIcon(URLS.createURL(icon)));

    button.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    button.setMargin(new Insets(4, 4, 4, 4));
    button.setBorderPainted(false);
    button.setFocusPainted(false);
    button.setOpaque(false);

    if (backgroundColor != null) {
      button.setBackground((backgroundColor));
    }

    return button;
  }

  /**
   * The text sits on the left, an empty transparent 26x26 image in the centre and the icon on the
   * right.
   */
  public static JButton getDropdownButton(JLabel icon, JLabel text, Color backgroundColor) {
    text.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
    icon.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));

    int placeholderIconSize = 26;
    final var placeholder =
        new JLabel(new ImageIcon(new BufferedImage(placeholderIconSize, placeholderIconSize, BufferedImage.TYPE_INT_ARGB)));
    final var button = new JButton();

    button.setLayout(new BorderLayout());
    button.add(text, BorderLayout.WEST);
    button.add(placeholder, BorderLayout.CENTER);
    button.add(icon, BorderLayout.EAST);
    button.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
    button.setFocusPainted(false);
    button.setOpaque(false);

    if (backgroundColor != null) {
      button.setBackground((backgroundColor));
    }

    return button;
  }

  /**
   * An "s@" prefix is stripped first: "s@selection@model" gives the document icon, while "s@abc"
   * gives "type-icon:symbol/24/abc".
   */
  public static Icon getRelationIcon(MTList relation) {
    // TODO better icon for relations
    String type = relation.getActionObject();
    if (type.startsWith("s@")) {
      type = type.substring(2);
    }

    if (type.equalsIgnoreCase("selection@model")) {
      return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
    } else {
      return new HiDpiIcon(URLS.createURL("type-icon:symbol/24/" + type));
    }
  }

  @Override
  protected void setSize(boolean reposition) {
    // do nothing here's handled by layout-manager
  }

  /**
   * Empty after Cancel, after a focus loss with no prior choice, or after OK with nothing
   * selected.
   */
  public Optional<MTList> getSelectedCustomRelation() {
    return Optional.ofNullable(selectedCustomRelation);
  }
}
