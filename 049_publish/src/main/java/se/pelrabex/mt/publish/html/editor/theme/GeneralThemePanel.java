/*
 * Builds a Swing form that edits the general part of an HTML publishing theme: page and panel
 * colors, a selection-highlight style with a live preview, the favicon, and three small icons. The
 * constructor first lays out the widgets and replaces their placeholder texts with localized
 * strings. It then copies the current values from the ThemePart into the widgets, and only after
 * that attaches the listeners, so loading writes nothing back into the theme. From then on each
 * listener writes a single change straight into the shared ThemePart and repaints the preview
 * where that matters. The theme also receives a callback keyed by setting name, through which four
 * page colors are pushed back into their choosers.
 */
package se.pelrabex.mt.publish.html.editor.theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.ChooseColorLabel;
import se.pelrabex.mt.publish.html.theme.ThemePart;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Panel bound to one ThemePart for its whole life; the theme object is edited in place, and no
 * copy or separate apply step exists in this class.
 */
public class GeneralThemePanel extends JPanel {

    /**
     * Last folder used by the favicon dialog. It is static, so every instance of the panel shares
     * it and it outlives a closed panel. It starts at the user's home folder and becomes the
     * parent folder of each chosen file.
     */
    private static File previousImageDir = new File(System.getProperty("user.home"));

    /**
     * Theme edited in place; every listener below writes into this object, and the preview reads
     * its selection highlight on each paint.
     */
    private ThemePart theme;
    private JButton btnBreakdownIcon;
    private JButton btnEditIcon;
    private JButton btnInformationIcon;
    private JCheckBox cbBreakdownIcon;
    private JCheckBox cbFillColor;
    private JCheckBox cbInformationIcon;
    private JCheckBox drawShadows;
    /**
     * Declared as JLabel but created as ChooseColorLabel in initComponents, which is why the code
     * casts these color fields before setting colors, borders or listeners.
     */
    private JLabel firstColorChooser;
    private JPanel jPanel1;
    private JLabel lblAngle;
    private JLabel lblEditIcon;
    private JLabel lblFaviconName;
    private JLabel lblFirstColor;
    private JLabel lblModel;
    private JLabel lblPageBackground;
    private JLabel lblPageBorder;
    private JLabel lblSecondColor;
    private JLabel lblSmallIcon;
    private JLabel lblStrokeColor;
    private JLabel lblStrokeWidth;
    private JLabel lblTopPanel;
    private JLabel modelColorChooser;
    private JLabel pageBorderColorChooser;
    private JLabel pageColorChooser;
    private JPanel pnlBackground;
    private JPanel pnlHighlight;
    private JPanel pnlIcons;
    private JPanel pnlPreview;
    private JLabel secondColorChooser;
    private JSlider sliderAngle;
    private JSpinner spnStrokeWidth;
    private JLabel strokeColorChooser;
    private JLabel topColorChooser;

    /**
     * Creates new form GeneralThemePanel
     *
     * @param theme the selected theme
     */
    public GeneralThemePanel(ThemePart theme) {
        // Stored first because every later step reads from it, including the favicon text, the
        // icon setup and loadTheme.
        this.theme = theme;
        initComponents();
        // initComponents fills in fixed English texts; the Babel lookups below overwrite them, so
        // what the user sees comes from these keys.
        pnlBackground.setBorder(BorderFactory.createTitledBorder(Babel.getInstance().getString("GeneralThemePanel.page")));
        lblPageBackground.setText(Babel.getInstance().getString("GeneralThemePanel.pageBackground"));
        lblPageBorder.setText(Babel.getInstance().getString("GeneralThemePanel.pageBorderColor"));
        lblTopPanel.setText(Babel.getInstance().getString("GeneralThemePanel.topPanelBackground"));
        lblModel.setText(Babel.getInstance().getString("GeneralThemePanel.modelBackground"));

        pnlHighlight.setBorder(BorderFactory.createTitledBorder(Babel.getInstance().getString("GeneralThemePanel.selectionHighlight")));
        lblStrokeWidth.setText(Babel.getInstance().getString("GeneralThemePanel.strokeWidth"));
        lblStrokeColor.setText(Babel.getInstance().getString("GeneralThemePanel.strokeColor"));
        cbFillColor.setText(Babel.getInstance().getString("GeneralThemePanel.fillSelection"));
        lblAngle.setText(Babel.getInstance().getString("GeneralThemePanel.angle"));
        lblFirstColor.setText(Babel.getInstance().getString("GeneralThemePanel.firstColor"));
        lblSecondColor.setText(Babel.getInstance().getString("GeneralThemePanel.secondColor"));
        drawShadows.setText(Babel.getInstance().getString("GeneralThemePanel.drawShadows"));

        ((ChooseColorLabel) strokeColorChooser).setBorderColor(Color.BLACK);
        ((ChooseColorLabel) firstColorChooser).setBorderColor(Color.BLACK);
        ((ChooseColorLabel) secondColorChooser).setBorderColor(Color.BLACK);
        ((ChooseColorLabel) topColorChooser).setBorderColor(Color.BLACK);
        ((ChooseColorLabel) modelColorChooser).setBorderColor(Color.BLACK);
        ((ChooseColorLabel) pageBorderColorChooser).setBorderColor(Color.BLACK);
        ((ChooseColorLabel) pageColorChooser).setBorderColor(Color.BLACK);

        pnlIcons.setBorder(BorderFactory.createTitledBorder(Babel.getInstance().getString("GeneralThemePanel.icons")));
        lblSmallIcon.setText(Babel.getInstance().getString("GeneralThemePanel.webPageIcon"));
        // Colored, given a hand cursor and, through setFaviconText, underlined, so the favicon
        // name reads as a clickable link; pressing it opens the file dialog.
        lblFaviconName.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblFaviconName.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A theme without a favicon name shows the localized default title rather than a null
        // name.
        setFaviconText(theme.getFaviconName() == null ? Babel.getInstance().getString("GeneralThemePanel.defaultIconTitle") : theme.getFaviconName());
        lblFaviconName.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                selectFavicon();
            }
        });

        cbBreakdownIcon.setText(Babel.getInstance().getString("GeneralThemePanel.showBreakdownIcon"));
        cbInformationIcon.setText(Babel.getInstance().getString("GeneralThemePanel.showInfoIcon"));
        // The checkboxes are set before the item listener is attached, so this initial state fires
        // no handler and writes nothing back to the theme.
        cbBreakdownIcon.setSelected(theme.isShowBreakdownIcon());
        cbInformationIcon.setSelected(theme.isShowInfoIcon());
        // One listener serves both checkboxes and tells them apart by event source. Ticking a box
        // stores the flag in the theme and enables the matching icon button, so an icon can only
        // be changed while it is shown.
        ItemListener il = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The flag is taken from the event's state change, which also covers a deselect
                // (false).
                boolean value = e.getStateChange() == ItemEvent.SELECTED;
                if (e.getSource() == cbBreakdownIcon) {
                    theme.setShowBreakdownIcon(value);
                    btnBreakdownIcon.setEnabled(value);
                } else if (e.getSource() == cbInformationIcon) {
                    theme.setShowInfoIcon(value);
                    btnInformationIcon.setEnabled(value);
                }

            }
        };
        cbBreakdownIcon.addItemListener(il);
        cbInformationIcon.addItemListener(il);
        lblEditIcon.setText(Babel.getInstance().getString("GeneralThemePanel.editIconLabel"));
        // Runs after the checkboxes hold the theme's flags, because it copies their selection into
        // the enabled state of the icon buttons.
        setupIconChoosers();

        // loadTheme must run before addListeners. Filling the widgets from the theme then fires no
        // listener that would write the same values back or repaint.
        loadTheme();
        addListeners();

    }

    /**
     * Gives each of the three icon buttons its current image from the theme and an action that
     * opens the repository image chooser. A confirmed choice stores the URL in the theme and then
     * refreshes the button icon. The breakdown and information buttons start enabled only when
     * their checkbox is ticked. The edit button is enabled here in every case, overriding the
     * disabled state set in initComponents.
     */
    private void setupIconChoosers() {

        // Breakdown
        btnBreakdownIcon.setIcon(new HiDpiIcon(theme.getBreakdownIcon()));
        btnBreakdownIcon.setEnabled(cbBreakdownIcon.isSelected());
        btnBreakdownIcon.addActionListener((evt) -> {
            // The clicked button anchors the popup. The callback runs only when the chooser
            // confirms with an image, and it updates the theme before the button.
            selectIcon((Component) evt.getSource(), UIImageChooser.ImageTag.BREAKDOWNS,
                    (selectedIcon) -> {
                        theme.setBreakDownIcon(selectedIcon);
                        btnBreakdownIcon.setIcon(new HiDpiIcon(selectedIcon));
                    });
        });

        // Information
        btnInformationIcon.setIcon(new HiDpiIcon(theme.getInfoIcon()));
        btnInformationIcon.setEnabled(cbInformationIcon.isSelected());
        btnInformationIcon.addActionListener((evt) -> {
            selectIcon((Component) evt.getSource(), UIImageChooser.ImageTag.INFORMATION,
                    (selectedIcon) -> {
                        theme.setInfoIcon(selectedIcon);
                        btnInformationIcon.setIcon(new HiDpiIcon(selectedIcon));
                    });
        });

        // Edit
        btnEditIcon.setIcon(new HiDpiIcon(theme.getEditIcon()));
        btnEditIcon.setEnabled(true);
        btnEditIcon.addActionListener((evt) -> {
            selectIcon((Component) evt.getSource(), UIImageChooser.ImageTag.INFORMATION,
                    (selectedIcon) -> {
                        theme.setEditIcon(selectedIcon);
                        btnEditIcon.setIcon(new HiDpiIcon(selectedIcon));
                    });
        });
    }

    /**
     * Opens an image chooser over the store's current repository with the given tag preselected,
     * and hands a confirmed URL to urlConsumer. Cancel and hide do nothing, so the theme and the
     * button keep their previous icon when the user backs out.
     */
    private void selectIcon(Component invoker, UIImageChooser.ImageTag selectedTag,
            Consumer<URL> urlConsumer) {
        // Follows the theme to its HTML profile, context and store. The repository is looked up on
        // each click, so the chooser lists whatever repository is current at that moment.
        MTRepository repo = theme.getHtmlProfile().getContext().getStore().getCurrentRepository();
        UIImageChooser chooser = new UIImageChooser(repo, 16, null, selectedTag) {
            @Override
            protected void onConfirm() {
                // getImageURL yields an Optional; when it is empty, because nothing was picked,
                // the consumer is not called.
                getImageURL().ifPresent((url) -> {
                    urlConsumer.accept(url);

                });
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        // Shown at the invoker's horizontal middle and bottom edge. For a 20-pixel-wide button
        // that is x = 10 and y = the button height.
        chooser.show(invoker, invoker.getWidth() / 2, invoker.getHeight());
    }

    /**
     * Copies the theme's current values into the four page-color choosers, the stroke and fill
     * controls and the shadow checkbox; it writes nothing to the theme.
     */
    private void loadTheme() {
        ((ChooseColorLabel) pageBorderColorChooser).setColor(theme.getPageBorderColor());
        ((ChooseColorLabel) pageColorChooser).setColor(theme.getPageBackground());
        ((ChooseColorLabel) topColorChooser).setColor(theme.getTopPanelBackground());
        ((ChooseColorLabel) modelColorChooser).setColor(theme.getModelBackground());

        // The same SelectionHighlight object is read again by the listeners and the preview, so
        // changes made through it show up in both.
        ThemePart.SelectionHighlight highlight = theme.getSelectionHighlight();
        spnStrokeWidth.setValue(highlight.getStrokeWidth());
        ((ChooseColorLabel) strokeColorChooser).setColor(highlight.getStrokeColor());
        // The slider's range is 0 to 359, set in initComponents.
        sliderAngle.setValue(highlight.getFillAngle());
        ((ChooseColorLabel) firstColorChooser).setColor(highlight.getStartColor());
        ((ChooseColorLabel) secondColorChooser).setColor(highlight.getEndColor());
        cbFillColor.setSelected(highlight.isFill());
        // Called after the fill checkbox is set, so the angle and the two gradient colors are
        // enabled exactly when filling is on.
        updateFillEnabled();

        drawShadows.setSelected(theme.isDrawShadows());
    }

    /**
     * Attaches every listener that turns widget changes into theme changes, then registers the
     * theme callback that pushes page colors back into their choosers. Must run after loadTheme,
     * as noted in the constructor.
     */
    private void addListeners() {
        // Shared by the spinner and the slider. Whichever one fired, the preview is repainted
        // afterwards so it shows the new width or angle.
        ChangeListener cl = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() == spnStrokeWidth) {
                    // A JSpinner built with no model uses a number model holding Integer values,
                    // so this cast unboxes; any other value type in the spinner would make the
                    // cast throw.
                    theme.getSelectionHighlight().setStrokeWidth((int) spnStrokeWidth.getValue());
                } else if (e.getSource() == sliderAngle) {
                    theme.getSelectionHighlight().setFillAngle(sliderAngle.getValue());
                }
                pnlPreview.repaint();
            }
        };

        spnStrokeWidth.addChangeListener(cl);
        sliderAngle.addChangeListener(cl);

        // One listener for all seven color choosers, registered only for the selectedColor
        // property. It routes the new color to the theme setting that matches the source chooser.
        PropertyChangeListener pcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Color newColor = (Color) evt.getNewValue();
                if (evt.getSource() == strokeColorChooser) {
                    theme.getSelectionHighlight().setStrokeColor(newColor);
                } else if (evt.getSource() == firstColorChooser) {
                    theme.getSelectionHighlight().setStartColor(newColor);
                } else if (evt.getSource() == secondColorChooser) {
                    theme.getSelectionHighlight().setEndColor(newColor);
                } else if (evt.getSource() == topColorChooser) {
                    theme.setTopPanelBackground(newColor);
                } else if (evt.getSource() == modelColorChooser) {
                    theme.setModelBackground(newColor);
                } else if (evt.getSource() == pageBorderColorChooser) {
                    theme.setPageBorderColor(newColor);
                } else if (evt.getSource() == pageColorChooser) {
                    theme.setPageBackground(newColor);
                }
                // Repainted after every color change. The preview draws only the highlight, so
                // only the stroke, first and second colors change what it shows.
                pnlPreview.repaint();
            }
        };

        ((ChooseColorLabel) strokeColorChooser).addPropertyChangeListener("selectedColor", pcl);
        ((ChooseColorLabel) firstColorChooser).addPropertyChangeListener("selectedColor", pcl);
        ((ChooseColorLabel) secondColorChooser).addPropertyChangeListener("selectedColor", pcl);
        ((ChooseColorLabel) topColorChooser).addPropertyChangeListener("selectedColor", pcl);
        ((ChooseColorLabel) modelColorChooser).addPropertyChangeListener("selectedColor", pcl);
        ((ChooseColorLabel) pageBorderColorChooser).addPropertyChangeListener("selectedColor", pcl);
        ((ChooseColorLabel) pageColorChooser).addPropertyChangeListener("selectedColor", pcl);

        // Turning fill on or off updates the theme, toggles the gradient controls and redraws the
        // preview, in that order, so the repaint sees the new flag.
        cbFillColor.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean fill = e.getStateChange() == ItemEvent.SELECTED;
                theme.getSelectionHighlight().setFill(fill);
                updateFillEnabled();
                pnlPreview.repaint();
            }
        });

        drawShadows.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Reads the checkbox itself rather than the event. The preview is not repainted
                // because it draws no shadows.
                theme.setDrawShadows(drawShadows.isSelected());
            }
        });

        // The theme keeps this callback and calls it with a setting key. For the four page-color
        // keys, the matching chooser is reloaded from the theme's current value; the switch has no
        // default, so any other key changes nothing.
        theme.setGeneralPageListener((key) -> {
            switch (key) {
                case "general-page-theme.top-background-color":
                    ((ChooseColorLabel) topColorChooser).setColor(theme.getTopPanelBackground());
                    break;
                case "general-page-theme.model-background-color":
                    ((ChooseColorLabel) modelColorChooser).setColor(theme.getModelBackground());
                    break;
                case "general-page-theme.page-background-color":
                    ((ChooseColorLabel) pageColorChooser).setColor(theme.getPageBackground());
                    break;
                case "general-page-theme.page-border-color":
                    ((ChooseColorLabel) pageBorderColorChooser).setColor(theme.getPageBorderColor());
                    break;
            }
        });
    }

    /**
     * Enables the angle slider and both gradient color choosers only while the fill checkbox is
     * ticked; the stroke controls stay enabled either way.
     */
    private void updateFillEnabled() {
        sliderAngle.setEnabled(cbFillColor.isSelected());
        firstColorChooser.setEnabled(cbFillColor.isSelected());
        secondColorChooser.setEnabled(cbFillColor.isSelected());
    }

    /**
     * Builds the preview panel: a white area with a fixed 60 by 60 square centered in it, painted
     * with the theme's current selection highlight on each repaint. The anonymous class captures
     * the two sizes, so the square stays that size however large the panel grows.
     */
    private JPanel createPreview() {
        int objectWidth = 60;
        int objectHeight = 60;

        return new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy of the Graphics so that the paint and stroke changed below do
                // not leak into later painting; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, getWidth(), getHeight());
                // Integer division centers the square. A 200 by 91 panel gives x = 70 and y = 15,
                // and the center is then (100, 45).
                Rectangle object = new Rectangle((getWidth() - objectWidth) / 2, (getHeight() - objectHeight) / 2, objectWidth, objectHeight);

                ThemePart.SelectionHighlight hl = theme.getSelectionHighlight();
                // The gradient endpoints lie on a line through the center at the fill angle, half
                // a side (60 / 2 = 30) away on each side, with y negated because screen y grows
                // downward. Angle 0 with center (100, 45) gives p1 = (70, 45) and p2 = (130, 45),
                // so the gradient runs left to right. Angle 90 gives p1 = (100, 75) and p2 = (100,
                // 15), so it runs bottom to top.
                if (hl.isFill()) {
                    Point middle = new Point(object.x + object.width / 2, object.y + object.height / 2);
                    double x1 = middle.x - object.width / 2 * Math.cos(hl.getFillAngle() * Math.PI / 180.0);
                    double y1 = middle.y + object.height / 2 * Math.sin(hl.getFillAngle() * Math.PI / 180.0);
                    Point p1 = new Point((int) x1, (int) y1);
                    double x2 = middle.x + object.width / 2 * Math.cos(hl.getFillAngle() * Math.PI / 180.0);
                    double y2 = middle.y - object.height / 2 * Math.sin(hl.getFillAngle() * Math.PI / 180.0);
                    Point p2 = new Point((int) x2, (int) y2);
                    // A non-cyclic GradientPaint keeps the start color beyond p1 and the end color
                    // beyond p2, so any square corners outside the two points are still filled.
                    GradientPaint gp = new GradientPaint(p1, hl.getStartColor(), p2, hl.getEndColor());

                    g2.setPaint(gp);
                    g2.fillRect(object.x, object.y, object.width, object.height);
                }
                // A stroke width of zero or below draws no outline. Otherwise the outline is
                // stroked at that width, centered on the square's edge, over any fill.
                if (hl.getStrokeWidth() > 0) {
                    g2.setColor(hl.getStrokeColor());
                    g2.setStroke(new BasicStroke(hl.getStrokeWidth()));
                    g2.drawRect(object.x, object.y, object.width, object.height);
                }
                g2.dispose();
            }
        };
    }

    /**
     * Lets the user pick an .ico file and remembers its folder for the next dialog. It then stores
     * the raw bytes in the HTML profile and the file name in the theme, and finally updates the
     * link text.
     */
    private void selectFavicon() {
        File newFile = UISwingUtils.selectFile(this, JFileChooser.FILES_ONLY, previousImageDir, Babel.getInstance().getString("GeneralThemePanel.selectFavicon"), Babel.getInstance().getString("GeneralThemePanel.save"),
                Babel.getInstance().getString("GeneralThemePanel.iconDescription"), ".ico");
        // A null result means the dialog was dismissed, and nothing changes.
        if (newFile != null) {
            // The folder is remembered before reading, so it is kept even when the read then
            // fails.
            previousImageDir = newFile.getParentFile();
            try {
                // The file is read first, so a failed read leaves the profile's favicon data, the
                // theme's name and the label untouched; the error is only logged at WARNING level.
                byte[] bytes = FileUtil.readBytes(newFile);

                theme.getHtmlProfile().setFaviconData(bytes);
                theme.setFaviconName(newFile.getName());
                setFaviconText(newFile.getName());
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    /**
     * Wraps the name in an HTML underline. Swing labels render text that starts with <html> as
     * HTML, which together with the hand cursor makes the label look like a link.
     */
    private void setFaviconText(String name) {
        lblFaviconName.setText("<html><u>" + name + "</u></html>");
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every widget. The seven color choosers are ChooseColorLabel instances, and the
        // preview comes from createPreview instead of a plain JPanel.
        pnlHighlight = new JPanel();
        jPanel1 = new JPanel();
        lblStrokeColor = new JLabel();
        strokeColorChooser = new ChooseColorLabel();
        lblStrokeWidth = new JLabel();
        spnStrokeWidth = new JSpinner();
        lblFirstColor = new JLabel();
        firstColorChooser = new ChooseColorLabel();
        lblSecondColor = new JLabel();
        secondColorChooser = new ChooseColorLabel();
        lblAngle = new JLabel();
        sliderAngle = new JSlider();
        cbFillColor = new JCheckBox();
        pnlPreview = createPreview();
        pnlBackground = new JPanel();
        topColorChooser = new ChooseColorLabel();
        lblTopPanel = new JLabel();
        lblModel = new JLabel();
        modelColorChooser = new ChooseColorLabel();
        lblPageBackground = new JLabel();
        pageColorChooser = new ChooseColorLabel();
        lblPageBorder = new JLabel();
        pageBorderColorChooser = new ChooseColorLabel();
        drawShadows = new JCheckBox();
        pnlIcons = new JPanel();
        lblFaviconName = new JLabel();
        lblSmallIcon = new JLabel();
        cbBreakdownIcon = new JCheckBox();
        btnBreakdownIcon = new JButton();
        cbInformationIcon = new JCheckBox();
        btnInformationIcon = new JButton();
        btnEditIcon = new JButton();
        lblEditIcon = new JLabel();

        // Most texts set from here on are placeholders that the constructor overwrites with Babel
        // strings.
        pnlHighlight.setBorder(BorderFactory.createTitledBorder("Selection highlight"));

        lblStrokeColor.setText("Stroke color:");

        strokeColorChooser.setText("  ");
        strokeColorChooser.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        lblStrokeWidth.setText("Stroke width:");

        lblFirstColor.setText("First color:");

        firstColorChooser.setText("  ");
        firstColorChooser.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        lblSecondColor.setText("Second color:");

        secondColorChooser.setText("  ");
        secondColorChooser.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        lblAngle.setText("Angle:");

        // Angles run from 0 to 359 in whole degrees. The slider starts disabled, and loadTheme
        // enables it only when fill is on.
        sliderAngle.setMaximum(359);
        sliderAngle.setValue(0);
        sliderAngle.setEnabled(false);
        sliderAngle.setOpaque(false);

        cbFillColor.setText("Fill color:");

        // Stroke color, stroke width and the fill checkbox are stacked on the left. Below them one
        // row holds the two gradient colors and the angle slider, and only the slider grows with
        // the panel width.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(lblFirstColor)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(firstColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lblSecondColor)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(secondColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lblAngle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sliderAngle, GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(lblStrokeColor)
                        .addGap(14, 14, 14)
                        .addComponent(strokeColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(lblStrokeWidth)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(spnStrokeWidth, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE))
                    .addComponent(cbFillColor))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStrokeColor)
                    .addComponent(strokeColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStrokeWidth)
                    .addComponent(spnStrokeWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 12, Short.MAX_VALUE)
                .addComponent(cbFillColor)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(lblFirstColor)
                    .addComponent(firstColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblSecondColor)
                    .addComponent(secondColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblAngle)
                    .addComponent(sliderAngle, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        pnlPreview.setBackground(Color.white);
        pnlPreview.setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)));
        pnlPreview.setEnabled(false);

        // An empty GroupLayout that gives the preview no minimum size and a preferred height of 91
        // pixels while letting it stretch; the square is painted, not laid out.
        GroupLayout pnlPreviewLayout = new GroupLayout(pnlPreview);
        pnlPreview.setLayout(pnlPreviewLayout);
        pnlPreviewLayout.setHorizontalGroup(
            pnlPreviewLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        pnlPreviewLayout.setVerticalGroup(
            pnlPreviewLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 91, Short.MAX_VALUE)
        );

        // Stacks the controls above the preview, both at full width; the preview takes any extra
        // height.
        GroupLayout pnlHighlightLayout = new GroupLayout(pnlHighlight);
        pnlHighlight.setLayout(pnlHighlightLayout);
        pnlHighlightLayout.setHorizontalGroup(pnlHighlightLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlHighlightLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlHighlightLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlPreview, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        pnlHighlightLayout.setVerticalGroup(pnlHighlightLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlHighlightLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(pnlPreview, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        pnlBackground.setBorder(BorderFactory.createTitledBorder("Page"));

        topColorChooser.setText("  ");
        topColorChooser.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        lblTopPanel.setText("Top panel background:");

        lblModel.setText("Model background:");

        modelColorChooser.setText("  ");
        modelColorChooser.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        lblPageBackground.setText("Page background:");

        pageColorChooser.setText("  ");
        pageColorChooser.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        lblPageBorder.setText("Page border color:");

        pageBorderColorChooser.setText("  ");
        pageBorderColorChooser.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        drawShadows.setText("Draw shadows");
        drawShadows.setBorder(null);

        // Page background and border colors sit side by side, then come the top panel and the
        // model background rows, with the shadows checkbox last.
        GroupLayout pnlBackgroundLayout = new GroupLayout(pnlBackground);
        pnlBackground.setLayout(pnlBackgroundLayout);
        pnlBackgroundLayout.setHorizontalGroup(pnlBackgroundLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlBackgroundLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlBackgroundLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(drawShadows)
                    .addGroup(pnlBackgroundLayout.createSequentialGroup()
                        .addComponent(lblPageBackground)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pageColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(lblPageBorder)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pageBorderColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnlBackgroundLayout.createSequentialGroup()
                        .addComponent(lblTopPanel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(topColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnlBackgroundLayout.createSequentialGroup()
                        .addComponent(lblModel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(modelColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Gives the three left-hand labels one width so their choosers line up in a column.
        pnlBackgroundLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {lblModel, lblPageBackground, lblTopPanel});

        pnlBackgroundLayout.setVerticalGroup(pnlBackgroundLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlBackgroundLayout.createSequentialGroup()
                .addGroup(pnlBackgroundLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblPageBackground)
                    .addComponent(pageColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblPageBorder)
                    .addComponent(pageBorderColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlBackgroundLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblTopPanel)
                    .addComponent(topColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlBackgroundLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblModel)
                    .addComponent(modelColorChooser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(drawShadows)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        pnlIcons.setBorder(BorderFactory.createTitledBorder("Icons"));

        lblFaviconName.setText("Default icon");

        lblSmallIcon.setText("Web page icon:");

        cbBreakdownIcon.setText("Breakdown icon");
        cbBreakdownIcon.setBorder(null);

        // The icon buttons show only their image, without a painted border, and start disabled;
        // setupIconChoosers later enables them from the checkboxes, or in every case for the edit
        // button.
        btnBreakdownIcon.setBorderPainted(false);
        btnBreakdownIcon.setEnabled(false);

        cbInformationIcon.setText("Information icon");
        cbInformationIcon.setBorder(null);

        btnInformationIcon.setBorderPainted(false);
        btnInformationIcon.setEnabled(false);

        btnEditIcon.setBorderPainted(false);
        btnEditIcon.setEnabled(false);

        lblEditIcon.setText("Edit icon");

        // Favicon row first, then breakdown, information and edit rows, each with its 20-pixel
        // icon button on the right.
        GroupLayout pnlIconsLayout = new GroupLayout(pnlIcons);
        pnlIcons.setLayout(pnlIconsLayout);
        pnlIconsLayout.setHorizontalGroup(pnlIconsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlIconsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlIconsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlIconsLayout.createSequentialGroup()
                        .addComponent(lblSmallIcon)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblFaviconName, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnlIconsLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addGroup(GroupLayout.Alignment.LEADING, pnlIconsLayout.createSequentialGroup()
                            .addComponent(cbInformationIcon)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnInformationIcon, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                        .addGroup(GroupLayout.Alignment.LEADING, pnlIconsLayout.createSequentialGroup()
                            .addComponent(cbBreakdownIcon)
                            .addGap(47, 47, 47)
                            .addComponent(btnBreakdownIcon, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                        .addGroup(pnlIconsLayout.createSequentialGroup()
                            .addGap(17, 17, 17)
                            .addComponent(lblEditIcon)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnEditIcon, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnlIconsLayout.setVerticalGroup(pnlIconsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlIconsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlIconsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFaviconName)
                    .addComponent(lblSmallIcon))
                .addGap(8, 8, 8)
                .addGroup(pnlIconsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbBreakdownIcon)
                    .addComponent(btnBreakdownIcon, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlIconsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(btnInformationIcon, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbInformationIcon))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlIconsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(btnEditIcon, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblEditIcon))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Makes the edit label as tall as its button so that row lines up like the checkbox rows
        // above it.
        pnlIconsLayout.linkSize(SwingConstants.VERTICAL, new Component[] {btnEditIcon, lblEditIcon});

        // The three titled panels are stacked page, highlight, icons from top to bottom and share
        // the full width; only the icons panel stretches vertically.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlIcons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlHighlight, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlBackground, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlBackground, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(pnlHighlight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(pnlIcons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

}
