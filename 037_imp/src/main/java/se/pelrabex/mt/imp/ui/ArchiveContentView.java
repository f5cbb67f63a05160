/*
 * Shows the first step of an import wizard, listing what an archive holds and which languages it
 * carries. The constructor fills two lists: one with a count per entity type, or an explanation if
 * the archive is incompatible, and one with the archive's languages. On a demo license it adds the
 * archive's model or symbol count to what the repository already holds and compares the total with
 * the license limit. The result of these checks decides through canDoNext whether the wizard may
 * go on to ImportSettingsView.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.Component;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.EntityResources;
import se.pelrabex.mt.imp.ImportArchive;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

public class ArchiveContentView extends UIAbstractWizardView {
   
   private Context ctx;
   private ImportArchive archive;
   private MTImporter importer;
   private ImportSettingsView nextView;
   private EntityResources entityResources;
   /**
    * Set only in the constructor when adding the archive would go past a demo license limit; once
    * true it keeps canDoNext false for the life of this view.
    */
   private boolean demoLimit = false;
   
   public ArchiveContentView(Context ctx, ImportArchive archive, MTImporter importer) {
      super(null); // no known prev view
      this.entityResources = new EntityResources(ctx);
      this.ctx = ctx;
      this.archive = archive;
      this.importer = importer;
      
      // Must run before the models are set below, because it creates lstContent and lstLanguages.
      initComponents();
      
      // Model and symbol counts stay 0 for an incompatible archive or for types with no entries,
      // so the demo check below then adds nothing for them.
      int models = 0;
      int symbols = 0;
      
      DefaultListModel model = new DefaultListModel();
      if (archive.isCompatible()) {
         for (Class type : entityResources.getTypesToImport()) {
            String countFormatString = entityResources.getImportCountFormatString(type);
            java.util.Set<String> entries = archive.getXMLEntries(type);
            Icon icon = entityResources.getIcon(type, false);
            // Types with no XML entries get no row, so the list shows only what will actually be
            // imported.
            if (!entries.isEmpty()) {
               model.addElement(new ListEntry(countFormatString, entries.size(), icon));
               if (type == MTCompleteModel.class) {
                  models = entries.size();
               } else if (type == MTCompleteSymbol.class) {
                  symbols = entries.size();
               }
            }
         }
      } else {
         String text = Babel.getInstance().getString("ArchiveContentView.incompatible");
         String url = "icon:t16/sign_forbidden.png";
         model.addElement(new ListEntry(text, new HiDpiIcon(URLS.createURL(url))));
         // The archive's program version is put into the localized format string to tell the user
         // which version exported the archive.
         text = String.format(Babel.getInstance().getString("ArchiveContentView.exportVersion"), archive.getProgramVersion());
         url = "icon:t16/information.png";
         model.addElement(new ListEntry(text, new HiDpiIcon(URLS.createURL(url))));
      }
      
      lstContent.setModel(model);
      lstContent.setCellRenderer(new ListRenderer(ctx));
      
      model = new DefaultListModel();
      for (MTLanguage language : archive.getImportLanguages()) {
         Icon icon = new HiDpiIcon(language.getLocale().getIconURL());
         model.addElement(new ListEntry(language.getTitle(), icon));
      }
      lstLanguages.setModel(model);
      lstLanguages.setCellRenderer(new ListRenderer(ctx));
      
      Activation activation = ctx.getActivation();
      // The model limit is checked first; if it is exceeded the symbol limit is not checked, so at
      // most one dialog is shown. A total equal to the limit passes because the test is strictly
      // greater. Example: model limit 10, 8 models in the repository and 3 in the archive gives 11
      // > 10, so demoLimit is set and the error dialog reports 10 and 11.
      if (activation.isDemoLicense()) {
          long symbolCount = ctx.getStore().getCurrentRepository().findSymbolCount();
          long modelCount  = ctx.getStore().getCurrentRepository().findModelCount();
          if (modelCount + models > activation.getModelLimits()) {
             demoLimit = true;
             // The message dialog is modal, so construction waits here until the user closes it.
             JOptionPane.showMessageDialog(this, String.format(Babel.getInstance().getString("ArchiveContentView.demoLicenseModelMessage"), activation.getModelLimits(), modelCount + models), 
                Babel.getInstance().getString("ArchiveContentView.demoLicenseTitle"), JOptionPane.ERROR_MESSAGE);
          } else if (symbolCount + symbols > activation.getSymbolLimits()) {
             demoLimit = true;
             JOptionPane.showMessageDialog(this, String.format(Babel.getInstance().getString("ArchiveContentView.demoLicenseSymbolMessage"), activation.getSymbolLimits(), symbolCount + symbols), 
                Babel.getInstance().getString("ArchiveContentView.demoLicenseTitle"), JOptionPane.ERROR_MESSAGE);
          }
      }
      
   }

   public String getHeading() {
      return Babel.getInstance().getString("ArchiveContentView.title");
   }

   public String getDescription() {
      return Babel.getInstance().getString("ArchiveContentView.description");
   }

   public boolean canDoNext() {
      // Both an incompatible archive and an exceeded demo limit block the step forward; the user
      // sees the reason in the list or in the dialog.
      return archive.isCompatible() && !demoLimit;
   }

   public UIWizardView doNext() {
      // The next view is created once and reused, so a later call to doNext returns the same
      // instance along with whatever state it holds.
      if (nextView == null) {
         nextView = new ImportSettingsView(this, ctx, archive, importer);
      }
      return nextView;
   }

   public boolean canDoPrevious() {
      return false;
   }

   /**
    * One row for either list: the text is fixed at construction and ListRenderer reads both fields
    * directly.
    */
   private static class ListEntry {
      final String text;
      final Icon icon;

      public ListEntry(String babelKey, int count, Icon icon) {
         // keys prefixed with PLUGIN_DATA carry the format string itself instead of a Babel key
         String formatString = babelKey.startsWith("PLUGIN_DATA") ? 
            babelKey.substring("PLUGIN_DATA".length()) : 
            Babel.getInstance().getString(babelKey);
         // The count is passed as a String, so the format string must use %s for it; a %d would
         // throw IllegalFormatConversionException. Example: a key of "PLUGIN_DATA%s items" with
         // count 5 gives the text "5 items".
         this.text = String.format(formatString, "" + count);
         this.icon = icon;
      }

      /**
       * Used for rows whose text is already final, such as language titles and the messages for an
       * incompatible archive.
       */
      public ListEntry(String text, Icon icon) {
         this.text = text;
         this.icon = icon;
      }
   }
   
   /**
    * Wraps the renderer from the context's widget factory, so rows keep its look while showing a
    * ListEntry's own text and icon.
    */
   private static class ListRenderer implements ListCellRenderer {
      private ListCellRenderer delegate;

      public ListRenderer(Context ctx) {
         this.delegate = ctx.getWidgetFactory().createListRendererWidget();
      }

      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         // The cast requires the factory's renderer to return a JLabel; anything else throws
         // ClassCastException.
         JLabel lbl = (JLabel) delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

         // Values that are not a ListEntry keep the text and icon the delegate gave them.
         if (value instanceof ListEntry) {
            ListEntry entry = (ListEntry) value;
            lbl.setText(entry.text);
            lbl.setIcon(entry.icon);
         }

         return lbl;
      }
   }

   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      lblContent = new JLabel();
      spContent = new JScrollPane();
      lstContent = new JList();
      lblLanguages = new JLabel();
      spLanguages = new JScrollPane();
      lstLanguages = new JList();

      // Both label texts come from Babel, so they follow the user's language.
      lblContent.setText(Babel.getInstance().getString("ArchiveContentView.content"));

      lstContent.setModel(new AbstractListModel() {
         String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
         public int getSize() { return strings.length; }
         public Object getElementAt(int i) { return strings[i]; }
      });
      spContent.setViewportView(lstContent);

      lblLanguages.setText(Babel.getInstance().getString("ArchiveContentView.languages"));

      lstLanguages.setModel(new AbstractListModel() {
         String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
         public int getSize() { return strings.length; }
         public Object getElementAt(int i) { return strings[i]; }
      });
      spLanguages.setViewportView(lstLanguages);

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      // Horizontally both scroll panes and labels share the full width between container gaps; the
      // panes prefer 442 pixels and may grow without limit.
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
               .addComponent(spLanguages, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
               .addComponent(spContent, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
               .addComponent(lblContent, GroupLayout.Alignment.LEADING)
               .addComponent(lblLanguages, GroupLayout.Alignment.LEADING))
            .addContainerGap())
      );
      // Vertically the layout stacks label, content list, label and language list; the content
      // pane prefers 144 pixels and the language pane 104, and both grow when the view is taller.
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(lblContent)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(spContent, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(lblLanguages)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(spLanguages, GroupLayout.DEFAULT_SIZE, 104, Short.MAX_VALUE)
            .addContainerGap())
      );
   }// </editor-fold>//GEN-END:initComponents
   // Variables declaration - do not modify//GEN-BEGIN:variables
   private JLabel lblContent;
   private JLabel lblLanguages;
   /**
    * Shows the count rows built in the constructor, or the two rows explaining why the archive
    * cannot be imported.
    */
   private JList lstContent;
   /**
    * Shows one row per language, each with the flag icon from the language's locale.
    */
   private JList lstLanguages;
   private JScrollPane spContent;
   private JScrollPane spLanguages;
   // End of variables declaration//GEN-END:variables

}
