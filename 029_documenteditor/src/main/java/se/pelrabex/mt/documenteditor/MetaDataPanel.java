/*
 * Lays out one editor per metadata value of a group in a single column and collects their edits
 * for saving. The constructor creates the editors in content-type order, sets every label to the
 * widest preferred label width plus padding, and adds extra vertical space at the group's
 * separator indices. The metaData map keeps each editor with its value in insertion order, so
 * layout, flush and getChanges all follow that order. GenericDocumentEditor calls flush and then
 * getChanges on every panel when OK is pressed.
 */
package se.pelrabex.mt.documenteditor;

import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataGroup;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.documenteditor.generic.MetaDataEditor;

public class MetaDataPanel extends JPanel
{
   private static final int LABEL_PADDING = 10;

   private final Document document;
   private final MetaDataGroup group;
   private final String contextString;
   /**
    * Insertion order is kept so editors are laid out and read in content-type order.
    */
   private final Map<MetaDataEditor<?>, MetaData<?>> metaData;

   public MetaDataPanel(Document document, MetaDataGroup group, MTStore store, ContentSelectorFactory selectors, Set<CSSStyleSheets> styles, Window mainWindow, BiConsumer<MetaDataEditor,Boolean> invalidator, Function<MetaData, MetaDataEditor> titleIconEditorLookup )
   {
      this.document = document;
      this.group = group;
      this.contextString = MetaDataPanel.createContextString(group);
      this.metaData = new LinkedHashMap<>();
      setLayoutInserts();
      List<Integer> preferredLabelWidths = new ArrayList<>();

      // An editable type with no value gets its default value, so it still shows an editor; a
      // non-editable type with no value is skipped.
      group.getContentTypes().stream()
         .map(type -> {
            if(type.isEditable(document))
               return document.getMetaData(type).orElseGet(()-> type.getDefaultValue(document));
            else
               return document.getMetaData(type).orElse(null);
         })
         .filter(data -> data != null)
         .forEach(data -> {
            // This lookup returns the editor in this panel whose value is the very same object,
            // compared with ==. Otherwise it falls back to the title and icon lookup. Because it
            // scans metaData when called, editors added later in this loop are also found.
            MetaDataEditor<?> editor = MetaDataEditor.create(document, data, store, selectors, styles, mainWindow, invalidator, d -> {
                for(Map.Entry<MetaDataEditor<?>, MetaData<?>> entry : this.metaData.entrySet())
                {
                   if(entry.getValue() == d)
                      return entry.getKey();
                }
                return titleIconEditorLookup.apply(d);
            });
            preferredLabelWidths.add(editor.getPreferredLabelWidth());
            metaData.put(editor, data);
         });

      // For example, preferred widths 80 and 120 give max(90, 130) = 130 for every label; a panel
      // with no editors uses 0.
      final int maxPreferredLabelWidth = preferredLabelWidths.stream().mapToInt(i -> i + LABEL_PADDING).max().orElse(0);
      metaData.forEach((editor, data) -> {
         editor.setLabelWidth(maxPreferredLabelWidth);
      });
      // The list is copied because consumed indices are removed from its front.
      final List<Integer> separatorIndices = new ArrayList<Integer>(group.getSeparatorIndices());
      final AtomicInteger index = new AtomicInteger(0);
      metaData.keySet().forEach(editor -> {
         int cur = index.getAndIncrement();
         // Only the first pending index is compared, so indices must be ascending. With indices
         // [2], the second editor (cur 1) gets "wrap 25", a 25-pixel gap before the next row, and
         // the list becomes empty.
         if(!separatorIndices.isEmpty() && separatorIndices.get(0) == cur+1)
         {
            separatorIndices.remove(0);
            add(editor, "wrap 25");
         }
         else
         {
            add(editor, "wrap");
         }
      });
   }

   private void setLayoutInserts()
   {
      String topIns = "0";
      String bottomIns = "0";
      String leftIns = "14";
      String rightIns = "14";

      // A group titled "edit", compared case-insensitively, gets narrower side insets and a
      // negative bottom inset.
      boolean isWebEditor = group.getTitle().toLowerCase().equals("edit");

      if (isWebEditor) {
         topIns = "0";
         bottomIns = "-25";
         leftIns = "7";
         rightIns = "7";
      }
      // MigLayout reads the four insets in the order top, left, bottom, right.
      setLayout(new MigLayout("ins " + topIns + " " + leftIns + " " + bottomIns + " " + rightIns, "[grow, fill]", "[align top]"));
   }

   public String getContextString()
   {
      return contextString;
   }

   /**
    * Each call runs update on every editor again, in layout order.
    */
   public Stream<MetaData<?>> getChanges()
   {
      return metaData.keySet().stream().flatMap(editor -> editor.update().stream());
   }

   /**
    * allOf completes once every editor's flush has finished; a panel with no editors returns an
    * already completed future.
    */
   public CompletableFuture<Void> flush()
   {
      return metaData.keySet().stream()
         .map(editor -> editor.flush())
         .reduce(CompletableFuture.completedFuture(null), (a,b) -> CompletableFuture.allOf(a,b), (a,b) -> a);
   }

   public Set<MetaDataEditor<?>> getEditors()
   {
      return metaData.keySet();
   }

   /**
    * The same group always yields the same string, which links a group's button to its panel in
    * the button bar.
    */
   public final static String createContextString(MetaDataGroup group)
   {
      return ""+group.hashCode();
   }
}
