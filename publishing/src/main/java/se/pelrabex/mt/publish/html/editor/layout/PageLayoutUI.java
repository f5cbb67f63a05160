/*
 * Builds a scrolling form of labelled rows, each bound to one getter and setter of the page layout
 * it is given. Each change is written straight into that layout. All rows go into one grid panel,
 * and a row counter places them in the order the constructor adds them. Each of the three panel
 * rows disables its options while that panel is switched off. The banner part reads an image file
 * and keeps the image in the HTML profile that owns the layout and the file name in the layout,
 * with a label kept in step with that name.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.layout.PageLayout;

/**
 * Layout tab for the page: which panels the site has and whether they start open, their sizes,
 * the popup, the bread crumb, the search field, where documents open and the banner image. Edits
 * go to the page layout at once.
 */
public class PageLayoutUI extends JScrollPane {

    /**
     * Every control reads its first value from this layout and writes each change back to it.
     */
    private final PageLayout pageLayout;
    /**
     * Column 0 holds labels or the main checkboxes; column 1 holds the controls beside them.
     */
    private final JPanel panel = new JPanel(new GridBagLayout());
    private final JLabel lblBanner = new JLabel();
    /**
     * The grid row the next addRow call fills; each call uses it and then steps it by one.
     */
    private int row = 0;

    public PageLayoutUI(PageLayout pageLayout) {
        this.pageLayout = pageLayout;
        setBorder(BorderFactory.createEmptyBorder());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        addPanelRow("PageLayoutUI.leftPanel",
                pageLayout.isShowLeftPanel(), pageLayout::setShowLeftPanel,
                pageLayout.isShowLeftPanelDefault(), pageLayout::setShowLeftPanelDefault,
                pageLayout.isLeftDocumentView(), pageLayout::setLeftDocumentView,
                pageLayout.getLeftPanelWidth(), pageLayout::setLeftPanelWidth);
        addPanelRow("PageLayoutUI.rightPanel",
                pageLayout.isShowRightPanel(), pageLayout::setShowRightPanel,
                pageLayout.isShowRightPanelDefault(), pageLayout::setShowRightPanelDefault,
                pageLayout.isRightDocumentView(), pageLayout::setRightDocumentView,
                pageLayout.getRightPanelWidth(), pageLayout::setRightPanelWidth);
        addPanelRow("PageLayoutUI.bottomPanel",
                pageLayout.isShowBottomPanel(), pageLayout::setShowBottomPanel,
                pageLayout.isShowBottomPanelDefault(), pageLayout::setShowBottomPanelDefault,
                pageLayout.isBottomDocumentView(), pageLayout::setBottomDocumentView,
                pageLayout.getBottomPanelHeight(), pageLayout::setBottomPanelHeight);

        addSizeRow("PageLayoutUI.topPanelHeight", pageLayout.getTopPanelHeight(), pageLayout::setTopPanelHeight);

        // The popup width and height rows stay enabled whatever this box holds, unlike the options
        // of the panel rows.
        JCheckBox cbPopup = checkBox("PageLayoutUI.showPopup", pageLayout.isShowPopup(), pageLayout::setShowPopup);
        addRow(cbPopup, null);
        addSizeRow("PageLayoutUI.popupWidth", pageLayout.getPopupWidth(), pageLayout::setPopupWidth);
        addSizeRow("PageLayoutUI.popupHeight", pageLayout.getPopupHeight(), pageLayout::setPopupHeight);
        addRow(checkBox("PageLayoutUI.showBreadCrumb", pageLayout.isShowBreadCrumb(), pageLayout::setShowBreadCrumb), null);
        addRow(checkBox("PageLayoutUI.showSearchField", pageLayout.isShowSearchField(), pageLayout::setShowSearchField), null);

        JButton btnBanner = new JButton(Babel.getInstance().getString("PageLayoutUI.selectBannerImage"));
        btnBanner.addActionListener(e -> selectBanner());
        JButton btnNoBanner = new JButton(Babel.getInstance().getString("PageLayoutUI.removeBannerImage"));
        // Clearing passes null for both the image and the name, so the label falls back to the
        // no-banner text.
        btnNoBanner.addActionListener(e -> setBanner(null, null));
        JPanel bannerButtons = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        bannerButtons.add(btnBanner);
        bannerButtons.add(btnNoBanner);
        bannerButtons.add(lblBanner);
        addRow(new JLabel(Babel.getInstance().getString("PageLayoutUI.bannerImage")), bannerButtons);
        // Shows the name the layout already holds when the tab is built.
        updateBannerLabel();

        // The grid sits at NORTH of a BorderLayout so that it keeps its preferred height at the
        // top of a taller viewport instead of being centred.
        JPanel outer = new JPanel(new BorderLayout());
        outer.add(panel, BorderLayout.NORTH);
        setViewportView(outer);
    }

    /**
     * The listener is added after the box is made with its first value, so building the box writes
     * nothing; after that each selection change passes the new state to the setter.
     */
    private JCheckBox checkBox(String key, boolean value, Consumer<Boolean> setter) {
        JCheckBox box = new JCheckBox(Babel.getInstance().getString(key), value);
        box.addItemListener(e -> setter.accept(box.isSelected()));
        return box;
    }

    /**
     * Values step by 5 between 0 and 5000; SpinnerNumberModel throws IllegalArgumentException when
     * the starting value lies outside that range, so the stored sizes must be within it when the
     * tab is built.
     */
    private JSpinner spinner(int value, IntConsumer setter) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, 0, 5000, 5));
        spinner.addChangeListener(e -> setter.accept((Integer) spinner.getValue()));
        return spinner;
    }

    /**
     * Only the right component gets weightx 1, so column 1 takes all extra width. A null right
     * leaves the row with one cell, as for the plain checkboxes.
     */
    private void addRow(java.awt.Component left, java.awt.Component right) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 10);
        panel.add(left, c);
        if (right != null) {
            c.gridx = 1;
            c.weightx = 1;
            panel.add(right, c);
        }
        row++;
    }

    private void addSizeRow(String key, int value, IntConsumer setter) {
        addRow(new JLabel(Babel.getInstance().getString(key)), spinner(value, setter));
    }

    /**
     * One panel: shown on the site, open when a page loads, used for documents, and its size.
     */
    private void addPanelRow(String key, boolean show, Consumer<Boolean> setShow,
            boolean showDefault, Consumer<Boolean> setShowDefault,
            boolean documentView, Consumer<Boolean> setDocumentView,
            int size, IntConsumer setSize) {
        JCheckBox cbShow = checkBox(key, show, setShow);
        JCheckBox cbDefault = checkBox("PageLayoutUI.openByDefault", showDefault, setShowDefault);
        JCheckBox cbDocument = checkBox("PageLayoutUI.documentView", documentView, setDocumentView);
        JSpinner spSize = spinner(size, setSize);
        // A second listener on the show box, beside the one from checkBox, so that one change both
        // stores the flag and enables or disables this panel's options.
        cbShow.addItemListener(e -> {
            cbDefault.setEnabled(cbShow.isSelected());
            cbDocument.setEnabled(cbShow.isSelected());
            spSize.setEnabled(cbShow.isSelected());
        });
        // Item listeners react only to changes, so the first enabled state is set here from the
        // stored flag. Disabled options keep their values in the layout.
        cbDefault.setEnabled(show);
        cbDocument.setEnabled(show);
        spSize.setEnabled(show);
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        options.add(cbDefault);
        options.add(cbDocument);
        options.add(new JLabel(Babel.getInstance().getString("PageLayoutUI.size")));
        options.add(spSize);
        addRow(cbShow, options);
    }

    private void selectBanner() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(
                Babel.getInstance().getString("PageLayoutUI.imgDescription"), "png", "gif", "jpg", "jpeg"));
        // Cancelling leaves the banner as it was.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try {
                BufferedImage image = ImageIO.read(file);
                // ImageIO.read gives null when no installed reader can decode the file. That case
                // is turned into an IOException so it takes the same log-and-message path as a
                // read error, and the banner stays unchanged.
                if (image == null) {
                    throw new IOException("Not an image: " + file);
                }
                // Only the file name is kept in the layout, not its path; the decoded image goes
                // to the profile.
                setBanner(image, file.getName());
            } catch (IOException ex) {
                Logger.getLogger(PageLayoutUI.class.getName()).log(Level.WARNING, null, ex);
                JOptionPane.showMessageDialog(this, Babel.getInstance().getString("PageLayoutUI.failedToReadImage"),
                        Babel.getInstance().getString("PageLayoutUI.bannerImage"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void setBanner(BufferedImage image, String name) {
        // The image and its name are kept in two places, the HTML profile reached through the
        // layout's layouts part and the page layout, so both are set here together before the
        // label is refreshed.
        HTMLProfile profile = pageLayout.getLayoutsPart().getHtmlProfile();
        profile.setBannerImage(image);
        pageLayout.setBannerImageName(name);
        updateBannerLabel();
    }

    private void updateBannerLabel() {
        String name = pageLayout.getBannerImageName();
        // A null or empty name counts as no banner.
        lblBanner.setText(name != null && !name.isEmpty()
                ? name : Babel.getInstance().getString("PageLayoutUI.noBannerImage"));
    }
}
