/*
 * A modal dialog lets the user choose how a relation is drawn (the type's default icon, a single
 * letter, or a chosen image) and, for some relation types, which edge type or list it points to.
 * The static showDialog builds the dialog, fills it from any relation the model supplies, and
 * blocks until OK, Cancel or close. It then rebuilds a new Relation from the widgets. The relation
 * type read in the constructor decides which card is shown, what the combo holds, and when OK is
 * enabled. Icon choices are merged into a per-language map so that other languages keep their own
 * non-blank icons.
 */
package se.pelrabex.mt.matrix.ui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.matrix.service.NativeMatrixStore;
import se.pelrabex.mt.matrix.storage.relation.ConnectedTo;
import se.pelrabex.mt.matrix.storage.relation.CustomRelations;
import se.pelrabex.mt.matrix.storage.relation.ParticipatesIn;
import se.pelrabex.mt.matrix.storage.relation.Relation;
import se.pelrabex.mt.matrix.storage.relation.RelationType;
import se.pelrabex.mt.matrix.storage.relation.Relations;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;

/**
 * A simple modal dialog where the user can edit information related to
 * a {@link Relation}.
 * <p>
 * One common use case is to adjust the icon representation of a relation.
 */
@SuppressWarnings("java:S1948")
public class RelationEditor extends JDialog {
  /**
   * Shows and manages a {@code RelationEditor}, allows the user
   * to change the icon representation of a relation.
   * @param parent the parent frame
   * @param model the model
   * @param languages all languages that the resulting relation should be able to handle, if
   *                  icons or other information regarding the relation needs localization.
   * @param currentLanguage the language that is currently edited.
   *                        This will be focused if the relation needs to hold localized data
   * @param contentSelectorFactory used if another list to connect to needs to be selected
   * @return an {@code Optional} with a {@code Relation} that reflects the users changes, or
   *         an empty {@code Optional} if the user clicked cancel
   */
  public static Optional<Relation> showDialog(JFrame parent,
      RelationEditorModel model,
      List<MTLanguage> languages,
      MTLanguage currentLanguage,
      ContentSelectorFactory contentSelectorFactory
      ) {
    // The constructor already sets up the type-specific card, so the relation below is loaded into
    // a combo that already has its model.
    RelationEditor editor = new RelationEditor(parent,
        model, languages, currentLanguage, contentSelectorFactory);

    model.getRelationToEdit().ifPresent(relation -> editor.loadUIFromRelation(relation));
    
    editor.setLocationRelativeTo(parent);
    // The dialog is modal, so this call blocks until OK or Cancel hides it or the window is
    // closed. Closing leaves userClickedOK false, which gives an empty result.
    editor.setVisible(true);
    // The relation is rebuilt from the hidden widgets before dispose, while they still hold the
    // user's choices.
    Optional<Relation> result = editor.userClickedOK
        ? Optional.of(editor.getSelectedRelation())
        : Optional.empty();
    editor.dispose();
    return result;
  }
  
  ContentSelectorFactory contentSelectorFactory;
  /**
   * Read once from the model. It must be set before initComponents, because updateOkButtonState
   * switches on it there.
   */
  private final RelationType type;
  
  private final ResourceBundle langBundle
      = ResourceBundle.getBundle("i18n");
  private final RelationEditorModel model;
  private final List<MTLanguage> allLanguages;
  private final MTLanguage currentLanguage;
  /**
   * Icons per language from the loaded relation. It is empty for a new relation, and
   * createIconURLByLanguage only copies it, never changes it.
   */
  private Map<MTLanguage, String> relationIcons = new HashMap<>();
  
  /**
   * Completed by initializeAsCustomRelations. A loaded CustomRelations' list is selected once it
   * completes; anything run on it must not assume the combo holds the list.
   */
  private final CompletableFuture<Void> initializedCustomRelations = new CompletableFuture<>();
  
  /**
   * Set only by the OK handler. showDialog reads it after the modal wait ends.
   */
  private boolean userClickedOK = false;
  /**
   * Icon shown and returned when the custom-icon option is chosen. It starts as a fixed
   * placeholder and is replaced by a loaded relation or the image chooser.
   */
  private String userDefinedIconURL = null;
  /**
   * Null until a list is loaded or picked. While it is null, OK stays disabled for custom
   * relations.
   */
  private MTList selectedCustomRelation;

  private RelationEditor(JFrame parent,
      RelationEditorModel model,
      List<MTLanguage> allLanguages,
      MTLanguage currentLanguage,
      ContentSelectorFactory contentSelectorFactory) {
    super(parent, true);
    type = model.getRelationType();
    this.model = model;
    this.allLanguages = allLanguages;
    this.currentLanguage = currentLanguage;
    this.contentSelectorFactory = contentSelectorFactory;
    
    initComponents();
    // The default-icon label always shows the type's own icon, whichever option is selected.
    lblDefaultIcon.setIcon(new HiDpiIcon(
        URLS.createURL(type.getDefaultIcon())));
    userDefinedIconURL = "icon:t16/check.png";
    userDefinedIconButton.setIcon(new HiDpiIcon(
        URLS.createURL(userDefinedIconURL)));
    userDefinedIconButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    rbDefaultIcon.addItemListener(this::updateEnabledState);
    rbLetter.addItemListener(this::updateEnabledState);
    rbCustomIcon.addItemListener(this::updateEnabledState);
    
    // Called once by hand so the enabled state of the three icon widgets matches the initial
    // default-icon selection.
    updateEnabledState(null);
    setTitle(type.getName());
    
    if (type == RelationType.CUSTOM_RELATIONS) {
      initializeAsCustomRelations();
    } else if (type == RelationType.RELATIONS) {
      initializeAsRelation();
    } else {
      // Other types have no edge type or list to pick, so the whole data row is hidden and the
      // dialog is packed again to shrink.
      relationDataLabel.setVisible(false);
      relationDataCombo.setVisible(false);
      cardPanel.setVisible(false);
      pack();
    }
  }
  
  /**
   * Picks the radio option from the stored data. A default relation selects the default icon. A
   * URL containing "icon:" (say "icon:t16/star.png") selects the custom icon. Anything else (say
   * "A") is shown as a letter.
   */
  private void loadUIFromRelation(Relation relation) {
    relationIcons = relation.getCustomIconURLs();
    String iconURL = relation.getCustomIconURL(currentLanguage);
    if (relation.isDefaultIcon()) {
      rbDefaultIcon.setSelected(true);
    } else if (iconURL.contains("icon:")) {
      rbCustomIcon.setSelected(true);
      userDefinedIconURL = iconURL;
      userDefinedIconButton.setIcon(
          new HiDpiIcon(URLS.createURL(iconURL)));
    } else {
      rbLetter.setSelected(true);
      txtLetter.setText(iconURL);
    }
    
    // Only Relations and CustomRelations carry a target to restore; other relation kinds keep just
    // their icon settings.
    if (relation instanceof Relations relations) {
      EdgeType edgeType = relations.getRelation();
      relationDataCombo.setSelectedItem(edgeType);
    } else if (relation instanceof CustomRelations customRelations) {
      var list = customRelations.getRelativeList();
      (initializedCustomRelations).thenRun(() -> {
        relationDataCombo.setSelectedItem(list);
        selectedCustomRelation = list;
        if (list != null) {
          textLabel.setText(list.getTitle(currentLanguage));
          textLabel.setIcon(CustomRelationChooser.getRelationIcon(list));
        }
        updateOkButtonState();
      });
    }
  }
  
  /**
   * For custom relations the combo gets an empty model and is disabled. The list is picked through
   * the dropdown button card instead.
   */
  private void initializeAsCustomRelations() {
    relationDataLabel.setText(langBundle.getString("Relation.relations"));
    DefaultComboBoxModel<MTList> edgeTypeComboBoxModel
      = new DefaultComboBoxModel<>();
    relationDataCombo.setModel(edgeTypeComboBoxModel);
    relationDataCombo.setRenderer(listCellRenderer);
    relationDataCombo.setEnabled(false);
    cardLayout.show(cardPanel, "Button");
    initializedCustomRelations.complete(null);
  }
  
  private void initializeAsRelation() {
    relationDataLabel.setText(langBundle.getString("RelationsPanel.edgeType"));
    DefaultComboBoxModel<EdgeType> edgeTypeComboBoxModel
      = new DefaultComboBoxModel<>();
    // Edge types are sorted by name before being added to the combo.
    model.getEdgeTypes().sorted(Comparator.comparing(se.pelrabex.extensions.type.Type::getName))
      .forEach(edgeTypeComboBoxModel::addElement);
    relationDataCombo.setModel(edgeTypeComboBoxModel);
    relationDataCombo.setRenderer(edgeTypeCellRenderer);
    cardLayout.show(cardPanel, "ComboBox");
  }

  
  /**
   * Takes the event only to fit ItemListener. Each option's widget is enabled only while its radio
   * button is selected.
   */
  private void updateEnabledState(ItemEvent e) {
    lblDefaultIcon.setEnabled(rbDefaultIcon.isSelected());
    txtLetter.setEnabled(rbLetter.isSelected());
    userDefinedIconButton.setEnabled(rbCustomIcon.isSelected());
  }
  
  /**
   * Null means the default icon, and getSelectedRelation turns that into the defaultIcon flag. A
   * letter option with empty text returns an empty string, which counts as not default.
   */
  private String getSelectedIcon() {
    if (rbCustomIcon.isSelected()) {
      return userDefinedIconURL;
    } else if (rbLetter.isSelected()) {
      return txtLetter.getText();
    } else {
      return null;
    }
  }
  
  /**
   * Merges the new icon into a copy of relationIcons. The current language, and any listed
   * language with a missing or blank entry, get the new URL; other languages keep theirs. Example:
   * languages sv and en, current en, stored {sv:"A"}, new "B" gives {sv:"A", en:"B"}. With an
   * empty store both get "B". Languages not in allLanguages keep whatever was stored.
   */
  private Map<MTLanguage, String> createIconURLByLanguage(String customIconURL) {
    Map<MTLanguage, String> iconURLByLanguage = new HashMap<>(relationIcons);
    for (MTLanguage language : allLanguages) {
      if (!language.equals(currentLanguage)
          && iconURLByLanguage.get(language) != null
          && !iconURLByLanguage.get(language).isBlank())
      {
        continue;
      }
      iconURLByLanguage.put(language, customIconURL);
    }
    return iconURLByLanguage;
  }
  
  private Relation getSelectedRelation() {
    var customIconURL = getSelectedIcon();
    var defaultIcon = customIconURL == null;
    var iconURLByLanguage = createIconURLByLanguage(customIconURL);
    
    return switch (type) {
      case CONNECTED_TO -> {
        // ConnectedTo, ParticipatesIn and Relations are all built on the model's native store.
        yield new ConnectedTo(defaultIcon, iconURLByLanguage, model.getNativeStore());
      }
      case CUSTOM_RELATIONS -> {
        // The chosen list is wrapped by the model as a cached list, and model::findRelativeLists
        // is passed on for later lookups.
        yield new CustomRelations(
            model.createCachedList(selectedCustomRelation),
            defaultIcon,
            iconURLByLanguage,
            model::findRelativeLists);
      }
      case PARTICIPATES_IN -> {
        yield new ParticipatesIn(defaultIcon, iconURLByLanguage, model.getNativeStore());
      }
      case RELATIONS -> {
        // The combo model holds EdgeType items here, so the cast holds. OK stays disabled while
        // nothing is selected.
        EdgeType relationType = (EdgeType) relationDataCombo.getSelectedItem();
        yield new Relations(relationType, defaultIcon, iconURLByLanguage, model.getNativeStore());
      }
      default -> throw new RuntimeException("unknown relation type: " + type);
    };    
  }
  
  private void initComponents() {
    buttonGroup1 = new ButtonGroup();
    rbDefaultIcon = new JRadioButton(langBundle.getString("RelationDialog.defaultIcon"));
    lblDefaultIcon = new JLabel();
        
    rbLetter = new JRadioButton(langBundle.getString("RelationDialog.letterIcon"));
    txtLetter = new JTextField(1);

    rbCustomIcon = new JRadioButton(langBundle.getString("RelationDialog.customIcon"));
    userDefinedIconButton = new JButton();

    okButton = new JButton(langBundle.getString("ok"));
    cancelButton = new JButton(langBundle.getString("cancel"));
    
    relationDataLabel = new JLabel(langBundle.getString("Relation.relations"));
    // The placeholder items are replaced by setModel in both initializers. For other types the
    // combo is hidden.
    relationDataCombo = new JComboBox<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" });
    cardLayout = new CardLayout();
    cardPanel = new JPanel(cardLayout);
    
    // Kept so the anonymous mouse listener can pass the dialog as the chooser's owner.
    final JDialog thisDialog = this;
    
    textLabel = new JLabel(langBundle.getString("RelationDialog.selectRelation"), SwingConstants.LEFT);
    final JLabel iconLabel = new JLabel(
        new HiDpiIcon(URLS.createURL("icon:o16/navigate_down.png")), SwingConstants.RIGHT);
    // The dropdown button shows textLabel and updates it as lists are chosen, so textLabel must
    // exist before this call.
    customRelationsDropdownButton = CustomRelationChooser.getDropdownButton(iconLabel, textLabel, Color.WHITE);

    txtLetter.setSize(new Dimension(24, 24));
    userDefinedIconButton.setSize(new Dimension(24, 24));
    
    // Re-checks OK whenever the combo selection changes, which matters for the RELATIONS rule that
    // an item is selected.
    relationDataCombo.addActionListener(evt -> updateOkButtonState());
    
    customRelationsDropdownButton.addMouseListener(new MouseAdapter() {
      CustomRelationChooser chooser;
      
      @Override
      public void mouseReleased(MouseEvent e) {
        // Ignored while the dialog is disabled. The chooser is placed directly under the button,
        // with the button's width.
        if (RelationEditor.this.isEnabled()) {
          chooser = new CustomRelationChooser(thisDialog,
              contentSelectorFactory,
              currentLanguage, CustomRelationChooser.CustomRelationChooserType.OBJECT);
          Point loc = customRelationsDropdownButton.getLocationOnScreen();
          chooser.setBounds(loc.x, loc.y + customRelationsDropdownButton.getHeight(),
              customRelationsDropdownButton.getWidth(), chooser.getHeight());
          chooser.setVisible(true);
          // After the chooser closes, a pick replaces the current list. With no pick, the label is
          // restored from the previous list, if any.
          chooser.getSelectedCustomRelation().ifPresentOrElse(
              selectedRelation -> {
                textLabel.setText(selectedRelation.getTitle(currentLanguage));
                textLabel.setIcon(CustomRelationChooser.getRelationIcon(selectedRelation));
                selectedCustomRelation = selectedRelation;
                updateOkButtonState();
              }, () -> {
                if (selectedCustomRelation != null) {
                  textLabel.setText(selectedCustomRelation.getTitle(currentLanguage));
                  textLabel.setIcon(CustomRelationChooser.getRelationIcon(selectedCustomRelation));
                }
                updateOkButtonState();
              });
        }
      }
    });
    
    buttonGroup1.add(rbDefaultIcon);
    buttonGroup1.add(rbLetter);
    // Limits the letter field to one character through a document filter.
    setMaxChars(txtLetter, 1);
    buttonGroup1.add(rbCustomIcon);
    // Puts exactly one option in the group selected from the start, so getSelectedIcon always has
    // a defined branch.
    rbDefaultIcon.setSelected(true);
    okButton.addActionListener(evt -> okButtonActionPerformed(evt));
    updateOkButtonState();
    cancelButton.addActionListener(evt -> cancelButtonActionPerformed(evt));
    userDefinedIconButton.addActionListener(evt -> userDefinedIconButtonActionPerformed(evt));

    // Closing the window disposes the dialog without setting userClickedOK, which counts the same
    // as Cancel.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    
    cardPanel.add(customRelationsDropdownButton, "Button");
    cardPanel.add(relationDataCombo, "ComboBox");

    setResizable(false);
    // hidemode 3 frees the space of hidden components, so the hidden data row in the constructor
    // takes no room.
    setLayout(new MigLayout("hidemode 3", "[][grow]", "[][][][][][]"));

    add(relationDataLabel, "cell 0 0, alignx left");
    add(cardPanel, "cell 0 1, span 2, grow");

    add(rbDefaultIcon, "cell 0 2, alignx left");
    add(lblDefaultIcon, "cell 1 2, alignx left");

    add(rbLetter, "cell 0 3, alignx left");
    add(txtLetter, "cell 1 3, alignx left");

    add(rbCustomIcon, "cell 0 4, alignx left");
    add(userDefinedIconButton, "cell 1 4, alignx left, w 22!, h 22!");

    add(okButton, "cell 1 5, split 2, alignx right");
    add(cancelButton, "cell 1 5");
    pack();
  }
  
  /**
   * OK needs a picked list for custom relations and a combo selection for edge-type relations; all
   * other types always allow OK.
   */
  private void updateOkButtonState() {
    switch (type) {
      case CUSTOM_RELATIONS -> {
        okButton.setEnabled(selectedCustomRelation != null);
      }
      case RELATIONS -> {
        okButton.setEnabled(relationDataCombo.getSelectedIndex() >= 0);
      }
      default -> okButton.setEnabled(true);
    }
  }
  
  /**
   * An edit that would push the length over maxChars is rejected whole, not cut short. Example
   * with a maximum of 1: typing "B" over a selected "A" gives 1+1-1=1 and is accepted, while
   * pasting "BC" into an empty field gives 2 and is dropped.
   */
  private void setMaxChars(JTextField textField, int maxChars) {
    final DocumentFilter filter = new DocumentFilter() {
      @Override
      public void insertString(FilterBypass fb, int offset, String string,
          AttributeSet attr) throws BadLocationException {
        if (fb.getDocument().getLength() + string.length() <= maxChars) {
          super.insertString(fb, offset, string, attr);          
        }
      }
      
      @Override
      public void replace(FilterBypass fb, int offset, int length, String text,
          AttributeSet attrs) throws BadLocationException {

        int newLength = fb.getDocument().getLength() + text.length() - length;
        
        if (newLength <= maxChars) {
          super.replace(fb, offset, length, text, attrs);
        }
      }
    };
    
    final AbstractDocument doc = (AbstractDocument) textField.getDocument();
    doc.setDocumentFilter(filter);
  }
  
  /**
   * Opens a 16-pixel image chooser on the current repository, starting from the current custom
   * icon. Only a confirmed image changes the stored URL and the button icon.
   */
  private void userDefinedIconButtonActionPerformed(ActionEvent evt) {
    URL url = URLS.createURL(userDefinedIconURL);
    UIImageChooser popup =  new UIImageChooser(model.getCurrentRepository(), 16, url, null,
        new UIImageChooser.ImageTag[0]) {
          @Override
          protected void onConfirm() {
            getImageURL().ifPresent(imageURL ->{
              userDefinedIconURL = imageURL.toExternalForm();
              userDefinedIconButton.setIcon(new HiDpiIcon(imageURL));              
            });
                      
          }
    
          @Override
          protected void onCancel() {
          }
    
          @Override
          protected void onHide() {
          }
    };
    // The popup opens at the horizontal middle of the button, just below its bottom edge.
    int w = userDefinedIconButton.getWidth() / 2;
    int h = userDefinedIconButton.getHeight();
    popup.show(null,
        userDefinedIconButton.getLocationOnScreen().x + w,
        userDefinedIconButton.getLocationOnScreen().y + h);
  }
  
  /**
   * Hiding ends the modal wait in showDialog. The flag is set in the same event handler, before
   * showDialog reads it.
   */
  private void cancelButtonActionPerformed(ActionEvent evt) {
    setVisible(false);
    userClickedOK = false;
  }
  
  private void okButtonActionPerformed(ActionEvent evt) {
    setVisible(false);
    userClickedOK = true;
  }
  
  /**
   * Edge types get their name and an icon URL built from their ID. A null value, such as an empty
   * selection, leaves the label as it is.
   */
  private final ListCellRenderer edgeTypeCellRenderer = new UIComboBoxRenderer() {
    @Override
    public void updateRendererComponent(JLabel label, Object value) {
      if (value != null) {
        var edgeType = (EdgeType) value;
        label.setText(edgeType.getName());
        label.setIcon(new HiDpiIcon(
              URLS.createURL("icon:edge/16/" + edgeType.getID())));
      }
    }
  };
  /**
   * Lists show their untranslated title and one fixed connection icon.
   */
  private final ListCellRenderer listCellRenderer = new UIComboBoxRenderer() {
    @Override
    public void updateRendererComponent(JLabel label, Object value) {
      if (value != null) {
        MTList list = (MTList) value;
        label.setText(list.getTitle());
        label.setIcon(new HiDpiIcon(
              URLS.createURL("icon:t16/graph_connection_directed.png")));
      }
    }
  };
  private ButtonGroup buttonGroup1;
  private JButton cancelButton;
  private JLabel lblDefaultIcon;
  private JButton okButton;
  private JRadioButton rbCustomIcon;
  private JRadioButton rbDefaultIcon;
  private JRadioButton rbLetter;
  private JComboBox relationDataCombo;
  private JLabel relationDataLabel;
  private JTextField txtLetter;
  private JButton userDefinedIconButton;
  private CardLayout cardLayout;
  private JPanel cardPanel;
  private JButton customRelationsDropdownButton;
  private JLabel textLabel;
  
  /**
   * Supplies the dialog's inputs and the services needed to build each kind of relation.
   * getRelationType must be non-null, because the constructor and updateOkButtonState switch on
   * it.
   */
  public interface RelationEditorModel {
    Optional<Relation> getRelationToEdit();
    RelationType getRelationType();
    List<MTList> findRelativeLists() throws Exception;
    MTCachedList createCachedList(MTList list);
    MTRepository getCurrentRepository();
    /**
     * retrieve all edge types from the current company
     */
    Stream<EdgeType> getEdgeTypes();
    NativeMatrixStore getNativeStore();
  }
}
