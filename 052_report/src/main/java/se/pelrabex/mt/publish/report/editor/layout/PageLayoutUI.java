/*
 * Builds a Swing editor for a PageLayout that shows its paper size, orientation, margins and
 * header and footer heights beside a preview drawn to scale. Each control writes straight into the
 * shared pageLayout. Check boxes, radio buttons and the paper combo do so from their item events.
 * Text fields go through a DelayedSetListener, which commits 500 ms after the last edit or at once
 * when focus leaves. Each commit then calls fireChange so the owner's ChangeListener hears of it,
 * and the preview repaints because it is registered as a property listener on the same pageLayout.
 * The constructor fills the controls from the layout and only then snapshots them into
 * OriginalValues, which isChanged compares against.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;
import se.pelrabex.mt.publish.report.theme.ThemePart;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The panel holds no copy of the layout values. The controls are the editing state, and pageLayout
 * is updated as each commit happens rather than on an explicit apply.
 */
public class PageLayoutUI extends javax.swing.JPanel {

  /**
   * PreviewUI reads these four colors. paperColor fills the whole page rectangle, innerFillColor
   * fills the content, header and footer boxes, and the two border colors outline the page and
   * those boxes.
   */
  public static final Color outerBorderColor = UIColorScheme.PELRABEX_BORDER_COLOR;
  public static final Color innerBorderColor = UIColorScheme.PELRABEX_BORDER_COLOR;
  public static final Color paperColor = new Color(250, 250, 250);
  public static final Color innerFillColor = Color.white;
  /**
   * A field initializer runs before the constructor body, so initComponents can already read its
   * titled borders and labels from this bundle.
   */
  private final ResourceBundle langBundle = Babel.getInstance().getBundle();
  /**
   * This is the model edited in place. Every put method and item handler writes here, and
   * previewUI paints from the same object.
   */
  private PageLayout pageLayout;
  private ThemePart theme;
  /**
   * This stays null until the last statement of the constructor, so isChanged is meaningful only
   * after construction.
   */
  private final OriginalValues originalValues;
  private final PreviewUI previewUI;
  private final ChangeListener changeListener;

  public PageLayoutUI(PageLayout pageLayout, PaperSizeService pss, ChangeListener changeListener) {
    // Must run before initComponents, which assigns previewUI to panelPreview and lays it out; if it
    // ran later, panelPreview would be null there.
    this.previewUI = new PreviewUI(pageLayout);
    this.pageLayout = pageLayout;
    // The preview repaints on any property change of pageLayout, so it follows every commit
    // without being called directly.
    this.pageLayout.addPropertyChangeListener(previewUI);
    // This must be set before the selection calls below. Their item handlers call fireChange,
    // which dereferences this listener during construction.
    this.changeListener = changeListener;

    initComponents();

    // This replaces the placeholder strings that initComponents put in the combo. After this,
    // every element is a PaperSize, which is what putPageSize casts the selection to.
    DefaultComboBoxModel sizeModel = new DefaultComboBoxModel();
    for (PaperSize size : pss.getSizes()) {
      sizeModel.addElement(size);
    }
    this.comboPaper.setModel(sizeModel);

    // Each text field gets its own debounced listener. Its done method parses that field into
    // pageLayout and then notifies the owner. The parse result is not checked, so text that will
    // not parse still fires a change.
    setListener(this.textFieldHeader, new DelayedSetListener() {
      @Override
      public void done() {
        putHeader();
        fireChange();
      }
    });
    setListener(this.textFieldFooter, new DelayedSetListener() {
      @Override
      public void done() {
        putFooter();
        fireChange();
      }
    });

    setListener(this.textFieldMarginLeft, new DelayedSetListener() {
      @Override
      public void done() {
        putMarginLeft();
        fireChange();
      }
    });
    setListener(this.textFieldMarginTop, new DelayedSetListener() {
      @Override
      public void done() {
        putMarginTop();
        fireChange();
      }
    });

    setListener(this.textFieldMarginRight, new DelayedSetListener() {
      @Override
      public void done() {
        putMarginRight();
        fireChange();
      }
    });
    setListener(this.textFieldMarginBottom, new DelayedSetListener() {
      @Override
      public void done() {
        putMarginBottom();
        fireChange();
      }
    });

    // Both custom fields call putPageSize, because the custom size is set from width and height
    // together. An edit to either field re-reads both.
    setListener(this.textFieldCustomWidth, new DelayedSetListener() {
      @Override
      public void done() {
        putPageSize();
        fireChange();
      }
    });
    setListener(this.textFieldCustomHeight, new DelayedSetListener() {
      @Override
      public void done() {
        putPageSize();
        fireChange();
      }
    });

    // Checking the box fires checkBoxHeaderItemStateChanged, which enables textFieldHeader, sets
    // useHeader and fires a change. The setText call then queues a delayed putHeader. Calling
    // setSelected(false) on a box that is already unselected fires no item event, so an unused
    // header leaves the field empty and disabled.
    if (pageLayout.isUseHeader()) {
      this.checkBoxHeader.setSelected(true);
      this.textFieldHeader.setText(pageLayout.getHeader().toString());
    } else {
      this.checkBoxHeader.setSelected(false);
    }
    if (pageLayout.isUseFooter()) {
      this.checkboxFooter.setSelected(true);
      this.textFieldFooter.setText(pageLayout.getFooter().toString());
    } else {
      this.checkboxFooter.setSelected(false);
    }

    // radioStandard is already selected by initComponents, so only the combo call can fire an
    // event. If it picks an item other than the current one, comboPaperItemStateChanged writes
    // that size back through putPageSize.
    if (pageLayout.isUseStandardPaperSize()) {
      this.radioStandard.setSelected(true);
      this.comboPaper.setSelectedItem(pageLayout.getPaperSize());
    }
    else {
      // Through buttonGroupPaper this deselects radioStandard. That fires
      // radioStandardItemStateChanged, which enables the custom width and height controls.
      this.radioCustom.setSelected(true);
      // The text is set after the radio switch. That means the putPageSize run by the switch sees
      // empty fields, and if Length rejects them the layout keeps its size. The document listeners
      // then commit the real values 500 ms later.
      this.textFieldCustomWidth.setText(pageLayout.getPaperSize().getWidth().toCanonicalString());
      this.textFieldCustomHeight.setText(pageLayout.getPaperSize().getHeight().toCanonicalString());
    }

    // initComponents leaves portrait selected. Selecting landscape deselects portrait through the
    // button group, which fires radioOrientationPortraitItemStateChanged and writes LANDSCAPE
    // back.
    if (pageLayout.getOrientation() == PaperOrientation.PORTRAIT) {
      this.radioOrientationPortrait.setSelected(true);
      this.radioOrientationLandscape.setSelected(false);
    }
    else {
      this.radioOrientationPortrait.setSelected(false);
      this.radioOrientationLandscape.setSelected(true);
    }

    // This overwrites the hard-coded margin defaults from initComponents. Each setText also queues
    // a delayed commit that writes the parsed value back into pageLayout.
    this.textFieldMarginLeft.setText(pageLayout.getMarginLeft().toCanonicalString());
    this.textFieldMarginTop.setText(pageLayout.getMarginTop().toCanonicalString());
    this.textFieldMarginRight.setText(pageLayout.getMarginRight().toCanonicalString());
    this.textFieldMarginBottom.setText(pageLayout.getMarginBottom().toCanonicalString());

    // The snapshot is taken only after every control is filled, so the loaded values count as
    // unedited. Timers still pending from the setText calls above change pageLayout, not the
    // controls, so they do not affect isChanged.
    this.originalValues = new OriginalValues();
  }

  /**
   * This compares control state, not pageLayout. Typing a different margin and then restoring the
   * original text yields false again.
   */
  public boolean isChanged() {
    return this.originalValues.isEdited();
  }

  /**
   * The event source is this panel. It fires after every commit, including a focus loss with no
   * edit, so listeners may receive changes that altered nothing.
   */
  private void fireChange() {
    this.changeListener.stateChanged(new ChangeEvent(this));
  }

  /**
   * The text is parsed into a Length. If construction throws, the header in pageLayout keeps its
   * previous value and false is returned. The five methods below follow the same pattern for the
   * footer and each margin.
   */
  private boolean putHeader() {
    String str = this.textFieldHeader.getText();

    Length length;
    try {
      length = new Length(str);
    }
    catch (Exception ex) {
      return false;
    }

    this.pageLayout.setHeader(length);
    return true;
  }

  private boolean putFooter() {
    String str = this.textFieldFooter.getText();

    Length length;
    try {
      length = new Length(str);
    }
    catch (Exception ex) {
      return false;
    }

    this.pageLayout.setFooter(length);
    return true;
  }

  private boolean putMarginLeft() {
    String str = this.textFieldMarginLeft.getText();

    Length length;
    try {
      length = new Length(str);
    }
    catch (Exception ex) {
      return false;
    }

    this.pageLayout.setMarginLeft(length);
    return true;
  }

  private boolean putMarginRight() {
    String str = this.textFieldMarginRight.getText();

    Length length;
    try {
      length = new Length(str);
    }
    catch (Exception ex) {
      return false;
    }

    this.pageLayout.setMarginRight(length);
    return true;
  }

  private boolean putMarginTop() {
    String str = this.textFieldMarginTop.getText();

    Length length;
    try {
      length = new Length(str);
    }
    catch (Exception ex) {
      return false;
    }

    this.pageLayout.setMarginTop(length);
    return true;
  }

  private boolean putMarginBottom() {
    String str = this.textFieldMarginBottom.getText();

    Length length;
    try {
      length = new Length(str);
    }
    catch (Exception ex) {
      return false;
    }

    this.pageLayout.setMarginBottom(length);
    return true;
  }

  /**
   * The standard branch reads the combo even while it is disabled, so it relies on radioStandard
   * to choose the source. In the custom branch both fields must parse: if either Length throws,
   * neither setter runs, so width and height are never half-applied. The result is true in every
   * path, including a failed parse.
   */
  private boolean putPageSize() {
    if (this.radioStandard.isSelected()) {
      this.pageLayout.setPaperSize((PaperSize) this.comboPaper.getSelectedItem());
      this.pageLayout.setUseStandardPaperSize(true);
    }
    else {
      try {
        final Length width = new Length(this.textFieldCustomWidth.getText());
        final Length height = new Length(this.textFieldCustomHeight.getText());

        this.pageLayout.setPaperSize(width, height);
        this.pageLayout.setUseStandardPaperSize(false);
      }
      catch (Exception e) {
        // fail quietly
      }
    }
    return true;
  }

  /**
   * One listener serves both roles. Document edits restart its countdown and focus loss commits at
   * once; the Timer inside it also calls back into the same object.
   */
  private static void setListener(JTextField tf, DelayedSetListener l) {
    tf.getDocument().addDocumentListener(l);
    tf.addFocusListener(l);
  }

  /**
   * The layout places header and footer at the top of the settings column, then paper, orientation
   * and margins, with the preview to the right. Titles come from langBundle, and each item or
   * action listener forwards to a handler method further down.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    buttonGroupPaper = new javax.swing.ButtonGroup();
    buttonGroupOrientation = new javax.swing.ButtonGroup();
    panelSettings = new javax.swing.JPanel();
    panelPaper = new javax.swing.JPanel();
    radioStandard = new javax.swing.JRadioButton();
    comboPaper = new javax.swing.JComboBox<>();
    radioCustom = new javax.swing.JRadioButton();
    labelCustomWidth = new javax.swing.JLabel();
    labelCustomHeight = new javax.swing.JLabel();
    textFieldCustomWidth = new javax.swing.JTextField();
    textFieldCustomHeight = new javax.swing.JTextField();
    panelOrientation = new javax.swing.JPanel();
    radioOrientationPortrait = new javax.swing.JRadioButton();
    radioOrientationLandscape = new javax.swing.JRadioButton();
    panelMargins = new javax.swing.JPanel();
    labelMarginLeft = new javax.swing.JLabel();
    labelMarginTop = new javax.swing.JLabel();
    labelMarginRight = new javax.swing.JLabel();
    labelMarginBottom = new javax.swing.JLabel();
    textFieldMarginLeft = new javax.swing.JTextField();
    textFieldMarginTop = new javax.swing.JTextField();
    textFieldMarginRight = new javax.swing.JTextField();
    textFieldMarginBottom = new javax.swing.JTextField();
    panelHeaderFooter = new javax.swing.JPanel();
    textFieldFooter = new javax.swing.JTextField();
    checkBoxHeader = new javax.swing.JCheckBox();
    textFieldHeader = new javax.swing.JTextField();
    checkboxFooter = new javax.swing.JCheckBox();
    // The preview panel doubles as panelPreview, so the group layout below sizes the preview.
    panelPreview = previewUI;

    panelPaper.setBorder(javax.swing.BorderFactory.createTitledBorder(this.langBundle.getString("PageLayoutUI.paper"))); // NOI18N

    buttonGroupPaper.add(radioStandard);
    // This is selected before its item listener is added below, so radioStandardItemStateChanged
    // does not run here. The custom width and height controls are set disabled to match.
    radioStandard.setSelected(true);
    radioStandard.setText(this.langBundle.getString("PageLayoutUI.default")); // NOI18N
    radioStandard.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        radioStandardItemStateChanged(evt);
      }
    });

    // These placeholder strings are never cast. The constructor replaces the whole model with
    // PaperSize elements right after initComponents returns.
    comboPaper.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    comboPaper.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        comboPaperItemStateChanged(evt);
      }
    });

    buttonGroupPaper.add(radioCustom);
    radioCustom.setText(this.langBundle.getString("PageLayoutUI.custom")); // NOI18N

    labelCustomWidth.setText(this.langBundle.getString("PageLayoutUI.width")); // NOI18N
    // The custom size label and the fields below stay disabled until radioStandardItemStateChanged
    // sees radioCustom chosen.
    labelCustomWidth.setEnabled(false);

    labelCustomHeight.setText(this.langBundle.getString("PageLayoutUI.height")); // NOI18N
    labelCustomHeight.setEnabled(false);

    textFieldCustomWidth.setEnabled(false);

    textFieldCustomHeight.setEnabled(false);

    javax.swing.GroupLayout panelPaperLayout = new javax.swing.GroupLayout(panelPaper);
    panelPaper.setLayout(panelPaperLayout);
    panelPaperLayout.setHorizontalGroup(
      panelPaperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelPaperLayout.createSequentialGroup()
        .addContainerGap()
      .addGroup(panelPaperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(panelPaperLayout.createSequentialGroup()
          .addGroup(panelPaperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelPaperLayout.createSequentialGroup()
              .addGap(21)
              .addComponent(comboPaper, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(panelPaperLayout.createSequentialGroup()
              .addGroup(panelPaperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(radioStandard)
                .addComponent(radioCustom))
              .addGap(0,0,Short.MAX_VALUE)))
          .addContainerGap())
        .addGroup(panelPaperLayout.createSequentialGroup()
          .addGap(21)
          .addGroup(panelPaperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(labelCustomWidth)
            .addComponent(labelCustomHeight))
          .addGap(18)
          .addGroup(panelPaperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
            .addComponent(textFieldCustomWidth, javax.swing.GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE)
            .addComponent(textFieldCustomHeight))
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
    );
    panelPaperLayout.setVerticalGroup(
      panelPaperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelPaperLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(radioStandard)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(comboPaper, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(radioCustom)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelPaperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(labelCustomWidth)
          .addComponent(textFieldCustomWidth, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelPaperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(labelCustomHeight)
          .addComponent(textFieldCustomHeight, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addContainerGap(13, Short.MAX_VALUE))
    );

    panelOrientation.setBorder(javax.swing.BorderFactory.createTitledBorder(this.langBundle.getString("PageLayoutUI.orientation"))); // NOI18N

    buttonGroupOrientation.add(radioOrientationPortrait);
    // As with radioStandard, the selection is made before the listener is attached, so no
    // orientation is written to pageLayout during setup.
    radioOrientationPortrait.setSelected(true);
    radioOrientationPortrait.setText(this.langBundle.getString("PageLayoutUI.portrait")); // NOI18N
    radioOrientationPortrait.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        radioOrientationPortraitItemStateChanged(evt);
      }
    });

    buttonGroupOrientation.add(radioOrientationLandscape);
    radioOrientationLandscape.setText(this.langBundle.getString("PageLayoutUI.landscape")); // NOI18N

    javax.swing.GroupLayout panelOrientationLayout = new javax.swing.GroupLayout(panelOrientation);
    panelOrientation.setLayout(panelOrientationLayout);
    panelOrientationLayout.setHorizontalGroup(
      panelOrientationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelOrientationLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(radioOrientationPortrait)
        .addGap(18)
        .addComponent(radioOrientationLandscape)
        .addContainerGap(181, Short.MAX_VALUE))
    );
    panelOrientationLayout.setVerticalGroup(
      panelOrientationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelOrientationLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelOrientationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(radioOrientationPortrait)
          .addComponent(radioOrientationLandscape))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    panelMargins.setBorder(javax.swing.BorderFactory.createTitledBorder(this.langBundle.getString("PageLayoutUI.margins"))); // NOI18N

    labelMarginLeft.setText(this.langBundle.getString("PageLayoutUI.left")); // NOI18N

    labelMarginTop.setText(this.langBundle.getString("PageLayoutUI.top")); // NOI18N

    labelMarginRight.setText(this.langBundle.getString("PageLayoutUI.right")); // NOI18N

    labelMarginBottom.setText(this.langBundle.getString("PageLayoutUI.bottom")); // NOI18N

    // These margin texts are always replaced by the constructor with the values from pageLayout.
    textFieldMarginLeft.setText("2,5 cm");

    textFieldMarginTop.setText("2,5 cm");

    textFieldMarginRight.setText("2,5 cm");
    // Enter runs an empty handler here. The value reaches pageLayout only through the
    // DelayedSetListener attached in the constructor.
    textFieldMarginRight.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        textFieldMarginRightActionPerformed(evt);
      }
    });

    textFieldMarginBottom.setText("2,5 cm");
    textFieldMarginBottom.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        textFieldMarginBottomActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout panelMarginsLayout = new javax.swing.GroupLayout(panelMargins);
    panelMargins.setLayout(panelMarginsLayout);
    panelMarginsLayout.setHorizontalGroup(
      panelMarginsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelMarginsLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelMarginsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(labelMarginLeft)
          .addComponent(labelMarginRight)
          .addComponent(labelMarginTop)
          .addComponent(labelMarginBottom))
        .addGap(18)
        .addGroup(panelMarginsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
          .addComponent(textFieldMarginRight, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 65, Short.MAX_VALUE)
          .addComponent(textFieldMarginTop, javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(textFieldMarginLeft, javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(textFieldMarginBottom))
        .addContainerGap(228, Short.MAX_VALUE))
    );
    panelMarginsLayout.setVerticalGroup(
      panelMarginsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelMarginsLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelMarginsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
          .addComponent(labelMarginLeft)
          .addComponent(textFieldMarginLeft, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelMarginsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
          .addComponent(labelMarginTop)
          .addComponent(textFieldMarginTop, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelMarginsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
          .addComponent(labelMarginRight)
          .addComponent(textFieldMarginRight, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelMarginsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
          .addComponent(labelMarginBottom)
          .addComponent(textFieldMarginBottom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addContainerGap(15, Short.MAX_VALUE))
    );

    // The footer field stays disabled until checkboxFooter is checked. textFieldHeader below
    // follows the same rule with checkBoxHeader.
    textFieldFooter.setEnabled(false);
    textFieldFooter.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        textFieldFooterActionPerformed(evt);
      }
    });

    checkBoxHeader.setText(this.langBundle.getString("PageLayoutUI.header")); // NOI18N
    checkBoxHeader.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        checkBoxHeaderItemStateChanged(evt);
      }
    });
    checkBoxHeader.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        checkBoxHeaderActionPerformed(evt);
      }
    });

    textFieldHeader.setEnabled(false);

    checkboxFooter.setText(this.langBundle.getString("PageLayoutUI.footer")); // NOI18N
    checkboxFooter.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        checkboxFooterItemStateChanged(evt);
      }
    });

    javax.swing.GroupLayout panelHeaderFooterLayout = new javax.swing.GroupLayout(panelHeaderFooter);
    panelHeaderFooter.setLayout(panelHeaderFooterLayout);
    panelHeaderFooterLayout.setHorizontalGroup(
      panelHeaderFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelHeaderFooterLayout.createSequentialGroup()
        .addGap(0, 0, 0)
        .addGroup(panelHeaderFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(checkboxFooter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(checkBoxHeader))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelHeaderFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(textFieldHeader)
          .addComponent(textFieldFooter, javax.swing.GroupLayout.PREFERRED_SIZE, 116, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    panelHeaderFooterLayout.setVerticalGroup(
      panelHeaderFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelHeaderFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelHeaderFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(checkBoxHeader)
          .addComponent(textFieldHeader, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(panelHeaderFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(checkboxFooter)
          .addComponent(textFieldFooter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addContainerGap())
    );

    javax.swing.GroupLayout panelSettingsLayout = new javax.swing.GroupLayout(panelSettings);
    panelSettings.setLayout(panelSettingsLayout);
    panelSettingsLayout.setHorizontalGroup(
      panelSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelSettingsLayout.createSequentialGroup()
        .addGroup(panelSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addGroup(panelSettingsLayout.createSequentialGroup()
            .addContainerGap()
            .addComponent(panelHeaderFooter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
          .addGroup(panelSettingsLayout.createSequentialGroup()
            .addGap(7)
            .addGroup(panelSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(panelPaper, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(panelOrientation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(panelMargins, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        .addContainerGap())
    );
    panelSettingsLayout.setVerticalGroup(
      panelSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelSettingsLayout.createSequentialGroup()
        .addGap(0, 0, 0)
        .addComponent(panelHeaderFooter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(18)
        .addComponent(panelPaper, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(panelOrientation, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(panelMargins, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(57, Short.MAX_VALUE))
    );

    // The preview asks for 479 px of width and 0 px of height, with no upper bound in either
    // direction. Its actual size comes from the outer layout, and paintComponent scales the page
    // to it.
    javax.swing.GroupLayout panelPreviewLayout = new javax.swing.GroupLayout(panelPreview);
    panelPreview.setLayout(panelPreviewLayout);
    panelPreviewLayout.setHorizontalGroup(
      panelPreviewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 479, Short.MAX_VALUE)
    );
    panelPreviewLayout.setVerticalGroup(
      panelPreviewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 0, Short.MAX_VALUE)
    );

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    // The settings column keeps its preferred width, and the preview takes all remaining
    // horizontal space.
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGap(0, 0, 0)
        .addComponent(panelSettings, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(panelPreview, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addContainerGap())
    );
    // Both columns stretch to the full height between container gaps, so the preview's height
    // follows the settings column's.
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(panelPreview, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(panelSettings, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap())
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * These four action handlers have empty bodies. Header and footer state is handled in the item
   * handlers, and text values are handled by the DelayedSetListeners.
   */
  private void checkBoxHeaderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_checkBoxHeaderActionPerformed
  }//GEN-LAST:event_checkBoxHeaderActionPerformed

  private void textFieldFooterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_textFieldFooterActionPerformed
  }//GEN-LAST:event_textFieldFooterActionPerformed

  private void textFieldMarginRightActionPerformed(ActionEvent evt) {//GEN-FIRST:event_textFieldMarginRightActionPerformed
  }//GEN-LAST:event_textFieldMarginRightActionPerformed

  private void textFieldMarginBottomActionPerformed(ActionEvent evt) {//GEN-FIRST:event_textFieldMarginBottomActionPerformed
  }//GEN-LAST:event_textFieldMarginBottomActionPerformed

  /**
   * This runs on both selection and deselection. It only flips the field's enabled state and the
   * useHeader flag, and leaves the header length in pageLayout untouched. Re-checking therefore
   * shows the last committed header height again.
   */
  private void checkBoxHeaderItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_checkBoxHeaderItemStateChanged
    boolean checked = this.checkBoxHeader.isSelected();
    this.textFieldHeader.setEnabled(checked);
    this.pageLayout.setUseHeader(checked);//GEN-LAST:event_checkBoxHeaderItemStateChanged
    this.fireChange();
  }

  /**
   * This mirrors the header handler for the footer. The footer length itself is written only by
   * putFooter.
   */
  private void checkboxFooterItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_checkboxFooterItemStateChanged
    boolean checked = this.checkboxFooter.isSelected();
    this.textFieldFooter.setEnabled(checked);
    this.pageLayout.setUseFooter(checked);
    //GEN-LAST:event_checkboxFooterItemStateChanged
    this.fireChange();
  }

  /**
   * JComboBox sends one event for the item being deselected and one for the item selected. So a
   * single pick between two items runs putPageSize and fireChange twice.
   */
  private void comboPaperItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_comboPaperItemStateChanged
    this.putPageSize();//GEN-LAST:event_comboPaperItemStateChanged
    this.fireChange();
  }

  /**
   * Serves both orientation buttons. They share buttonGroupOrientation, so any switch toggles portrait and
   * fires this.
   */
  private void radioOrientationPortraitItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_radioOrientationPortraitItemStateChanged
    this.pageLayout.setOrientation(
      this.radioOrientationPortrait.isSelected() ? PaperOrientation.PORTRAIT : PaperOrientation.LANDSCAPE);
    //GEN-LAST:event_radioOrientationPortraitItemStateChanged
    this.fireChange();
 }

  /**
   * Only radioStandard has this listener. Because radioCustom shares its button group, switching
   * either way deselects or selects radioStandard and lands here. putPageSize then writes
   * whichever source is now active: the combo's PaperSize, or both custom fields if they parse.
   */
  private void radioStandardItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_radioStandardItemStateChanged
    boolean std = this.radioStandard.isSelected();
    this.comboPaper.setEnabled(std);
    this.labelCustomWidth.setEnabled(!std);
    this.labelCustomHeight.setEnabled(!std);
    this.textFieldCustomWidth.setEnabled(!std);
    this.textFieldCustomHeight.setEnabled(!std);
    this.putPageSize();
    //GEN-LAST:event_radioStandardItemStateChanged
    fireChange();
  }

  /**
   * This is a static nested class, so it reaches the panel's data only through the PageLayout it
   * was given. It reads that layout on each paint and keeps no cached geometry.
   */
  private static class PreviewUI extends JPanel implements PropertyChangeListener {

    /**
     * This value is used twice. It is the gap between the panel edge and the page along the fitted
     * axis, and the inset from the page edge to the inner page from which margins are measured.
     */
    private final int PADDING = 10;
    private final PageLayout layout;

    public PreviewUI(PageLayout layout) {
      this.layout = layout;
      this.setOpaque(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;

      // ensure that everything outside of page is filled with background color
      g2.setColor(this.getBackground());
      g2.fillRect(0, 0, this.getWidth(), this.getHeight());

      PaperSize size = this.layout.getPaperSize();
      // With no paper size, only the background fill above is drawn.
      if (size == null) {
        return;
      }

      final PaperOrientation orient = this.layout.getOrientation();
      // In landscape the paper's width and height are swapped, so the preview shows the page
      // turned.
      final double pageWidthLength =
        orient == PaperOrientation.PORTRAIT ?
          size.getWidth().get(Unit.PX) : size.getHeight().get(Unit.PX);
      final double pageHeightLength =
        orient == PaperOrientation.PORTRAIT ?
          size.getHeight().get(Unit.PX) : size.getWidth().get(Unit.PX);

      double pageWidth, pageHeight;
      // Only the aspect ratio decides the fitted axis. For example, a page of 600 by 800 px gives
      // a ratio of 0.75 and is fitted by height.
      final double ratio = pageWidthLength / pageHeightLength;

      final Insets insets = new Insets(PADDING, PADDING, PADDING, PADDING);

      double scale;

      // Wider-than-tall pages are fitted to the panel width. Any other page, square included, is
      // fitted to the height. For a 500 by 400 panel and a 600 by 800 px page: pageHeight = 400 -
      // 20 = 380, pageWidth = 380 * 0.75 = 285, and scale = 800 / 380 ≈ 2.105.
      if (ratio > 1) {
        //ratio = pageWidth / pageHeight
        //=>
        //pageWidth = ratio * pageHeight
        pageWidth = this.getWidth() - insets.left - insets.right;
        pageHeight = pageWidth / ratio;

        // paper pixels per preview pixel
        scale = pageWidthLength / pageWidth;
      } else {
        //pageWidth = ratio * pageHeight
        pageHeight = this.getHeight() - insets.top - insets.bottom;
        pageWidth = pageHeight * ratio;

        // paper pixels per preview pixel
        scale = pageHeightLength / pageHeight;
      }

      Insets margins = new Insets(0, 0, 0, 0);
      // Each margin is divided by scale and truncated toward zero. With scale ≈ 2.105, a 100 px
      // margin becomes 47 preview pixels.
      margins.left = (int) (this.layout.getMarginLeft().get(Unit.PX) / scale);
      margins.top = (int) (this.layout.getMarginTop().get(Unit.PX) / scale);
      margins.right = (int) (this.layout.getMarginRight().get(Unit.PX) / scale);
      margins.bottom = (int) (this.layout.getMarginBottom().get(Unit.PX) / scale);

      // This centers the page. getHeight() / 2 is integer division before the double arithmetic.
      // With the 500 by 400 example, x = 250 - 142.5 = 107.5, which truncates to 107 in the
      // Rectangle below.
      double y = this.getHeight() / 2 - pageHeight / 2d;
      double x = this.getWidth() / 2 - pageWidth / 2d;

      Rectangle _page = new Rectangle((int) x, (int) y, (int) pageWidth, (int) pageHeight);
      g2.setColor(paperColor);
      g2.fill(_page);
      g2.setColor(outerBorderColor);
      g2.draw(_page);

      // The inner page sits PADDING pixels inside the page outline on each side, and the scaled
      // margins are applied inward from it.
      Rectangle innerPage =
        new Rectangle(_page.x + PADDING, _page.y + PADDING, _page.width - 2 * PADDING, _page.height - 2 * PADDING);

      int contentX = innerPage.x + margins.left;
      int contentY = innerPage.y + margins.top;

      // The content size becomes negative when the scaled margins exceed the inner page. A
      // java.awt.Rectangle with negative width or height is empty.
      int contentHeight =
        innerPage.height - margins.top - margins.bottom;
      int contentWidth = innerPage.width - margins.left - margins.right;

      Rectangle content = new Rectangle(contentX, contentY, contentWidth, contentHeight);
      g2.setColor(innerFillColor);
      g2.fill(content);
      g2.setColor(innerBorderColor);
      g2.draw(content);

      // The header box starts at the top of the inner page, not at the content top, so it overlaps
      // the top margin area. Horizontally it spans the same columns as the content, and its height
      // is scaled like the margins.
      if (this.layout.isUseHeader()) {
        Length length = this.layout.getHeader();
        if (length != null) {
          int height =
            (int) (length.get(Unit.PX) / scale);
          Rectangle header =
            new Rectangle(innerPage.x + margins.left, innerPage.y, innerPage.width - margins.left - margins.right, height);
          g2.setColor(innerFillColor);
          g2.fill(header);
          g2.setColor(innerBorderColor);
          g2.draw(header);
        }
      }

      // The footer box mirrors the header. Its bottom edge is aligned to the inner page bottom,
      // and it rises by the scaled footer height.
      if (this.layout.isUseFooter()) {
        Length length = this.layout.getFooter();
        if (length != null) {
          int height =
            (int) (length.get(Unit.PX) / scale);
          Rectangle footer =
            new Rectangle(innerPage.x + margins.left, innerPage.y + innerPage.height - height, innerPage.width - margins.left - margins.right, height);
          g2.setColor(innerFillColor);
          g2.fill(footer);
          g2.setColor(innerBorderColor);
          g2.draw(footer);
        }
      }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Every property of the layout triggers a repaint, with no filtering by property name.
      this.repaint();
    }

    @Override
    public void addNotify() {
      // The preview re-registers each time it is attached, because removeNotify unregisters it on
      // detach. The repaint shows any layout changes made while it was detached.
      super.addNotify();
      this.layout.removePropertyChangeListener(this);
      this.layout.addPropertyChangeListener(this);
      this.repaint();
    }

    @Override
    public void removeNotify() {
      // Unregistering before super.removeNotify means a detached preview is not asked to repaint
      // by later layout changes.
      this.layout.removePropertyChangeListener(this);
      super.removeNotify();
    }
  }

  /**
   * This holds a snapshot of the control state, not of pageLayout. Text fields are compared as raw
   * strings and the paper combo by index.
   */
  private class OriginalValues {
    private final boolean isHeaderSelected;
    private final boolean isFooterSelected;
    private final int selectedPaper;
    private final boolean isPortraitOrientation;
    private final boolean isDefault;
    private final String customHeight;
    private final String customWidth;
    private final String footer;
    private final String header;
    private final String marginBottom;
    private final String marginLeft;
    private final String marginRight;
    private final String marginTop;
    public OriginalValues() {
      this.isHeaderSelected = PageLayoutUI.this.checkBoxHeader.isSelected();
      this.isFooterSelected = PageLayoutUI.this.checkboxFooter.isSelected();
      // The index is stored rather than the PaperSize, so this comparison does not depend on how
      // PaperSize implements equals.
      this.selectedPaper = PageLayoutUI.this.comboPaper.getSelectedIndex();
      this.isPortraitOrientation = PageLayoutUI.this.radioOrientationPortrait.isSelected();
      this.isDefault = PageLayoutUI.this.radioStandard.isSelected();
      this.customHeight = PageLayoutUI.this.textFieldCustomHeight.getText();
      this.customWidth = PageLayoutUI.this.textFieldCustomWidth.getText();
      this.footer = PageLayoutUI.this.textFieldFooter.getText();
      this.header = PageLayoutUI.this.textFieldHeader.getText();
      this.marginBottom = PageLayoutUI.this.textFieldMarginBottom.getText();
      this.marginLeft = PageLayoutUI.this.textFieldMarginLeft.getText();
      this.marginRight = PageLayoutUI.this.textFieldMarginRight.getText();
      this.marginTop = PageLayoutUI.this.textFieldMarginTop.getText();
    }

    /**
     * This is true when any one control differs from the snapshot. The strings must match exactly,
     * so text that differs only in spacing counts as edited even if it would parse to the same
     * length.
     */
    public boolean isEdited() {
      return
          this.isHeaderSelected != PageLayoutUI.this.checkBoxHeader.isSelected()
        || this.isFooterSelected != PageLayoutUI.this.checkboxFooter.isSelected()
        || this.selectedPaper != PageLayoutUI.this.comboPaper.getSelectedIndex()
        || this.isPortraitOrientation != PageLayoutUI.this.radioOrientationPortrait.isSelected()
        || this.isDefault != PageLayoutUI.this.radioStandard.isSelected()
        || !this.customHeight.equals(PageLayoutUI.this.textFieldCustomHeight.getText())
        || !this.customWidth.equals(PageLayoutUI.this.textFieldCustomWidth.getText())
        || !this.footer.equals(PageLayoutUI.this.textFieldFooter.getText())
        || !this.header.equals(PageLayoutUI.this.textFieldHeader.getText())
        || !this.marginBottom.equals(PageLayoutUI.this.textFieldMarginBottom.getText())
        || !this.marginLeft.equals(PageLayoutUI.this.textFieldMarginLeft.getText())
        || !this.marginRight.equals(PageLayoutUI.this.textFieldMarginRight.getText())
        || !this.marginTop.equals(PageLayoutUI.this.textFieldMarginTop.getText());
    }
  }

  /**
   * This debounces edits to one text field. Each document change restarts a 500 ms countdown, and
   * done runs once when the countdown expires or when the field loses focus.
   */
  private static abstract class DelayedSetListener implements DocumentListener,
      FocusListener, ActionListener {

    private final Timer timer;

    public DelayedSetListener() {
      // javax.swing.Timer repeats by default and fires on the event dispatch thread. Each firing
      // calls flush, which stops the timer, so one countdown produces one done call.
      this.timer = new Timer(500, this);
    }

    public abstract void done();

    @Override
    public void insertUpdate(DocumentEvent e) {
      queueEdit();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      queueEdit();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      queueEdit();
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    /**
     * This commits immediately, even with no pending edit. Leaving an unchanged field still runs
     * done and fires a change.
     */
    @Override
    public void focusLost(FocusEvent e) {
      flush();
    }

    /**
     * Each edit resets the countdown. For example, keystrokes at 0, 200 and 400 ms lead to a
     * single done call at about 900 ms.
     */
    private void queueEdit() {
      if (this.timer.isRunning()) {
        this.timer.restart();
      } else {
        this.timer.start();
      }
    }

    /**
     * The timer is stopped before done runs, so a countdown pending at focus loss does not call
     * done a second time.
     */
    private void flush() {
      this.timer.stop();
      this.done();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      this.flush();
    }
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.ButtonGroup buttonGroupPaper;
  /**
   * This group makes portrait and landscape exclusive. That is why the single listener on the
   * portrait button sees every orientation switch.
   */
  private javax.swing.ButtonGroup buttonGroupOrientation;
  private javax.swing.JCheckBox checkBoxHeader;
  private javax.swing.JCheckBox checkboxFooter;
  /**
   * This is a raw type. Once the constructor has run, it holds only PaperSize elements from the
   * PaperSizeService.
   */
  private javax.swing.JComboBox comboPaper;
  private javax.swing.JLabel labelMarginLeft;
  private javax.swing.JLabel labelMarginTop;
  private javax.swing.JLabel labelMarginRight;
  private javax.swing.JLabel labelMarginBottom;
  private javax.swing.JPanel panelSettings;
  private javax.swing.JPanel panelPaper;
  private javax.swing.JPanel panelOrientation;
  private javax.swing.JPanel panelMargins;
  /**
   * initComponents assigns previewUI here, so this field and previewUI name the same preview
   * panel.
   */
  private javax.swing.JPanel panelPreview;
  private javax.swing.JPanel panelHeaderFooter;
  private javax.swing.JLabel labelCustomHeight;
  private javax.swing.JLabel labelCustomWidth;
  private javax.swing.JRadioButton radioCustom;
  private javax.swing.JRadioButton radioOrientationLandscape;
  private javax.swing.JRadioButton radioOrientationPortrait;
  private javax.swing.JRadioButton radioStandard;
  private javax.swing.JTextField textFieldCustomHeight;
  private javax.swing.JTextField textFieldCustomWidth;
  private javax.swing.JTextField textFieldFooter;
  private javax.swing.JTextField textFieldHeader;
  private javax.swing.JTextField textFieldMarginBottom;
  private javax.swing.JTextField textFieldMarginLeft;
  private javax.swing.JTextField textFieldMarginRight;
  private javax.swing.JTextField textFieldMarginTop;
  // End of variables declaration//GEN-END:variables
}
