/*
 * Opens a modal dialog for editing one document's metadata when startEdit receives a
 * GenericDocumentSupport. A document with an ID is first reloaded from its source with all
 * metadata types and paired with the models and symbols in the current workspace that reference
 * it. The dialog is then built from that result: title and title-icon editors in a top strip, one
 * MetaDataPanel per group plus a usages panel switched through a button bar, and OK and Cancel
 * buttons. OK flushes the group panels, folds their changes and the top editors' updates into the
 * document, and hands it to the source's saver. setInvalid is passed to every editor as a callback
 * and enables OK only while no editor is invalid.
 */
package se.pelrabex.mt.documenteditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataGroup;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.mt.documenteditor.generic.MetaDataEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class GenericDocumentEditor implements Editor
{
   private final Context ctx;
   /**
    * Group panels of the current dialog; edit refills it, and showPanel and startSave read it.
    */
   private final HashMap<MetaDataGroup, MetaDataPanel> groupPanels;
   private final List<MetaDataEditor> topPanelEditors;
   /**
    * Hash codes of the editors that last reported themselves invalid; OK is enabled only while
    * this is empty.
    */
   private final Set<Integer> invalidEditors;
   /**
    * Replaced by createDialogButtons on each dialog, so setInvalid always acts on the latest
    * dialog's button.
    */
   private JButton okButton;
   private JButton cancelButton;
   /**
    * Panels that are not metadata panels, such as the usages list; showPanel checks this map
    * before groupPanels.
    */
   private final HashMap<MetaDataGroup, JComponent> otherPanels;

   public GenericDocumentEditor(Context ctx)
   {
      this.ctx = ctx;
      this.groupPanels = new HashMap<>();
      this.topPanelEditors = new ArrayList<>();
      this.invalidEditors = new HashSet<>();
      this.otherPanels = new HashMap<>();
   }

   @Override
   public boolean isEditing()
   {
      return false;
   }

   /**
    * The x and y arguments are ignored, and any other support type does nothing.
    */
   @Override
   public void startEdit(EditSupport support, int x, int y)
   {
      if(support instanceof GenericDocumentSupport)
      {
         Document d = ((GenericDocumentSupport) support).getDocument();
         loadAndEdit(d,((GenericDocumentSupport) support).getContext());
      }
   }

   @Override
   public void cancelEdit()
   {

   }

   @Override
   public boolean stopEdit()
   {
      return false;
   }

   @Override
   public void stopAll()
   {

   }

   /**
    * A document without an ID is edited as it is, with an empty usage list and no reload.
    * Otherwise the reload runs in the chain's make step and the dialog opens in its send step. If
    * the reload finds nothing, an INFO notification is shown and no dialog opens.
    */
   private void loadAndEdit(Document d, String context)
   {
      Optional<String> id = d.getID();
      if(!id.isPresent())
      {
         edit(new DocumentWithUsages(d, new ArrayList<>()), context);
      }
      else
      {
         String idString = id.get();
         DocumentSource source = d.getSource();
         WorkChain.start()
            .make(() -> expandDocument(idString, source))
            .send(doc -> {
              if(doc.isEmpty())
              {
                 ctx.getShell().addNotification(ShellNotification
                    .newShellNotification(ShellNotification.Category.INFO, ResourceBundle.getBundle("DocumentEditorStrings").getString("removed.document.error.title"), ResourceBundle.getBundle("DocumentEditorStrings").getString("removed.document.error.msg"), false, 16000));
                 return;
              }
              edit(doc.get(), context);
            })
            .done();
      }
   }

   /**
    * Only TITLE column types go to the top strip; all other types appear only in their group
    * panels.
    */
   private boolean isTopPanelMetaData(MetaDataType<?> d)
   {
      return d.getColumnType() == MetaDataType.ColumnType.TITLE;
   }

   private void edit(DocumentWithUsages loadedDocumentWithUsages, String context)
   {
      final Document loadedDocument = loadedDocumentWithUsages.document;
      DocumentSource source = loadedDocument.getSource();
      UIDialog dlg = new UIDialog(ctx.getShell().getShellFrame(), loadedDocument.getTitle(), true);
      JPanel topPanel = new JPanel(new MigLayout("fill, ins 15 n n 14 ", "[]4[fill, grow]", "[]"));
      JPanel mainPanel = new JPanel(new BorderLayout());
      JPanel closeButtons = new JPanel();
      // Also stores both buttons in fields so that setInvalid can disable OK.
      JButton okButton = createDialogButtons(loadedDocument, dlg, closeButtons);

      // Keeps only the TITLE values the document actually has, so a title type with no value gets
      // no top editor.
      List<MetaData> titleIconData = source.getMetaDataTypes().stream()
         .filter(this::isTopPanelMetaData)
         .map(dataType -> loadedDocument.getMetaData(dataType))
         .filter(data -> data.isPresent())
         .map(op -> op.get())
         .collect(Collectors.toList());

      // Maps a text value to the title editor and an image value to the title-icon editor,
      // returning null if neither exists. It reads topPanelEditors when called, so it sees the
      // list that is filled below.
      Function<MetaData, MetaDataEditor> titleAndIconEditorLookup = d -> topPanelEditors.stream()
         .map(comp -> {
            if(comp.editsTitle() && d instanceof  MetaData.TextValue)
               return comp;
            else if(comp.editsTitleIcon() && d instanceof MetaData.ImageValue)
               return comp;
            else
               return null;
         })
         .filter(editor -> editor != null)
         .findAny()
         .orElse(null);

      // The same instance can open several dialogs, so editors, group panels and invalid entries
      // from an earlier dialog are dropped.
      invalidEditors.clear();
      groupPanels.clear();
      topPanelEditors.clear();
      // Hidden title values get no editor.
      topPanelEditors.addAll(
         titleIconData.stream()
            .filter(data -> !(data instanceof MetaData.HiddenValue))
            .map(data -> (MetaDataEditor.create(loadedDocument, data,ctx.getStore(), ctx.getSelectorFactory(), ctx.getCSSStyleSheets(), ctx.getShell().getShellFrame(), this::setInvalid, titleAndIconEditorLookup)))
            .collect(Collectors.toList()));

      // The title goes in the growing column and the icon in a fixed 32 by 32 cell to its left; an
      // editor that edits neither is not added.
      topPanelEditors.forEach(comp -> {
         if (comp.editsTitle())
            topPanel.add(comp, "cell 1 0");
         else if (comp.editsTitleIcon())
            topPanel.add(comp, "cell 0 0, w 32!, h 32!");
      });
      List<MetaDataGroup> groups = new ArrayList<>(source.getMetaDataGroups(loadedDocument));

      UIButtonBarContainer bbc = new UIButtonBarContainer(true, true);
      mainPanel.add(bbc, BorderLayout.CENTER);
      bbc.setSeparatorVisible(false);

      groups.forEach(group -> addPanel(group, bbc, loadedDocument, titleAndIconEditorLookup));

      // The usages group is created anew for each dialog and is not one of the source's groups, so
      // it is never chosen as the first panel below.
      final MetaDataGroup usagesGroup = MetaDataGroup.createGroup(Babel.getInstance().getString("metadatagroup.Usages"), URLS.createURL("icon:t32/element_copy.png"));
      addUsagesPanel(usagesGroup, bbc, loadedDocumentWithUsages);

      // Picks the first panel: a group that has a content type whose ID equals the requested
      // context, else a default group, else the first group. If there are no groups, no panel is
      // selected.
      groupByContext(groups, context)
         .or(() ->groups.stream()
            .filter(MetaDataGroup::isDefaultGroup)
            .findAny())
         .or(() -> groups.stream()
            .findFirst())
         .ifPresent(group -> showPanel(group, bbc));

      dlg.setLayout(new BorderLayout());
      dlg.add(closeButtons, BorderLayout.SOUTH);
      dlg.add(topPanel, BorderLayout.NORTH);
      dlg.add(mainPanel, BorderLayout.CENTER);
      dlg.setSize(970, 730);
      dlg.setLocationRelativeTo(ctx.getShell().getShellFrame());
      dlg.addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowClosed(WindowEvent e)
         {
         }
      });
      dlg.setVisible(true);
      SwingUtilities.invokeLater(()-> dlg.getRootPane().setDefaultButton(okButton));
   }

   /**
    * A null or blank context selects nothing. If several groups contain the type, findAny may
    * return any of them.
    */
   private Optional<MetaDataGroup> groupByContext(Collection<MetaDataGroup> allGroups, String context)
   {
      if(context == null || context.isBlank())
         return Optional.empty();
      else
         return allGroups.stream().filter(group -> group.getContentTypes().stream().anyMatch(type -> type.getID().equals(context))).findAny();
   }

   /**
    * Cancel is placed in cell 1 and OK in cell 0, so OK sits to the left of Cancel. The OK button
    * is both returned and stored in the field.
    */
   private JButton createDialogButtons(Document document, JDialog dialog, JPanel container)
   {
      container.setLayout(new MigLayout("fill, align right, ins 4 0 15 14", "[grow][]", "[]"));
      okButton = new JButton();
      cancelButton = new JButton();
      okButton.setName("OK");
      cancelButton.setName("CANCEL");

      okButton.setAction(new AbstractAction(ResourceBundle.getBundle("DocumentEditorStrings").getString("text.ok"))
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            startSave(document, dialog);
         }
      });
      cancelButton.setAction(new AbstractAction(ResourceBundle.getBundle("DocumentEditorStrings").getString("text.cancel"))
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            startClose(document, dialog);
         }
      });
      container.add(cancelButton, "cell 1 0, al right");
      container.add(okButton, "cell 0 0, al right");
      return okButton;
   }

   /**
    * Only disposes the dialog, so any edits are dropped without being written to the document.
    */
   private void startClose(Document document, JDialog dialog)
   {
      dialog.dispose();
   }

   /**
    * A source without a saver gets one that only disposes the dialog and returns false, so OK then
    * closes without saving. Otherwise the chain flushes every group panel and combines the futures
    * with allOf, waits on the result, and then folds changes into the document. It starts from the
    * document and applies first each group panel change and then each top editor update through
    * setMetaData, using each returned Document as the next base. The reduce combiners run only on
    * parallel streams, which these are not. Top editors are read through update but never flushed.
    */
   private void startSave(Document document, JDialog dialog)
   {
      document.getSource().getSaver()
         .or(() -> Optional.of(docs -> { dialog.dispose(); return false; }))
         .ifPresent(saver -> {
            WorkChain.start()
               .send(() -> groupPanels.values().stream()
                  .map(panel -> panel.flush())
                  .reduce(CompletableFuture.<Void>completedFuture(null), (a,b) -> CompletableFuture.allOf(a,b), (a,b) -> a))
               .thenMake(result -> result.get())
               .sendBack(unused -> topPanelEditors.stream()
                  .flatMap(editor -> ((MetaDataEditor<?>) editor).update().stream())
                  .<Document>reduce(
                     groupPanels.values().stream()
                        .flatMap(dataPanel -> dataPanel.getChanges())
                        .reduce(document, (doc, data) -> doc.setMetaData(data), (a, b) -> a),
                     (doc, data) -> doc.setMetaData(data), (a, b) -> a)
               )
               .thenMake(given -> saver.save(Arrays.asList(given)))
               .send((isSaved, err) -> {
                  // An error is rethrown and the dialog stays open; otherwise the dialog is
                  // disposed whatever isSaved holds.
                  if(err.isPresent())
                  {
                     throw new RuntimeException(err.get());
                  }
                  dialog.dispose();
               })
               .done();
         });
   }

   /**
    * For example, two editors report invalid and the set holds 2 entries, so OK is disabled. One
    * becomes valid, leaving 1 entry, so OK stays disabled. When the second also becomes valid the
    * set is empty and OK is enabled again.
    */
   private void setInvalid(MetaDataEditor caller, boolean b)
   {
      if(b)
         invalidEditors.add(caller.hashCode());
      else
         invalidEditors.remove(caller.hashCode());

      if(invalidEditors.isEmpty())
         okButton.setEnabled(true);
      else
         okButton.setEnabled(false);
   }


   /**
    * Looks the group up in otherPanels first and then in groupPanels, and selects its button by
    * the same context string that addPanel and addUsagesPanel register.
    */
   private void showPanel(MetaDataGroup group, UIButtonBarContainer buttonBarContainer)
   {
      if(otherPanels.containsKey(group))
      {
         JComponent panel = otherPanels.get(group);
         buttonBarContainer.setSeparatorVisible(true);
         buttonBarContainer.setViewComponent(panel);
         buttonBarContainer.getButtonBar().setSelected(MetaDataPanel.createContextString(group));
      }
      else
      {
         MetaDataPanel groupPanel = groupPanels.get(group);
         buttonBarContainer.setSeparatorVisible(true);
         buttonBarContainer.setViewComponent(groupPanel);
         buttonBarContainer.getButtonBar().setSelected(groupPanel.getContextString());
      }

   }
   /**
    * The context string doubles as the action command key, the same key that setSelected,
    * showButton and hideButton take.
    */
   private Action createButtonAction(MetaDataGroup group, String contextString, UIButtonBarContainer bbc, String title, URL iconPath)
   {
      Action action = new AbstractAction()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            showPanel(group, bbc);
         }
      };
      action.putValue(Action.NAME, title);
      action.putValue(Action.SMALL_ICON, new HiDpiIcon(iconPath));
      action.putValue(Action.ACTION_COMMAND_KEY, contextString);
      return action;
   }


   /**
    * The button and the panel share one context string. Both listeners keep the button's
    * visibility in step with the panel, one through component events and one through the "visible"
    * property.
    */
   private void addPanel(MetaDataGroup group, UIButtonBarContainer buttonBarContainer, Document document,
                         Function<MetaData, MetaDataEditor> titleIconEditorLookup)
   {
      String contextString = MetaDataPanel.createContextString(group);
      buttonBarContainer.getButtonBar().addButton(createButtonAction(group, contextString, buttonBarContainer, group.getTitle(), group.getIcon()));
      MetaDataPanel panel = new MetaDataPanel(document, group, ctx.getStore(), ctx.getSelectorFactory(), ctx.getCSSStyleSheets(), ctx.getShell().getShellFrame(), this::setInvalid, titleIconEditorLookup);
      this.groupPanels.put(group, panel);
      panel.addComponentListener(new ComponentAdapter()
      {
         @Override
         public void componentShown(ComponentEvent e)
         {
            buttonBarContainer.getButtonBar().showButton(contextString);
         }
         @Override
         public void componentHidden(ComponentEvent e)
         {
            buttonBarContainer.getButtonBar().hideButton(contextString);
         }
      });
      panel.addPropertyChangeListener("visible", evt -> {
         if((Boolean)evt.getNewValue())
            buttonBarContainer.getButtonBar().showButton(contextString);
         else
            buttonBarContainer.getButtonBar().hideButton(contextString);
      });

   }
   /**
    * Works like addPanel for the usages list, but the panel goes into otherPanels, so startSave
    * never flushes it or reads changes from it.
    */
   private void addUsagesPanel(MetaDataGroup usagesGroup, UIButtonBarContainer buttonBarContainer, DocumentWithUsages loadedDocumentWithUsages)
   {
      String contextString = MetaDataPanel.createContextString(usagesGroup);
      buttonBarContainer.getButtonBar().addButton(createButtonAction(usagesGroup, contextString, buttonBarContainer, usagesGroup.getTitle(), usagesGroup.getIcon()));
      final JComponent panel = new DocumentUsagesPanel(loadedDocumentWithUsages.usages, ctx.getShell());
      this.otherPanels.put(usagesGroup, panel);
      panel.addComponentListener(new ComponentAdapter()
      {
         @Override
         public void componentShown(ComponentEvent e)
         {
            buttonBarContainer.getButtonBar().showButton(contextString);
         }
         @Override
         public void componentHidden(ComponentEvent e)
         {
            buttonBarContainer.getButtonBar().hideButton(contextString);
         }
      });
      panel.addPropertyChangeListener("visible", evt -> {
         if((Boolean)evt.getNewValue())
            buttonBarContainer.getButtonBar().showButton(contextString);
         else
            buttonBarContainer.getButtonBar().hideButton(contextString);
      });
   }


   /**
    * Requests the document by ID with every metadata type of its source. Returns empty if the
    * source returns no document, and takes any one if it returns several.
    */
   private Optional<DocumentWithUsages> expandDocument(String id, DocumentSource source)
   {
      List<? extends MetaDataType<? extends MetaData<?>>> metaDataTypes = source.getMetaDataTypes();
      List<Document> docs = source.getDocuments(Arrays.asList(id), metaDataTypes);
      return docs.stream().findAny()
         .map(doc -> findUsages(doc));
   }

   /**
    * Runs two queries on the current workspace, one for models and one for symbols that reference
    * the document's global ID.
    */
   private DocumentWithUsages findUsages(Document doc)
   {
      MTIterator<MTModelHeader> modelIterator = ctx.getStore()
         .getCurrentWorkspace()
         .createQuery()
         .models()
         .selectAll()
         .withDocuments(doc.getGlobalID())
         .execute()
         .getHeaderIterator(MTModelHeader.class);

      MTIterator<MTSymbolHeader> symbolIterator = ctx.getStore().getCurrentWorkspace()
         .createQuery()
         .symbols()
         .selectAll()
         .withDocuments(doc.getGlobalID())
         .execute()
         .getHeaderIterator(MTSymbolHeader.class);

      // Models come first in the list, followed by symbols.
      List<MTDataObject> usages = Stream.concat(modelIterator.stream(), symbolIterator.stream()).collect(Collectors.toList());
      return new DocumentWithUsages(doc, usages);
   }


   /**
    * Pairs a loaded document with its usages; edit reads the fields directly rather than through
    * the getters.
    */
   private static class DocumentWithUsages
   {
      private final Document document;
      private final List<MTDataObject> usages;

      public DocumentWithUsages(Document document, List<MTDataObject> usages)
      {
         this.document = document;
         this.usages = usages;
      }

      public Document getDocument()
      {
         return document;
      }

      public List<MTDataObject> getUsages()
      {
         return usages;
      }
   }
}
