package se.pelrabex.mt.drawingboard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.jseditor.WebEditor;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Popup with one WebEditor tab per description attribute. Edits are collected in DescriptionModels
 * keyed by attribute UUID. With no attributes, it shows a label instead.
 */
public abstract class DescriptionEditor extends UIPopup {
   private final JTabbedPane descriptionTabs = new JTabbedPane();
   private final Map<String, DescriptionModel> attributeMap = new HashMap<>();
   private Runnable disposer;

   DescriptionEditor(Services services, boolean editable, List<MTAttributeType> descriptions, boolean isTextObject) {
      super(true /*Modal*/, false /*Draggable*/);

      setBackground(new Color(255, 255, 255, 255));
      setPreferredArrowDirection(ShapeTools.Direction.CENTER);
      
      if (descriptions.size() > 0) {
         add(descriptionTabs, BorderLayout.CENTER);
         for (int i = 0; i < descriptions.size(); i++) {
            MTAttributeType attribute = descriptions.get(i);
            // This text is both the editor's initial content and the model's baseline for change
            // detection.
            String text = getContent(attribute);

            DescriptionModel descriptionModel =
                  new DescriptionModel(text, isTranslated(attribute), editable);

            attributeMap.put(attribute.getUUID(), descriptionModel);
            
            // Captured once when the popup is built, so a later language switch does not change an
            // open editor.
            boolean translationEnabled =
                  !services.getStore().getCurrentLanguage().isDefaultLanguage();
            
            /*
             * Text objects get no style sheets for this attribute.
             */
            Set<CSSStyleSheets> styleSheets = services.getCSSStyleSheets();
            // The UUID is compared case-insensitively.
            if (isTextObject && attribute.getUUID().equalsIgnoreCase("f21aef69-9772-49bd-b6c1-4f3e55fc3887"))
               styleSheets = new HashSet<>();

            WebEditor editor = new WebEditor(
                  services.getShell().getShellFrame(), services.getStore(),
                  services.getContentSelector(), text, editable,
                  /* Shared stylesheet */ styleSheets,
                  /* Enable translation outside the default language */ () -> translationEnabled,
                  /* Set the translation status */ descriptionModel::setTranslated,
                  /* Get the translation status */ descriptionModel::isTranslated,
                  /*Insert styles from the current document*/true
                  );


            WebEditor.ContentChangeListener listener = (original, current) -> descriptionModel.setText(current);
            editor.addContentChangeListener(listener);
            Runnable previousDisposer = disposer;
            // Each disposer runs the previous one first, so dispose() removes every tab's
            // listener, in tab order.
            disposer = () -> {
               if (previousDisposer != null)
                  previousDisposer.run();
               editor.removeContentChangeListener(listener);
            };

            descriptionTabs.insertTab(
                  attribute.getTitle(),
                  new HiDpiIcon(attribute.getIconURL()),
                  editor, 
                  /* MouseOver-Tooltip */ null, 
                  /* index */ i
                  );
            // Tabs are inserted at i, so tab order follows the order of descriptions.
            descriptionTabs.setToolTipTextAt(i, attribute.getTitle());
         }
         setPreferredSize(new Dimension(700, 500));
      }
      else {
         initEmptyDescription();
      }
   }

   /**
    * Unregisters the content change listeners.
    */
   @Override
   public void dispose() {
      // With no descriptions no listener was added, and disposer stays null.
      if (disposer != null)
         disposer.run();
   }

   /**
    * @param attribute either a drawing or a text attribute.
    * @return the attribute content as html or plain text or empty string.
    */
   abstract String getContent(MTAttributeType attribute);

   /**
    * Checks whether a specified attribute is translated in a specific language
    * @param attribute either a drawing or a text attribute
    * @param lang language to check the translation for
    * @return the attribute translation status
    */
   abstract boolean isTranslated(MTAttributeType attribute, MTLanguage lang);


   /**
    * @param attribute either a drawing or a text attribute.
    * @return true if current attribute is translated, otherwise false
    */
   abstract boolean isTranslated(MTAttributeType attribute);

   /**
    * Saves the enabled descriptions, keyed by attribute UUID.
    */
   abstract void save(Map<String, DescriptionModel> contentMap);
   
   @Override
   protected void onConfirm() {
      // Saving happens asynchronously after all editors have flushed, and only if some model
      // changed. Models are enabled exactly when the popup is editable, so a read-only popup
      // passes an empty map to save.
      checkChanges().thenAccept(checkChanges -> {
         if (checkChanges) {
            if (!attributeMap.isEmpty()) {
               Map<String, DescriptionModel> contentMap = new HashMap<>();
               attributeMap.entrySet().stream()
                           .filter(entry -> entry.getValue().isEnabled())
                           .forEachOrdered(entry -> contentMap.put(entry.getKey(), entry.getValue()));
               save(contentMap);        
            }
         }
      }).exceptionally(err -> {
         Logger.getLogger(DescriptionEditor.class.getName()).log(Level.SEVERE, "Could not save descriptions", err);
         return null;
      });
   }

   protected void onCancel() {
   }

   /**
    * Hiding also goes through onConfirm, so changes are saved without explicit confirmation.
    */
   protected void onHide() {
      /* Persist the changes also when the popup is hidden. */
      onConfirm();
   }
   
   private JLabel emptyLabel;

   private void initEmptyDescription() {
      emptyLabel = new JLabel();
      emptyLabel.setText(Babel.getInstance().getLanguageBundle().getString("DrawingBoard.descriptions.empty"));
      add(emptyLabel);
      setPreferredSize(new Dimension(400, 100));
   }

   public CompletableFuture<Void> flush() {
      // The combined future completes when every flush has completed and fails if any flush fails.
      // With no editors it is already complete.
      return Stream.of(this.descriptionTabs.getComponents())
                   /* Remove all non web editors. */
                   .filter(comp -> comp instanceof WebEditor)
                   .map(WebEditor.class::cast)
                   .map(webEditor -> webEditor.flushChanges())
                   .reduce(
                        CompletableFuture.completedFuture(null),
                        (a,b) -> CompletableFuture.allOf(a, b)
                   );
   }
   
   /**
    * Flushes all editors and checks if descriptions have changed
    * @return true if changes has been detected otherwise false
    */
   private CompletableFuture<Boolean> checkChanges() {
      setBusy(true);
      
      // Busy is cleared even on failure. The rethrown error fails the future, so onConfirm's save
      // step is skipped.
      return flush().handle((ignored, err) -> {
         setBusy(false);
         
         if (err != null) throw new RuntimeException(err);
         
         return attributeMap.values().stream().anyMatch(description -> description.isChanged());
      });
   }
}
