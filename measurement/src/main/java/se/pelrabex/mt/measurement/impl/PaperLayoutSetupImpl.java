/*
 * Builds a Swing panel for choosing a paper size, portrait or landscape orientation and four
 * margins in millimeters, shown beside a thumbnail. The constructor fills every widget from the
 * service's current layout and lays them out. It then attaches listeners so that any change calls
 * update, which rebuilds a layout from the widgets through getPaperLayout and hands it to the
 * thumbnail. getPaperLayout maps the selected combo index back into the service's size list, so
 * the combo must hold the names in that list's order.
 */
package se.pelrabex.mt.measurement.impl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperLayoutSetup;
import se.pelrabex.mt.measurement.PaperMargins;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.Unit;

/**
 * Paper size, orientation and margins (in millimeters) with a live thumbnail. Starts from the
 * service's current layout.
 */
class PaperLayoutSetupImpl extends PaperLayoutSetup {

   private final PaperSizeServiceImpl service;
   private final JComboBox<String> sizes = new JComboBox<>();
   private final JRadioButton portrait = new JRadioButton("Portrait");
   private final JRadioButton landscape = new JRadioButton("Landscape");
   /**
    * Each margin spinner starts at 20 mm, allows 0 to 200 and steps by 1; the constructor then
    * overwrites the start value from the current layout.
    */
   private final JSpinner top = createMarginSpinner();
   private final JSpinner bottom = createMarginSpinner();
   private final JSpinner left = createMarginSpinner();
   private final JSpinner right = createMarginSpinner();
   private final PaperLayoutThumbnail thumbnail = new PaperLayoutThumbnail();

   PaperLayoutSetupImpl(PaperSizeServiceImpl service) {
      super();
      this.service = service;
      PaperLayout current = service.getCurrentLayout();
      for (PaperSize size : service.getSizes()) {
         sizes.addItem(size.getName());
      }
      // Sizes are matched by name; on a non-editable JComboBox a name not in the list leaves the
      // selection unchanged, which is the first item that addItem selected automatically.
      sizes.setSelectedItem(current.getSize().getName());
      ButtonGroup group = new ButtonGroup();
      group.add(portrait);
      group.add(landscape);
      (current.getOrientation() == PaperOrientation.LANDSCAPE ? landscape : portrait).setSelected(true);
      PaperMargins margins = current.getMargins();
      top.setValue(margins.getTopMargin().get(Unit.MM));
      bottom.setValue(margins.getBottomMargin().get(Unit.MM));
      left.setValue(margins.getLeftMargin().get(Unit.MM));
      right.setValue(margins.getRightMargin().get(Unit.MM));

      // Zero rows lets the grid grow as needed; two columns pair each label with its field, and
      // the two orientation buttons share one row.
      JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
      fields.add(new JLabel("Size"));
      fields.add(sizes);
      fields.add(portrait);
      fields.add(landscape);
      fields.add(new JLabel("Top (mm)"));
      fields.add(top);
      fields.add(new JLabel("Bottom (mm)"));
      fields.add(bottom);
      fields.add(new JLabel("Left (mm)"));
      fields.add(left);
      fields.add(new JLabel("Right (mm)"));
      fields.add(right);
      thumbnail.setPreferredSize(new Dimension(160, 160));

      setLayout(new BorderLayout(8, 8));
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      add(fields, BorderLayout.CENTER);
      add(thumbnail, BorderLayout.EAST);

      // Listeners are attached only after all values above are set, so filling the widgets fires
      // no update; the explicit call below then draws the starting layout once.
      sizes.addActionListener(e -> update());
      portrait.addActionListener(e -> update());
      landscape.addActionListener(e -> update());
      for (JSpinner spinner : new JSpinner[]{top, bottom, left, right}) {
         spinner.addChangeListener(e -> update());
      }
      update();
   }

   @Override
   public PaperLayout getPaperLayout() {
      // getSelectedIndex is -1 when nothing is selected, and Math.max turns that into the first
      // size in the service's list.
      PaperSize size = service.getSizes().get(Math.max(0, sizes.getSelectedIndex()));
      PaperMargins margins = service.createMargins(mm(top), mm(bottom), mm(left), mm(right));
      PaperOrientation orientation = landscape.isSelected() ? PaperOrientation.LANDSCAPE : PaperOrientation.PORTRAIT;
      return service.createLayout(size, orientation, margins);
   }

   private void update() {
      thumbnail.setLayout(getPaperLayout());
   }

   private static Length mm(JSpinner spinner) {
      // The spinner model holds Double values, and the number is taken as millimeters.
      return new Length(((Number) spinner.getValue()).doubleValue(), Unit.MM);
   }

   private static JSpinner createMarginSpinner() {
      return new JSpinner(new SpinnerNumberModel(20.0, 0.0, 200.0, 1.0));
   }
}
