/*
 * Shows where a document is used as two lists with labels, one of model headers and one of symbol
 * headers, each taken from the given usages in order. Releasing the mouse over an entry opens a
 * model through the shell or asks the shell to edit a symbol. A shared renderer shows each entry's
 * title with an icon picked by its kind and type ID.
 */
package se.pelrabex.mt.documenteditor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.functional.Switch;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class DocumentUsagesPanel extends JPanel {
   private final List<MTDataObject> usages;

   public DocumentUsagesPanel(List<MTDataObject> usages, Shell shell) {
      this.usages = usages;
      JLabel modelLabel =
            new JLabel(Babel.getInstance().getString("usages.panel.models"));
      JLabel symbolLabel =
            new JLabel(Babel.getInstance().getString("usages.panel.symbols"));

      JList models = new JList();
      JList symbols = new JList();
      JScrollPane modelPane = new JScrollPane();
      JScrollPane symbolsPane = new JScrollPane();

      modelPane.setViewportView(models);
      symbolsPane.setViewportView(symbols);

      MouseListener ml = new MouseAdapter() {
         @Override
         public void mouseReleased(MouseEvent e) {
            // One listener serves both lists, so it takes the list from the event's component
            // rather than holding a reference to either.
            JList list = (JList) e.getComponent();
            int index = list.locationToIndex(e.getPoint());
            ListModel model = list.getModel();
            // locationToIndex gives -1 when the list is empty, and this guard drops that case as
            // well as any index outside the model.
            if (index >= 0 && index < model.getSize()) {
               Object obj = model.getElementAt(index);
               if (obj instanceof MTModelHeader) {
                  shell.open((MTModelHeader) obj);
               } else if (obj instanceof MTSymbolHeader) {
                  shell.edit(obj, 0, 0, "");
               }
            }
         }
      };

      models.addMouseListener(ml);
      symbols.addMouseListener(ml);

      DefaultListModel modelModel = new DefaultListModel();
      // Each filter keeps the input order. A usage that is neither a model header nor a symbol
      // header appears in neither list.
      usages.stream()
            .filter(dataObject -> dataObject instanceof MTModelHeader).forEach(
                  (dataObject) -> modelModel.addElement(dataObject));
      models.setModel(modelModel);
      DefaultListModel symbolModel = new DefaultListModel();
      usages.stream()
            .filter(dataObject -> dataObject instanceof MTSymbolHeader)
            .forEach((dataObject) -> symbolModel.addElement(dataObject));
      symbols.setModel(symbolModel);

      CellRenderer renderer = new CellRenderer();
      models.setCellRenderer(renderer);
      symbols.setCellRenderer(renderer);

      // Lays out one filling column with four rows. Only rows 1 and 3, the scroll panes, grow, so
      // the two labels keep their height at the top of each list.
      setLayout(new MigLayout("fill", "[fill]",
            "[align top][align top, grow, fill][align top][align top, grow, fill]"));
      add(modelLabel, "cell 0 0");
      add(modelPane, "cell 0 1");
      add(symbolLabel, "cell 0 2");
      add(symbolsPane, "cell 0 3");
   }

   private static class CellRenderer extends UIListCellRenderer {

      @Override
      public void updateRendererComponent(JLabel label, Object value) {
         // Builds the icon URL from the kind and type ID; a symbol header with type ID "text", for
         // example, gives "type-icon:symbol/24/text". Null and any other value get a null URL.
         String iconUrl = Switch.on(value).caseIsNull(
               (String) null).caseIs(MTSymbolHeader.class,
               s -> "type-icon:symbol/24/" + s.getTypeID()).caseIs(
               MTModelHeader.class,
               m -> "type-icon:model/24/" + m.getTypeID()).getDefault(
               (String) null);
         // The cast holds because both lists are filled only with elements of the
         // List<MTDataObject> passed to the panel.
         String title = ((MTDataObject) value).getTitle();
         label.setText(title);
         label.setIcon(new ImageIcon(URLS.createURL(iconUrl)));
      }
   }
}
