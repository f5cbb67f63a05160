/*
 * Swing form that edits one document's properties held in a DocumentEditorModel: title,
 * responsible symbol, icon, translation flag, link target or managed content, document root and
 * identity prefix. initComponents builds the widgets, setupComponents loads model values and wires
 * each widget to a model setter, and the panel then listens to model and context so property
 * events flow back into the widgets through propertyChange. Title and URL edits are debounced on a
 * single-thread scheduler: after one quiet second the store is searched for other documents with
 * the same title or content. A hit installs a WarningBorder whose right strip opens a hover popup
 * listing them. dispose has to be called to detach the listeners and stop the scheduler.
 */
package se.pelrabex.mt.documenteditor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.documenteditor.Babel;
import se.pelrabex.mt.documenteditor.Context;
import se.pelrabex.mt.documenteditor.model.DocumentEditorModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.text.UIBoundedTextField;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;
import se.pelrabex.mt.ui.text.UIDocumentSizeFilter;

/**
 * Implements PropertyChangeListener so that one propertyChange method serves events from both the
 * model and the context, with the property name deciding which widgets are refreshed.
 */
public class DocumentPanel extends EditorPanel implements PropertyChangeListener
{

   /**
    * Static, so the folder last browsed to is shared by every DocumentPanel in the JVM; it starts
    * at the user's home directory and is replaced by the parent of each file picked in
    * btnBrowseActionPerformed.
    */
   private static File lastDir = new File(System.getProperty("user.home"));
   /**
    * The item listener currently attached to comboResponsible, kept so setupResponsible can remove
    * it before attaching a new one; without that, every rebuild would add another listener and a
    * selection would be handled several times.
    */
   private ItemListener responsibleListener;
   /**
    * Border the URL field had before any warning, restored when the delayed check finds no
    * duplicates.
    */
   private Border defaultURLBorder;
   /**
    * Same for the title field; captured during setup, before any WarningBorder can exist, because
    * the first check runs at least a second later.
    */
   private Border defaultTitleBorder;
   /**
    * True while the URL field shows the duplicate warning; it is cleared on every URL edit and set
    * again only when the delayed check finds matches. Title duplicates never change it.
    */
   private boolean hasShownWarning = false;

   /**
    * Border for a field with duplicates: an outline plus a filled strip at the right edge holding
    * warningIcon. The mouse listeners detect the warning state by testing instanceof
    * WarningBorder, so installing this type is itself the signal.
    */
   private final class WarningBorder implements Border
   {

      /**
       * The 28-pixel right inset keeps text from running under the icon strip, and isInWarningArea
       * reads the same inset to find the hover zone.
       */
      private final Insets ins = new Insets(3, 3, 3, 28);

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
      {
         Graphics2D g2 = (Graphics2D) g;
         g2.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
         g2.draw(new Rectangle(x, y, width - 1, height - 1));
         // The strip is iconWidth+10 wide and starts iconWidth+11 from the right edge; for a
         // 16-pixel icon in a 300-pixel field it covers x 273 to 298.
         g2.fill(new Rectangle(width - warningIcon.getIconWidth() - 11, y,
                 warningIcon.getIconWidth() + 10, height - 1));
         // Icon drawn 5 pixels from the right edge and centered vertically; a 16-pixel icon in a
         // 24-pixel field lands at x 279, y (24-16)/2+1 = 5.
         g2.drawImage(warningIcon.getImage(), width - warningIcon.getIconWidth() - 5,
                 (height - warningIcon.getIconHeight()) / 2 + 1, null);
      }

      @Override
      public Insets getBorderInsets(Component c)
      {
         return ins;
      }

      @Override
      public boolean isBorderOpaque()
      {
         return true;
      }

   }

   /**
    * Deferred with invokeLater so the focus request runs after events already queued; the whole
    * title is selected so typing replaces it.
    */
   @Override
   public void activate()
   {
      SwingUtilities.invokeLater(() ->
      {
         tfTitle.selectAll();
         tfTitle.requestFocusInWindow();
      });
   }

   /**
    * Turns off every editing control, used for documents the model reports as not editable;
    * btnTest is not touched here, so its enabled state follows only the managed flag.
    */
   @Override
   public void disableUI()
   {
      tfTitle.setEnabled(false);
      tfPrefix.setEnabled(false);
      btnLockPrefix.setEnabled(false);
      btnTranslated.setEnabled(false);
      comboResponsible.setEnabled(false);
      rbURL.setEnabled(false);
      cbCopyOnPublish.setEnabled(false);
      comboRoots.setEnabled(false);
      tfURL.setEnabled(false);
      btnWebLink.setEnabled(false);
      btnMailLink.setEnabled(false);
      btnBrowse.setEnabled(false);
      rbManaged.setEnabled(false);
      lblManaged.setForeground(Color.GRAY);
      btnIcon.setEnabled(false);
      cbShowInPanel.setEnabled(false);
   }

   /**
    * Must be called when the panel is discarded: model and context otherwise keep a reference to
    * this panel and keep updating it, and shutdownNow stops the scheduler thread, dropping any
    * pending duplicate checks.
    */
   @Override
   public void dispose()
   {
      getModel().removePropertyChangeListener(this);
      getContext().removePropertyChangeListener(this);
      exec.shutdownNow();
   }

   /**
    * Maps each property name from model or context to the widgets showing it; unknown names do
    * nothing. Text field setters fire their document listeners, which write back to the model, so
    * text is replaced only when it differs, which ends the loop of event, field update and model
    * write. title, prefix and url are compared with equals on the new value, so those events must
    * carry non-null strings.
    */
   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      switch (evt.getPropertyName())
      {
         case "title":
         {
            final String title = (String) evt.getNewValue();
            // Skipped when equal, because setText would fire the document listener and the model
            // setter again and disturb the caret.
            if (!title.equals(tfTitle.getText()))
            {
               tfTitle.setText(title);
            }
            break;
         }
         case "prefix":
         {
            final String prefix = (String) evt.getNewValue();
            if (!prefix.equals(tfPrefix.getText()))
            {
               tfPrefix.setText(prefix);
            }
            break;
         }
         case "prefixLocked":
         {
            final boolean prefixLocked = (Boolean) evt.getNewValue();
            if (prefixLocked != btnLockPrefix.isSelected())
            {
               btnLockPrefix.setSelected(prefixLocked);
            }
            // The prefix field follows the lock even when the button already matched, since the
            // button's own item listener only updates the model.
            tfPrefix.setEnabled(!prefixLocked);
            break;
         }
         case "translated":
            // Tooltip and selection track the new flag; setSelected with an unchanged value fires
            // no item event, so no write-back occurs.
            btnTranslated.setToolTipText((Boolean) evt.getNewValue()
                    ? Babel.getInstance().getString("DocumentPanel.translated")
                    : Babel.getInstance().getString("DocumentPanel.notTranslated"));
            btnTranslated.setSelected((Boolean) evt.getNewValue());
            break;
         // A new responsible rebuilds the combo so that symbol becomes its first, selected entry.
         case "responsible":
            setupResponsible((MTSymbolHeader) evt.getNewValue(),
                    getContext().getModelExtensions());
            break;
         // The context's model extensions decide which symbol types the combo offers; the current
         // responsible stays on top.
         case "modelExtensions":
            setupResponsible(getModel().getResponsible(), (List<ModelExtension>) evt.getNewValue());
            break;
         // Selecting either radio button deselects the other through buttonGroup1, and only
         // rbManaged has a listener, so this case is how the model's flag reaches rbURL. Link
         // controls are usable only for an unmanaged, editable document; btnTest ignores
         // editability.
         case "managed":
         {
            final boolean managed = (Boolean) evt.getNewValue();
            if (managed)
            {
               rbManaged.setSelected(true);
            }
            else
            {
               rbURL.setSelected(true);
            }
            tfURL.setEnabled(!managed && getModel().isDocumentEditable());
            comboRoots.setEnabled(!managed && getModel().isDocumentEditable());
            btnWebLink.setEnabled(!managed && getModel().isDocumentEditable());
            btnMailLink.setEnabled(!managed && getModel().isDocumentEditable());
            btnTest.setEnabled(!managed);
            btnBrowse.setEnabled(!managed && getModel().isDocumentEditable());
            lblManaged.setForeground(managed && getModel().isDocumentEditable() ? Color.BLACK : Color.GRAY);
            // Show in panel depends on whether the model treats the URL as a web link, so it is
            // rechecked here and again whenever the URL changes.
            cbShowInPanel.setEnabled(getModel().isWebLink());
            break;
         }
         // The event value says whether the link is a file, and copy on publish only applies to
         // files.
         case "file":
            cbCopyOnPublish.setEnabled((Boolean) evt.getNewValue());
            break;
         case "copyOnPublish":
            cbCopyOnPublish.setSelected((Boolean) evt.getNewValue());
            break;
         case "url":
         {
            final String url = (String) evt.getNewValue();
            if (!url.equals(tfURL.getText()))
            {
               tfURL.setText(url);
            }
            cbShowInPanel.setEnabled(getModel().isWebLink());
            break;
         }
         // A null root selects index 0, the blank placeholder from setupDocumentRoots; other
         // values are matched by equals, and a root not in the list leaves the selection
         // unchanged.
         case "documentRoot":
            final MTVariable root = (MTVariable) evt.getNewValue();
            if (root == null)
            {
               comboRoots.setSelectedIndex(0);
            }
            else
            {
               comboRoots.setSelectedItem(evt.getNewValue());
            }
            break;
         case "showInPanel":
            cbShowInPanel.setSelected((Boolean) evt.getNewValue());
            break;
         case "icon":
            btnIcon.setIcon(new HiDpiIcon((URL) evt.getNewValue()));
            break;
      }
   }

   @Override
   public String getTitle()
   {
      return Babel.getInstance().getString("DocumentPanel.title");
   }

   @Override
   public String getIconName()
   {
      return "document_empty.png";
   }

   /**
    * Creates new form DocumentPanel
    */
   public DocumentPanel(Context ctx, DocumentEditorModel model)
   {
      // Order matters: initComponents creates the widgets, setupComponents fills and wires them,
      // and property listeners are registered last so the first events already find populated
      // widgets.
      super(ctx, model);
      initComponents();
      setupComponents();
      initComponent();
      // Identity section (prefix and UUID) is hidden when the model does not use identities.
      if (!model.isUseIdentity())
      {
         pnlIdentity.setVisible(false);
      }
   }

   private void initComponent()
   {
      // The panel listens to the context as well because the responsible symbol types come from
      // its model extensions.
      getModel().addPropertyChangeListener(this);
      getContext().addPropertyChangeListener(this);
   }

   private void setupComponents()
   {
      // The document filter caps the title at 255 characters.
      AbstractDocument maxCharDoc = (AbstractDocument) tfTitle.getDocument();
      maxCharDoc.setDocumentFilter(new UIDocumentSizeFilter(255));
      // Loaded before the listener below is attached, so filling the field neither writes to the
      // model nor starts a duplicate check.
      tfTitle.setText(getModel().getTitle());
      tfTitle.getDocument().addDocumentListener(new UIDocumentAdapter()
      {
         @Override
         protected void onChange(DocumentEvent e)
         {
            // Debounce: each edit stamps its nanoTime. The single-thread executor runs the stamp
            // task before the check scheduled one second later, and later edits overwrite the
            // stamp, so only the last edit's check finds its own value. Example: edits at 0 s and
            // 0.4 s; the check at 1.0 s sees the 0.4 s stamp and does nothing, the one at 1.4 s
            // searches.
            long thisChange = System.nanoTime();
            // Read here on the event thread, since the check runs on the executor thread and must
            // not touch the Swing field.
            final String text = tfTitle.getText();
            exec.submit(() ->
            {
               lastTitleChange.set(thisChange);
            });
            exec.schedule(() ->
            {
               if (lastTitleChange.get() == thisChange)
               {
                  // The store query runs off the event thread; results come back through
                  // invokeLater, the only place titleDuplicates is changed.
                  List<MTDocumentHeader> dupes = findTitleDuplicates(text);
                  if (!dupes.isEmpty())
                  {
                     SwingUtilities.invokeLater(() ->
                     {
                        titleDuplicates.clear();
                        titleDuplicates.addAll(dupes);
                        // Being a WarningBorder is what makes the hover strip active in
                        // isInWarningArea.
                        tfTitle.setBorder(new WarningBorder());
                     });
                  }
                  else
                  {
                     SwingUtilities.invokeLater(() -> tfTitle.setBorder(defaultTitleBorder));
                  }
               }
            }, 1L, TimeUnit.SECONDS);
            // The model is updated on every keystroke; only the duplicate search waits.
            getModel().setTitle(tfTitle.getText());
         }
      });

      // Captured before any cursor change so the text cursor can be restored when the mouse leaves
      // the warning strip; the URL listener reuses it.
      final Cursor defaultTextCursor = tfTitle.getCursor();
      defaultTitleBorder = tfTitle.getBorder();
      // Registered as both mouse and motion listener: moving over the strip opens the duplicate
      // popup, moving elsewhere or leaving the field closes it.
      final MouseAdapter textMouseListener = new MouseAdapter()
      {
         // The open duplicate popup, or null; repeated moves inside the strip keep this one popup
         // instead of building a new one per event.
         private UIPopup pp;

         @Override
         public void mouseMoved(MouseEvent e)
         {
            if (isInWarningArea(e.getPoint()))
            {
               tfTitle.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               showWarningText(true);
            }
            else
            {
               showWarningText(false);
               tfTitle.setCursor(defaultTextCursor);
            }
         }

         @Override
         public void mouseExited(MouseEvent e)
         {
            showWarningText(false);
         }

         private void showWarningText(boolean show)
         {
            if (show)
            {
               // Built once per hover, so the list shows titleDuplicates as they were when the
               // mouse entered the strip.
               if (pp == null)
               {
                  Window parent = SwingUtilities.getWindowAncestor(DocumentPanel.this);
                  // The popup only displays the duplicates, so confirm, cancel and hide need no
                  // action.
                  pp = new UIPopup(parent, false, true)
                  {
                     @Override
                     protected void onConfirm()
                     {
                     }

                     @Override
                     protected void onCancel()
                     {
                     }

                     @Override
                     protected void onHide()
                     {
                     }

                  };
                  pp.setLayout(new BorderLayout());
                  pp.add(new JLabel(Babel.getInstance().getString("DocumentPanel.duplicateTitle")), BorderLayout.NORTH);
                  pp.add(createDuplicateList(titleDuplicates), BorderLayout.CENTER);
                  // Not focusable, so the text field keeps keyboard focus and typing continues
                  // while the popup is shown.
                  pp.setFocusableWindowState(false);
                  pp.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                  pp.setBorderColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                  // Anchored at the field's bottom edge, about the middle of the right inset; with
                  // a 28-pixel inset on a 300-pixel field that is x = 300 - 14 = 286.
                  Point point = new Point(tfTitle.getWidth() - tfTitle.getInsets().right / 2,
                          tfTitle.getHeight());
                  pp.show(tfTitle, point.x, point.y);
               }
            }
            else if (pp != null)
            {
               // close then dispose releases the popup window, and clearing pp lets the next hover
               // create a fresh one.
               pp.close(true);
               pp.dispose();
               pp = null;
            }
         }

         // True only while a WarningBorder is installed and x lies strictly inside the rightmost
         // ins.right pixels; for a 300-pixel field and the 28 inset, x from 273 to 299.
         private boolean isInWarningArea(Point p)
         {
            Border border = tfTitle.getBorder();
            if (border instanceof WarningBorder)
            {
               Insets ins = border.getBorderInsets(tfTitle);
               if (p.x > tfTitle.getWidth() - ins.right && p.x < tfTitle.getWidth())
               {
                  return true;
               }
            }
            return false;
         }
      };
      // Both registrations are needed: mouseExited arrives through MouseListener, mouseMoved
      // through MouseMotionListener.
      tfTitle.addMouseListener(textMouseListener);
      tfTitle.addMouseMotionListener(textMouseListener);

      // An action with empty text; the button shows only the model's icon, set on the next line.
      btnIcon.setAction(new AbstractAction("")
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            selectIcon();
         }
      });
      btnIcon.setIcon(new HiDpiIcon(getModel().getIcon()));

      btnIcon.setToolTipText(Babel.getInstance().getString("DocumentPanel.icon"));
      btnIcon.setBorderPainted(false);
      // The placeholder text from initComponents is removed; the button is icon only.
      btnTranslated.setText("");

      btnTranslated.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/environment.png")));
      // In the default language a document counts as always translated, so the toggle is disabled
      // with its own tooltip; otherwise the tooltip states the current flag.
      if (getContext().getStore().getCurrentLanguage().isDefaultLanguage())
      {
         btnTranslated.setEnabled(false);
         btnTranslated.setToolTipText(Babel.getInstance().getString("DocumentPanel.alwaysTranslated"));
      }
      else if (getModel().isTranslated())
      {
         btnTranslated.setToolTipText(Babel.getInstance().getString("DocumentPanel.translated"));
      }
      else
      {
         btnTranslated.setToolTipText(Babel.getInstance().getString("DocumentPanel.notTranslated"));
      }
      btnTranslated.setSelected(getModel().isTranslated());
      btnTranslated.addItemListener(e ->
      {
         getModel().setTranslated(e.getStateChange() == ItemEvent.SELECTED);
      });
      btnTranslated.setBorderPainted(false);
      // First fill of the responsible combo; later rebuilds come from propertyChange.
      setupResponsible(getModel().getResponsible(), getContext().getModelExtensions());
      rbManaged.setSelected(getModel().isManaged());
      // Choosing rbURL deselects rbManaged through the button group, which fires DESELECTED here
      // and sets managed to false, so one listener covers both buttons.
      rbManaged.addItemListener(e ->
      {
         getModel().setManaged(e.getStateChange() == ItemEvent.SELECTED);
      });
      lblManaged.setForeground(getModel().isManaged() ? Color.BLACK : Color.GRAY);
      // Copy on publish is enabled only when the current link points to a file.
      cbCopyOnPublish.setEnabled(getModel().isFile());
      cbCopyOnPublish.setSelected(getModel().isCopyOnPublish());
      cbCopyOnPublish.addItemListener(e ->
      {
         getModel().setCopyOnPublish(e.getStateChange() == ItemEvent.SELECTED);
      });
      setupDocumentRoots();

      // The URL document accepts up to 2000 characters through its filter.
      maxCharDoc = (AbstractDocument) tfURL.getDocument();
      maxCharDoc.setDocumentFilter(new UIDocumentSizeFilter(2000));
      tfURL.setEnabled(!getModel().isManaged());
      // Same debounce as the title, but the searched text is the URL combined with the model's
      // document root through getSearchableURL, and that root is read when the check runs, not
      // when the key was typed.
      tfURL.getDocument().addDocumentListener(new UIDocumentAdapter()
      {
         @Override
         protected void onChange(DocumentEvent e)
         {
            long thisChange = System.nanoTime();
            final String text = tfURL.getText();
            // Cleared on every edit so hasShownWarning does not report a warning for text that has
            // not been checked yet.
            hasShownWarning = false;
            exec.submit(() ->
            {
               lastURLChange.set(thisChange);
            });
            exec.schedule(() ->
            {
               if (lastURLChange.get() == thisChange)
               {
                  // Unlike the title search, this matches documents by content against the
                  // root-resolved URL.
                  List<MTDocumentHeader> dupes = findURLDuplicates(DocumentEditorModel.getSearchableURL(
                          getModel().getDocumentRoot(), text));
                  if (!dupes.isEmpty())
                  {
                     SwingUtilities.invokeLater(() ->
                     {
                        urlDuplicates.clear();
                        urlDuplicates.addAll(dupes);
                        tfURL.setBorder(new WarningBorder());
                        hasShownWarning = true;
                     });
                  }
                  else
                  {
                     SwingUtilities.invokeLater(() ->
                     {
                        tfURL.setBorder(defaultURLBorder);
                        hasShownWarning = false;
                     });
                  }
               }
            }, 1L, TimeUnit.SECONDS);
            getModel().setURL(tfURL.getText());
         }
      });
      // Set after the listener is attached, so opening the panel also calls setURL with the loaded
      // value and runs one URL duplicate check.
      tfURL.setText(getModel().getURL());
      // Taken after setText but before the check a second later can install a WarningBorder, so it
      // holds the plain border.
      defaultURLBorder = tfURL.getBorder();

      // Same hover logic as the title listener, applied to tfURL and urlDuplicates.
      final MouseAdapter urlMouseListener = new MouseAdapter()
      {
         private UIPopup pp;

         @Override
         public void mouseMoved(MouseEvent e)
         {
            if (isInWarningArea(e.getPoint()))
            {
               tfURL.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               showWarningText(true);
            }
            else
            {
               showWarningText(false);
               tfURL.setCursor(defaultTextCursor);
            }
         }

         @Override
         public void mouseExited(MouseEvent e)
         {
            showWarningText(false);
         }

         private void showWarningText(boolean show)
         {
            if (show)
            {
               if (pp == null)
               {
                  Window parent = SwingUtilities.getWindowAncestor(DocumentPanel.this);
                  pp = new UIPopup(parent, false, true)
                  {
                     @Override
                     protected void onConfirm()
                     {
                     }

                     @Override
                     protected void onCancel()
                     {
                     }

                     @Override
                     protected void onHide()
                     {
                     }

                  };
                  pp.setLayout(new BorderLayout());
                  // Uses a different message key from the title popup.
                  pp.add(new JLabel(Babel.getInstance().getString("DuplicateDocumentPopup.warning")), BorderLayout.NORTH);
                  pp.add(createDuplicateList(urlDuplicates), BorderLayout.CENTER);
                  pp.setFocusableWindowState(false);
                  pp.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                  pp.setBorderColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                  Point point = new Point(tfURL.getWidth() - tfURL.getInsets().right / 2,
                          tfURL.getHeight());
                  pp.show(tfURL, point.x, point.y);
               }
            }
            else if (pp != null)
            {
               pp.close(true);
               pp.dispose();
               pp = null;
            }
         }

         private boolean isInWarningArea(Point p)
         {
            Border border = tfURL.getBorder();
            if (border instanceof WarningBorder)
            {
               Insets ins = border.getBorderInsets(tfURL);
               if (p.x > tfURL.getWidth() - ins.right && p.x < tfURL.getWidth())
               {
                  return true;
               }
            }
            return false;
         }
      };
      tfURL.addMouseListener(urlMouseListener);
      tfURL.addMouseMotionListener(urlMouseListener);

      // Link helper buttons are icon only and enabled only for unmanaged documents; editability is
      // applied just below.
      btnWebLink.setText("");
      btnWebLink.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/web.png")));
      btnWebLink.setEnabled(!getModel().isManaged());
      btnWebLink.setBorderPainted(false);
      btnMailLink.setText("");
      btnMailLink.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/mail.png")));
      btnMailLink.setEnabled(!getModel().isManaged());
      btnMailLink.setBorderPainted(false);
      btnTest.setEnabled(!getModel().isManaged());
      btnBrowse.setEnabled(!getModel().isManaged());
      // Runs after the managed-based states above, so those controls end disabled for a
      // non-editable document.
      if (!getModel().isDocumentEditable())
      {
         disableUI();
      }
      cbShowInPanel.setText(Babel.getInstance().getString("DocumentPanel.showInPanel"));
      cbShowInPanel.setEnabled(getModel().isWebLink());
      cbShowInPanel.setSelected(getModel().isShowInPanel());
      cbShowInPanel.addItemListener(e -> getModel().setShowInPanel(e.getStateChange() == ItemEvent.SELECTED));

      // The UUID is shown in tfID, which initComponents made non-editable.
      tfID.setText(getModel().getUUID());
      tfPrefix.setText(getModel().getPrefix());
      // Unlike title and URL, prefix edits go straight to the model with no duplicate check.
      tfPrefix.getDocument().addDocumentListener(new UIDocumentAdapter()
      {
         @Override
         protected void onChange(DocumentEvent e)
         {
            getModel().setPrefix(tfPrefix.getText());
         }
      });
      // A locked prefix cannot be edited; the lock button writes its state to the model, and the
      // prefixLocked event then toggles the field.
      tfPrefix.setEnabled(!getModel().isPrefixLocked());
      btnLockPrefix.setText("");
      btnLockPrefix.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/lock.png")));
      btnLockPrefix.setSelected(getModel().isPrefixLocked());
      btnLockPrefix.addItemListener(evt -> getModel().setPrefixLocked(evt.getStateChange() == ItemEvent.SELECTED));
   }

   /**
    * Reports whether the URL duplicate warning is currently shown; title duplicates are not
    * counted.
    */
   public boolean hasShownWarning()
   {
      return hasShownWarning;
   }

   /**
    * Asks the document store for documents in the current repository and language whose content
    * matches, then drops this document by UUID so it never reports itself. Called on the executor
    * thread.
    */
   private List<MTDocumentHeader> findURLDuplicates(String content)
   {
      MTStore store = getContext().getStore();
      return store.getDocumentStore().
              findDocumentsWithContent(store.getCurrentRepository(),
                      store.getCurrentLanguage(), content, 5).stream().filter((doc)
                      -> !(doc.getUUID().equals(getModel().getUUID()))).collect(Collectors.toList());
   }

   /**
    * Runs a workspace query over all documents matching the title pattern in the current language,
    * takes their headers and drops the edited document by UUID. Called on the executor thread.
    */
   private List<MTDocumentHeader> findTitleDuplicates(String title)
   {
      MTStore store = getContext().getStore();
      return store.getCurrentWorkspace().createQuery().documents().selectAll()
              .withPattern(title,
                      store.getCurrentLanguage(), true, true).execute().getHeaderIterator(MTDocumentHeader.class).stream()
              .filter((doc) -> !(doc.getUUID().equals(getModel().getUUID())))
              .collect(Collectors.toList());
   }

   /**
    * Fills comboRoots with a placeholder string at index 0 meaning no root, followed by the
    * model's roots, and syncs the selection. The combo is hidden when the model has no roots.
    * getDocumentRootString and btnBrowseActionPerformed rely on index 0 being the placeholder.
    */
   private void setupDocumentRoots()
   {
      comboRoots.setEnabled(!getModel().isManaged());
      comboRoots.setVisible(!getModel().getDocumentRoots().isEmpty());
      DefaultComboBoxModel model = new DefaultComboBoxModel();
      model.addElement(" ");
      for (MTVariable root : getModel().getDocumentRoots())
      {
         model.addElement(root);
      }
      comboRoots.setModel(model);
      comboRoots.setRenderer(new UIListCellRenderer()
      {
         // The placeholder " " is drawn as a gray dash; roots show their title.
         @Override
         public void updateRendererComponent(JLabel label, Object value)
         {
            if (value instanceof MTVariable)
            {
               label.setForeground(UIManager.getColor("Label.foreground"));
               label.setText(((MTVariable) value).getTitle());
            }
            else
            {
               label.setForeground(Color.GRAY);
               label.setText(" — ");
            }
         }
      });
      // Selection is set before the listener is added, so it does not echo back to the model.
      if (getModel().getDocumentRoot() == null)
      {
         comboRoots.setSelectedIndex(0);
      }
      else
      {
         comboRoots.setSelectedItem(getModel().getDocumentRoot());
      }
      // Only SELECTED is handled; a change also fires DESELECTED for the previous item, which
      // would otherwise clear the root.
      comboRoots.addItemListener(e ->
      {
         if (e.getStateChange() == ItemEvent.SELECTED)
         {
            if (e.getItem() instanceof MTVariable)
            {
               getModel().setDocumentRoot((MTVariable) e.getItem());
            }
            else
            {
               getModel().setDocumentRoot(null);
            }
         }
      });
   }

   /**
    * Rebuilds the responsible combo: the current responsible first when set, then the
    * no-responsible text, then every symbol type from all model extensions sorted by name.
    * DefaultComboBoxModel selects the first element added, so index 0 is the current choice.
    * Example: no responsible and types B and A give [none, A, B] with none selected.
    */
   private void setupResponsible(MTSymbolHeader responsible, List<ModelExtension> modelExtensions)
   {
      if (responsibleListener != null)
      {
         comboResponsible.removeItemListener(responsibleListener);
      }
      DefaultComboBoxModel model = new DefaultComboBoxModel();
      if (responsible != null)
      {
         model.addElement(responsible);
      }
      model.addElement(Babel.getInstance().getString("DocumentPanel.noResponsible"));
      List<SymbolType> symbolTypes = new ArrayList<>();
      for (ModelExtension ext : modelExtensions)
      {
         symbolTypes.addAll(ext.getSymbolTypes());
      }
      // String compareTo orders by character code, so it is case-sensitive: "Zeta" sorts before
      // "alpha".
      Collections.sort(symbolTypes, (o1, o2)
              -> o1.getName().compareTo(o2.getName()));
      for (SymbolType type : symbolTypes)
      {
         model.addElement(type);
      }
      comboResponsible.setModel(model);
      comboResponsible.setRenderer(new UIListCellRenderer()
      {

         @Override
         public void updateRendererComponent(JLabel label, Object value)
         {
            // Symbols show their title and variant icon; types use their first variant, so every
            // listed type needs at least one; the no-responsible string is shown as is.
            if (value instanceof MTSymbolHeader)
            {
               MTSymbolHeader symbol = (MTSymbolHeader) value;
               label.setText(symbol.getTitle());
               label.setIcon(getContext().getIconFactory().createDrawableIcon(symbol.getVariant(), new Dimension(16, 16)));
            }
            else if (value instanceof SymbolType)
            {
               SymbolType type = (SymbolType) value;
               label.setText(type.getName());
               label.setIcon(getContext().getIconFactory().createDrawableIcon(type.getVariants().get(0), new Dimension(16, 16)));
            }
            else
            {
               label.setText(value.toString());
            }
         }
      });
      // Assigning and registering in one step keeps the field pointing at the listener actually
      // attached. Picking a SymbolType sets nothing directly: it opens a selector, and the chosen
      // symbol reaches the model and, through the responsible event, rebuilds this combo.
      comboResponsible.addItemListener(responsibleListener = (e) ->
      {
         if (e.getStateChange() == ItemEvent.SELECTED)
         {
            Object value = e.getItem();
            if (value instanceof SymbolType)
            {
               selectResponsible((SymbolType) value);
            }
            else if (value instanceof MTSymbolHeader)
            {
               getModel().setResponsible((MTSymbolHeader) value);
            }
            else
            {
               getModel().setResponsible(null);
            }
         }
      });
   }

   /**
    * Shows a popup with a symbol selector for the type, anchored at the combo. Confirm or hide
    * applies the selected symbol, cancel applies none. Returns null on every path; the choice
    * reaches the model only through the popup callbacks. Without a selector factory no popup
    * opens.
    */
   private MTSymbolHeader selectResponsible(SymbolType type)
   {
      if (getContext().getSelectorFactory() != null)
      {
         Window parent = SwingUtilities.getWindowAncestor(this);
         final SingleSelector<MTSymbolHeader> selector = getContext().getSelectorFactory().createSingleSymbolSelector(type, false);
         UIPopup popup = new UIPopup(parent, true, false)
         {
            @Override
            protected void onCancel()
            {
               selectSymbol(null);
            }

            @Override
            protected void onConfirm()
            {
               selectSymbol(selector.getSingleSelectedContent().orElse(null));
            }

            @Override
            protected void onHide()
            {
               selectSymbol(selector.getSingleSelectedContent().orElse(null));
            }

            // A symbol different from the current responsible is stored in the model; otherwise
            // (cancel, nothing picked or the same symbol) the combo returns to index 0, the entry
            // that was current, so it stops showing the type item.
            private void selectSymbol(MTSymbolHeader symbol)
            {
               if (symbol != null && !symbol.equals(getModel().getResponsible()))
               {
                  getModel().setResponsible(symbol);
               }
               else
               {
                  comboResponsible.setSelectedIndex(0);
               }
            }

         };
         popup.setLayout(new BorderLayout());
         popup.add(selector.getSelectorUI(), BorderLayout.CENTER);
         // Closes the popup as soon as the selector reports a chosen item, so a single pick is
         // enough.
         selector.addChangeListener((evt) ->
         {
            if (selector.isContentChosen())
            {
               popup.close(true);
            }
         });
         // getLocation is relative to this panel, which is why the popup is shown against this
         // rather than the combo.
         Point location = comboResponsible.getLocation();
         popup.show(this, location.x, location.y);
      }
      return null;
   }

   private String getURLWithSubstitutedRoot()
   {
      return getDocumentRootString() + tfURL.getText();
   }

   /**
    * Index 0 is the placeholder and contributes an empty prefix; any other index holds an
    * MTVariable whose value is the root.
    */
   private String getDocumentRootString()
   {
      if (comboRoots.getSelectedIndex() == 0)
      {
         return "";
      }
      return ((MTVariable) comboRoots.getSelectedItem()).getValue();
   }

   private String fixJavaURL(String urlString)
   {
      if (urlString.startsWith("file:/") && urlString.length() > 6 && urlString.charAt(6) != '/')
      {
         return "file:///" + urlString.substring(6);
      }
      if (urlString.startsWith("file:////") && urlString.length() > 9 && urlString.charAt(9) != '/')
      {
         return "file://///" + urlString.substring(9);
      }
      return urlString;
   }

   /**
    * Opens an image chooser for the current repository at 16 pixels with the model's icon
    * preselected; only confirm changes the model, and only if an image was picked. The icon event
    * then updates btnIcon.
    */
   private void selectIcon()
   {
      UIImageChooser chooser = new UIImageChooser(getContext().getStore().getCurrentRepository(),
              16, getModel().getIcon(), UIImageChooser.ImageTag.DOCUMENTS)
      {

         @Override
         protected void onConfirm()
         {
            getImageURL().ifPresent((url)
                    -> getModel().setIcon(url));
         }

         @Override
         protected void onCancel()
         {
         }

         @Override
         protected void onHide()
         {
         }

      };
      // Anchored below the middle of the icon button.
      chooser.show(btnIcon, btnIcon.getWidth() / 2, btnIcon.getHeight());
   }

   /**
    * Picks an icon from the text after the last dot; a name without a dot uses the whole name.
    * Matching is case-sensitive, so "report.PDF" gets null. Directories get a folder icon; unknown
    * suffixes return null and the caller keeps the current icon.
    */
   private URL getIconURL(File file)
   {
      URL url = null;
      if (file.isDirectory())
      {
         return URLS.createURL("icon:t16/folder.png");
      }
      String filename = file.getName();
      String suffix = filename.substring(filename.lastIndexOf('.') + 1, filename.length());
      switch (suffix)
      {
         case "pdf":
            url = URLS.createURL("icon:16/pdf.png");
            break;
         case "docx":
         case "doc":
            url = URLS.createURL("icon:16/docx.png");
            break;
         case "xlsx":
         case "xls":
            url = URLS.createURL("icon:16/xlsx.png");
            break;
         case "ppt":
         case "pptx":
            url = URLS.createURL("icon:16/pptx.png");
            break;
      }
      return url;
   }

   /**
    * toArray copies the list, so an open popup keeps showing the duplicates known when it was
    * built.
    */
   private Component createDuplicateList(List<MTDocumentHeader> duplicates)
   {
      JList result = new JList<>(duplicates.toArray(new MTDocumentHeader[0]));
      result.setCellRenderer(new DuplicateRenderer());
      result.setSelectionModel(new DefaultListSelectionModel()
      {
         // Prevents any row from being selected
         @Override
         public void setSelectionInterval(int index0, int index1)
         {
            super.setSelectionInterval(-1, -1);
         }

      });
      return result;
   }

   /**
    * Static since it needs no panel state; the super call sets the standard colors and border,
    * then text and icon are replaced by the document's title and icon.
    */
   private static class DuplicateRenderer extends DefaultListCellRenderer
   {

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         if (value instanceof MTDocumentHeader)
         {
            MTDocumentHeader document = (MTDocumentHeader) value;
            setText(document.getTitle());
            setIcon(new HiDpiIcon(document.getIcon()));
         }
         return this;
      }

   }

   /**
    * Filled only on the event thread after a URL check finds matches, and read when the URL hover
    * popup is built.
    */
   private final List<MTDocumentHeader> urlDuplicates = new ArrayList<>();
   /**
    * Same for title matches.
    */
   private final List<MTDocumentHeader> titleDuplicates = new ArrayList<>();
   /**
    * One thread runs every stamp and check task, which the debounce depends on: a later edit's
    * stamp always runs before an earlier edit's delayed check. The default thread factory makes a
    * non-daemon thread, alive until dispose.
    */
   private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
   /**
    * Stamp of the latest URL edit, written on the executor thread; -1 until the first edit, and no
    * task compares against that start value.
    */
   private final AtomicLong lastURLChange = new AtomicLong(-1);
   /**
    * Stamp of the latest title edit, used the same way.
    */
   private final AtomicLong lastTitleChange = new AtomicLong(-1);
   /**
    * Shared by every WarningBorder of this panel; its size fixes the strip width and icon
    * position.
    */
   private final HiDpiIcon warningIcon = new HiDpiIcon(URLS.createURL("icon:o16/color1=ffffff&color2=ffffff/sign_warning.png"));

   /**
    * Besides the left and right sides, the bottom inset is also reported as zero, and
    * isBorderOpaque false lets the panel background show through the title area.
    */
   private Border createTitledBorder(String title)
   {
      Border delegate = BorderFactory.createTitledBorder(title);
      // By using a border that doesn't provide any sides on the left/right, we ensure that the title
      // can align with the rest of the panes
      return new Border()
      {
         @Override
         public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
         {
            delegate.paintBorder(c, g, x, y, width, height);
         }

         @Override
         public Insets getBorderInsets(Component c)
         {
            Insets ins = delegate.getBorderInsets(c);
            return new Insets(ins.top, 0, 0, 0);
         }

         @Override
         public boolean isBorderOpaque()
         {
            return false;
         }

      };
   }

   /**
    * This method is called from within the constructor to initialize the form.
    */
   @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents()
   {

      // Creates and lays out every widget with placeholder texts and models; setupComponents
      // replaces them with model values afterwards.
      buttonGroup1 = new javax.swing.ButtonGroup();
      // Title field built with a 255 bound; setupComponents also puts a 255-character filter on
      // its document.
      tfTitle = new UIBoundedTextField(255);
      btnTranslated = new javax.swing.JToggleButton();
      lblTitle = new javax.swing.JLabel();
      lblResponsible = new javax.swing.JLabel();
      comboResponsible = new javax.swing.JComboBox();
      btnIcon = new javax.swing.JButton();
      pnlContent = new javax.swing.JPanel();
      rbURL = new javax.swing.JRadioButton();
      comboRoots = new javax.swing.JComboBox();
      cbShowInPanel = new javax.swing.JCheckBox();
      tfURL = new UIBoundedTextField(255);
      cbCopyOnPublish = new javax.swing.JCheckBox();
      btnBrowse = new javax.swing.JButton();
      btnTest = new javax.swing.JButton();
      btnMailLink = new javax.swing.JButton();
      btnWebLink = new javax.swing.JButton();
      rbManaged = new javax.swing.JRadioButton();
      lblManaged = new javax.swing.JLabel();
      pnlIdentity = new javax.swing.JPanel();
      // Prefix field is a JFormattedTextField; its edits reach the model through a document
      // listener added in setupComponents.
      tfPrefix = new javax.swing.JFormattedTextField(new IdFormatter(20));
      lbPrefix = new javax.swing.JLabel();
      lblID = new javax.swing.JLabel();
      tfID = new javax.swing.JTextField();
      btnLockPrefix = new javax.swing.JToggleButton();

      // Placeholder texts like this are replaced or cleared in setupComponents.
      tfTitle.setText("jTextField1");

      btnTranslated.setText("jToggleButton1");

      lblTitle.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
      lblTitle.setText(Babel.getInstance().getString("DocumentPanel.titleText"));

      lblResponsible.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
      lblResponsible.setText(Babel.getInstance().getString("DocumentPanel.responsible"));

      // Placeholder items; setupResponsible installs the real model.
      comboResponsible.setModel(new javax.swing.DefaultComboBoxModel(new String[]
      {
         "Item 1", "Item 2", "Item 3", "Item 4"
      }));

      btnIcon.setText("...");

      // The content section uses the side-less border from createTitledBorder, while pnlIdentity
      // below gets a plain titled border with side insets.
      pnlContent.setBorder(createTitledBorder(Babel.getInstance().getString("DocumentPanel.content")));

      // rbURL and rbManaged share buttonGroup1, so at most one is selected; rbURL starts selected
      // until the model's managed flag is applied.
      buttonGroup1.add(rbURL);
      rbURL.setSelected(true);
      rbURL.setText(Babel.getInstance().getString("DocumentPanel.link"));

      comboRoots.setModel(new javax.swing.DefaultComboBoxModel(new String[]
      {
         "Item 1", "Item 2", "Item 3", "Item 4"
      }));

      cbShowInPanel.setText("jCheckBox1");

      tfURL.setColumns(10);

      cbCopyOnPublish.setText(Babel.getInstance().getString("DocumentPanel.copyOnPublish"));
      // Disabled at first; setupComponents enables it when the link is a file.
      cbCopyOnPublish.setEnabled(false);

      btnBrowse.setText(Babel.getInstance().getString("DocumentPanel.browse"));
      // Button listeners forward to the handler methods at the end of the class.
      btnBrowse.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(java.awt.event.ActionEvent evt)
         {
            btnBrowseActionPerformed(evt);
         }
      });

      btnTest.setText(Babel.getInstance().getString("DocumentPanel.test"));
      btnTest.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(java.awt.event.ActionEvent evt)
         {
            btnTestActionPerformed(evt);
         }
      });

      btnMailLink.setText("jButton3");
      btnMailLink.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(java.awt.event.ActionEvent evt)
         {
            btnMailLinkActionPerformed(evt);
         }
      });

      btnWebLink.setText("jButton4");
      btnWebLink.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(java.awt.event.ActionEvent evt)
         {
            btnWebLinkActionPerformed(evt);
         }
      });

      buttonGroup1.add(rbManaged);
      rbManaged.setText(Babel.getInstance().getString("DocumentPanel.document"));

      lblManaged.setText(Babel.getInstance().getString("DocumentPanel.editDescription"));

      // Content rows: link radio with its checkboxes, then roots combo and URL field indented 21
      // pixels, then the helper buttons pushed right, then the managed radio and its description.
      javax.swing.GroupLayout pnlContentLayout = new javax.swing.GroupLayout(pnlContent);
      pnlContent.setLayout(pnlContentLayout);
      pnlContentLayout.setHorizontalGroup(
         pnlContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(pnlContentLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(pnlContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addGroup(pnlContentLayout.createSequentialGroup()
                  .addGap(0, 274, Short.MAX_VALUE)
                  .addComponent(btnWebLink, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(btnMailLink, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(btnTest)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(btnBrowse))
               .addGroup(pnlContentLayout.createSequentialGroup()
                  .addComponent(rbURL)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addComponent(cbShowInPanel)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                  .addComponent(cbCopyOnPublish))
               .addGroup(pnlContentLayout.createSequentialGroup()
                  .addComponent(rbManaged)
                  .addGap(274, 443, Short.MAX_VALUE))
               .addGroup(pnlContentLayout.createSequentialGroup()
                  .addGap(21, 21, 21)
                  .addGroup(pnlContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addGroup(pnlContentLayout.createSequentialGroup()
                        .addComponent(comboRoots, javax.swing.GroupLayout.PREFERRED_SIZE, 216, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tfURL))
                     .addComponent(lblManaged, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
            .addGap(0, 0, 0))
      );
      // Browse and Test share one width.
      pnlContentLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]
      {
         btnBrowse, btnTest
      });

      pnlContentLayout.setVerticalGroup(
         pnlContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(pnlContentLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(pnlContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(rbURL)
               .addComponent(cbCopyOnPublish)
               .addComponent(cbShowInPanel))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(pnlContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(tfURL, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(comboRoots, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(pnlContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(btnBrowse)
               .addComponent(btnTest)
               .addComponent(btnMailLink, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(btnWebLink, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(rbManaged)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(lblManaged)
            .addGap(19, 19, 19))
      );
      // The four link buttons share one height.
      pnlContentLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[]
      {
         btnBrowse, btnMailLink, btnTest, btnWebLink
      });

      pnlIdentity.setBorder(BorderFactory.createTitledBorder(Babel.getInstance().getString("DocumentPanel.identity")));

      lbPrefix.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
      lbPrefix.setText(Babel.getInstance().getString("DocumentPanel.prefix"));

      lblID.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
      lblID.setText(Babel.getInstance().getString("DocumentPanel.id"));

      // The UUID is for display only.
      tfID.setEditable(false);

      btnLockPrefix.setText("jToggleButton1");

      javax.swing.GroupLayout pnlIdentityLayout = new javax.swing.GroupLayout(pnlIdentity);
      pnlIdentity.setLayout(pnlIdentityLayout);
      pnlIdentityLayout.setHorizontalGroup(
         pnlIdentityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(pnlIdentityLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(pnlIdentityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addComponent(lblID)
               .addComponent(lbPrefix))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(pnlIdentityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addComponent(tfID, javax.swing.GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
               .addGroup(pnlIdentityLayout.createSequentialGroup()
                  .addComponent(tfPrefix)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(btnLockPrefix, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)))
            .addGap(0, 0, 0))
      );
      pnlIdentityLayout.setVerticalGroup(
         pnlIdentityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlIdentityLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(pnlIdentityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(lblID)
               .addComponent(tfID, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(pnlIdentityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
               .addComponent(btnLockPrefix, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(tfPrefix, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(lbPrefix))
            .addContainerGap(13, Short.MAX_VALUE))
      );

      // Top rows hold the title with icon and translation buttons and the responsible combo; the
      // content and identity sections stack below.
      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addGroup(layout.createSequentialGroup()
                  .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(lblResponsible)
                     .addComponent(lblTitle))
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(tfTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
                     .addComponent(comboResponsible, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(btnIcon, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(btnTranslated, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE))
               .addComponent(pnlIdentity, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
               .addComponent(pnlContent, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGap(15, 15, 15))
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
               .addComponent(tfTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(btnIcon, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(btnTranslated, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(lblTitle))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(lblResponsible)
               .addComponent(comboResponsible, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGap(18, 18, 18)
            .addComponent(pnlContent, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(pnlIdentity, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addContainerGap(74, Short.MAX_VALUE))
      );
   }// </editor-fold>//GEN-END:initComponents

   private void btnWebLinkActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnWebLinkActionPerformed
   {//GEN-HEADEREND:event_btnWebLinkActionPerformed
      tfURL.setText("http://");
      SwingUtilities.invokeLater(() ->
      {
         tfURL.requestFocusInWindow();
         tfURL.setCaretPosition(tfURL.getText().length());
      });
   }//GEN-LAST:event_btnWebLinkActionPerformed

   /**
    * Fills a mail link template; the URL listener updates the model as with the web link.
    */
   private void btnMailLinkActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnMailLinkActionPerformed
   {//GEN-HEADEREND:event_btnMailLinkActionPerformed
      tfURL.setText("mailto:name@domain.com");
      SwingUtilities.invokeLater(() ->
      {
         // "mailto:" is 7 characters, so select(7, end) highlights only the placeholder address
         // and typing replaces it.
         tfURL.select(7, tfURL.getText().length());
         tfURL.requestFocusInWindow();
      });
   }//GEN-LAST:event_btnMailLinkActionPerformed

   /**
    * Opens the root-resolved link with the desktop's default handler. An invalid URL or URI shows
    * an error and stops; an IOException from browse reports that the link could not be opened; any
    * other Throwable, such as Desktop being unsupported on the platform, reports that no browser
    * could be started.
    */
   private void btnTestActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnTestActionPerformed
   {//GEN-HEADEREND:event_btnTestActionPerformed
      String urlString = getURLWithSubstitutedRoot();
      URI uri;
      try
      {
         URL url = new URL(urlString);
         uri = url.toURI();
      }
      catch (MalformedURLException | URISyntaxException ex)
      {
         Logger.getLogger(getClass().getName()).log(Level.INFO, null, ex);
         JOptionPane.showMessageDialog(null, Babel.getInstance().getString("DocumentPanel.invalidURL"),
                 Babel.getInstance().getString("DocumentPanel.error"), JOptionPane.ERROR_MESSAGE);
         return;
      }

      try
      {
         Desktop.getDesktop().browse(uri);
      }
      catch (IOException ex)
      {
         Logger.getLogger(getClass().getName()).log(Level.INFO, null, ex);
         // The localized message is a format string that receives the link.
         JOptionPane.showMessageDialog(null, String.format(Babel.getInstance().getString("DocumentPanel.couldNotOpenFile"),
                 urlString), Babel.getInstance().getString("DocumentPanel.error"),
                 JOptionPane.INFORMATION_MESSAGE);
      }
      catch (Throwable ex)
      {
         Logger.getLogger(getClass().getName()).log(Level.INFO, null, ex);
         JOptionPane.showMessageDialog(null, Babel.getInstance().getString("DocumentPanel.couldNotOpenWebBrowser"),
                 Babel.getInstance().getString("DocumentPanel.error"), JOptionPane.ERROR_MESSAGE);
      }
   }//GEN-LAST:event_btnTestActionPerformed

   /**
    * Lets the user pick a file or folder and stores it as the link. A selected root whose value is
    * a file URL of an existing folder becomes the chooser's start folder and the prefix to strip;
    * otherwise the chooser starts at lastDir.
    */
   private void btnBrowseActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnBrowseActionPerformed
   {//GEN-HEADEREND:event_btnBrowseActionPerformed
      File directory = null;
      String rootString = null;

      try
      {
         // Index 0 is the placeholder, and roots with other schemes are ignored.
         if (comboRoots.getSelectedIndex() > 0)
         {
            String possibleRoot = ((MTVariable) comboRoots.getSelectedItem()).getValue();
            if (possibleRoot.startsWith("file:/"))
            {
               // new File(URI) throws IllegalArgumentException for URIs it cannot map to a path,
               // so that is caught with the parse errors.
               directory = new File(new URL(possibleRoot).toURI());
               if (directory.isDirectory())
               {
                  rootString = possibleRoot;
               }
               else
               {
                  // A root that is not an existing folder serves neither as start folder nor as
                  // prefix.
                  directory = null;
               }
            }
         }
      }
      catch (MalformedURLException | URISyntaxException | IllegalArgumentException ex)
      {
         Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
         JOptionPane.showMessageDialog(null, Babel.getInstance().getString("DocumentPanel.invalidDocumentRoot"),
                 Babel.getInstance().getString("DocumentPanel.error"), JOptionPane.ERROR_MESSAGE);
         return;
      }

      JFileChooser chooser = new JFileChooser();
      chooser.setMultiSelectionEnabled(false);
      chooser.setCurrentDirectory(directory == null ? lastDir : directory);
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      chooser.setDialogTitle(Babel.getInstance().getString("DocumentPanel.browseTitle"));
      chooser.setApproveButtonText(Babel.getInstance().getString("DocumentPanel.select"));
      int result = chooser.showOpenDialog(this);
      if (result == JFileChooser.APPROVE_OPTION)
      {
         if (chooser.getSelectedFile() != null)
         {
            File file = chooser.getSelectedFile().getAbsoluteFile();
            try
            {
               URL url = file.toURI().toURL();
               String urlString = fixJavaURL(url.toString());
               URL iconUrl = getIconURL(file);
               if (iconUrl != null)
               {
                  getModel().setIcon(iconUrl);
               }
               if (rootString != null && urlString.startsWith(rootString))
               {
                  tfURL.setText(urlString.substring(rootString.length()));
               }
               else
               {
                  // Outside the root, the placeholder is selected first, which through the combo
                  // listener clears the model's root before the absolute URL is written.
                  comboRoots.setSelectedIndex(0);
                  tfURL.setText(urlString);
               }

               // Remembered for the next browse in any panel because lastDir is static.
               lastDir = file.getParentFile();

            }
            catch (MalformedURLException ex)
            {
               Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
         }
      }
   }//GEN-LAST:event_btnBrowseActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JButton btnBrowse;
   private javax.swing.JButton btnIcon;
   private javax.swing.JToggleButton btnLockPrefix;
   private javax.swing.JButton btnMailLink;
   private javax.swing.JButton btnTest;
   private javax.swing.JToggleButton btnTranslated;
   private javax.swing.JButton btnWebLink;
   /**
    * Groups rbURL and rbManaged so selecting one deselects the other.
    */
   private javax.swing.ButtonGroup buttonGroup1;
   private javax.swing.JCheckBox cbCopyOnPublish;
   private javax.swing.JCheckBox cbShowInPanel;
   private javax.swing.JComboBox comboResponsible;
   /**
    * Index 0 holds the placeholder string, the rest MTVariable roots.
    */
   private javax.swing.JComboBox comboRoots;
   private javax.swing.JLabel lblResponsible;
   private javax.swing.JLabel lblID;
   private javax.swing.JLabel lbPrefix;
   private javax.swing.JLabel lblManaged;
   private javax.swing.JLabel lblTitle;
   private javax.swing.JPanel pnlContent;
   private javax.swing.JPanel pnlIdentity;
   private javax.swing.JRadioButton rbManaged;
   private javax.swing.JRadioButton rbURL;
   private javax.swing.JTextField tfID;
   private javax.swing.JTextField tfPrefix;
   private javax.swing.JTextField tfTitle;
   private javax.swing.JTextField tfURL;
    // End of variables declaration//GEN-END:variables

}
