/*
 * Edits the header settings. A scroll pane shows the header layout panel for the default "ANY"
 * type, and a row above it picks the logo image. Clicking the logo label opens a file chooser. A
 * SwingWorker then reads and size-checks the file off the event thread while a glass pane blocks
 * mouse input, and on success stores the image in the LogoPart. In this form the logo label's
 * overridden setText is the only caller of fireChange, and isChanged compares the label text with
 * the text captured when construction finished.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.LogoPart;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayout;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayouts;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;
import se.pelrabex.mt.ui.UISwingUtils;

public class InfoLayoutsHeaderUI extends javax.swing.JPanel {

    /**
     * Holds the logo image and file name; read to set up the label and written by selectedImage
     * and resetImageToDefault.
     */
    private final LogoPart logoPart;
    private final InfoLayouts layouts;
    private final Map<String, Type> typeMap = new LinkedHashMap<>();
    /**
     * Header layout panels keyed by layout type ID, one per InfoLayout; only the "ANY" entry is
     * put on screen.
     */
    private final Map<String, InfoLayoutUI> layoutPanels = new HashMap<>();
    private final PageLayout pageLayout;
    private final IconHelper iconHelper;
    private final ChangeListener changeListener;
    /**
     * Label text at the end of construction, the baseline for isChanged.
     */
    private final String initialLogo;
    /**
     * Creates new form InfoLayoutsHeaderUI
     */
    public InfoLayoutsHeaderUI(InfoLayouts layouts, PageLayout pageLayout,
            LogoPart logoPart,
            IconHelper iconHelper, ChangeListener changeListener) {
        Objects.requireNonNull(layouts, "layouts can not be null");
        this.pageLayout = pageLayout;
        this.layouts = layouts;
        this.logoPart = logoPart;
        this.iconHelper = iconHelper;
        // The change listener must be assigned before initComponents, because the logo label's
        // overridden setText calls fireChange while the form is built. The listener therefore also
        // receives events during construction.
        this.changeListener = changeListener;
        initComponents();
        createPanels();
        // Shows the panel for the "ANY" type, the general header layout.
        spLayout.setViewportView(layoutPanels.get("ANY"));
        
        logoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        logoLabel.setText(logoPart.isDefaultLogo() ? Babel.getInstance().getString("PageLayoutUI.defaultImageTitle"):logoPart.getLogoFileName());
        useDefaultLogoButton.setEnabled(!logoPart.isDefaultLogo());
        
        useDefaultLogoButton.setText(Babel.getInstance().getString("PageLayoutUI.useDefaultImage"));
        logoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                selectImage();
            }

        });
        
        // Sets the label text and button state again through the show methods; each setText here
        // notifies the listener once more before initialLogo is captured.
        if(logoPart.isDefaultLogo()) {
            showDefaultImage();
        } else {
            showSelectedImage();
        }
        // Captured last, after every setText of the constructor, so the baseline matches what the
        // user first sees.
        initialLogo = logoLabel.getText();
    }
    
    private void createPanels() {
        for(InfoLayout layout:layouts.getLayouts()) {
            InfoLayoutUI layoutUI = new InfoLayoutUI(layout, pageLayout, PanelType.HEADER,
                    iconHelper);
            layoutPanels.put(layout.getType(), layoutUI);
        }
    }
    /**
     * Start directory handed to the file chooser.
     */
    private File previousImageDir;
    /**
     * Lets the user pick a .png, .gif or .jpg file. A cancelled dialog yields null and changes
     * nothing; otherwise loading continues in a ScaleWorker.
     */
    private void selectImage() {

        File newFile = UISwingUtils.selectFile(this, JFileChooser.FILES_ONLY ,previousImageDir,
                Babel.getInstance().getString("PageLayoutUI.selectBannerImage"),
                Babel.getInstance().getString("PageLayoutUI.save"),
                Babel.getInstance().getString("PageLayoutUI.imgDescription"),
                new String[]{".png",".gif",".jpg"});
        if(newFile != null) {
            new ScaleWorker(newFile).execute();
        }
    }
    private void fireChange() {
        changeListener.stateChanged(new ChangeEvent(this));
    }

    /**
     * Judged by label text alone. Starting from the default logo, choosing a file makes the text
     * differ and returns true. Pressing the default button afterwards restores the default title,
     * so the result is false again.
     */
    public boolean isChanged() {
        return !initialLogo.equals(logoLabel.getText());
    }
    
    /**
     * Called on the event thread from ScaleWorker.done with the loaded image; stores it in the
     * LogoPart, then the label update fires the change event.
     */
    private void selectedImage(String imageName, BufferedImage img) {
        logoPart.setLogo(img, imageName);
        showSelectedImage();
    }
    
    private void showSelectedImage() {
        logoLabel.setText(logoPart.getLogoFileName());
        useDefaultLogoButton.setEnabled(true);
    }
    /**
     * Clears the stored logo by passing a null image and name; the label then shows the default
     * image title.
     */
    private void resetImageToDefault() {
        logoPart.setLogo(null, null);
        showDefaultImage();
    }
    
    private void showDefaultImage() {
        useDefaultLogoButton.setEnabled(false);
        logoLabel.setText(Babel.getInstance().getString("PageLayoutUI.defaultImageTitle"));
    }
    
    /**
     * Loads the chosen file off the event thread. doInBackground reads and checks it; done runs on
     * the event thread and either stores the image or shows one of three error dialogs.
     */
    private class ScaleWorker extends SwingWorker<BufferedImage, Boolean> {

        private final File imageFile;
        private final GlassPane glass = new GlassPane();
        
        public ScaleWorker(File imageFile) {
            this.imageFile = imageFile;
            // Created on the event thread while this panel is inside a window, so getRootPane must
            // not be null here. The glass pane stays up until done hides it.
            getRootPane().setGlassPane(glass);
            glass.setVisible(true);
        }

        @Override
        protected BufferedImage doInBackground() throws Exception {

            // First limit is on the raw file: anything over 10*1024*1024 = 10,485,760 bytes is
            // rejected before any decoding.
            if(imageFile.length() > 10*1024*1024) {
                throw new ImageToLargeException("Image to large. > 10 MB");
            }
            try {
                // ImageIO.read returns null when no installed reader recognizes the file. The
                // following write then throws, and the user gets the generic failure dialog.
                BufferedImage img = ImageIO.read(imageFile);
                // Measure the size of the image when encoded as PNG
                File tmp = File.createTempFile("image-rescale", ".img");
                long length;
                try {
                    // The PNG encoding size, not the original file size, is the second limit. The
                    // temp file is deleted in finally whether or not encoding succeeds.
                    ImageIO.write(img, "png", tmp);
                    length = tmp.length();
                } finally {
                    tmp.delete();
                }
                // The limit is 4*1024*1024 = 4,194,304 bytes, inclusive. A 3 MB JPEG whose PNG
                // form takes 5 MB is rejected, although it passed the 10 MB raw check.
                if(length >= 4*1024*1024){
                    throw new ImageToLargeException("Image to large. > 4 194 304 bytes.");
                }
                
                return img;
            } catch(OutOfMemoryError err) {
                throw new ImageToLargeException("Image to large. Out of memory.");
            }
        }


        @Override
        protected void done() {
            // Hidden first so the window accepts input again on every outcome.
            glass.setVisible(false);
            try {
                // get rethrows any exception from doInBackground wrapped in an ExecutionException,
                // whose cause picks the dialog below.
                selectedImage(imageFile.getName(),get());
                
            } catch (InterruptedException ex) {
                Logger.getLogger(PageLayoutUI.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(ScaleWorker.class.getName()).log(Level.SEVERE,"failed to load image",ex.getCause());
                if(ex.getCause() instanceof ImageToLargeException) {
                    JOptionPane.showMessageDialog(InfoLayoutsHeaderUI.this, 
                            Babel.getInstance().getString("PageLayoutUI.imgToLargeMsg"),
                            Babel.getInstance().getString("PageLayoutUI.imgToLargeTitle"),
                            JOptionPane.ERROR_MESSAGE);
                } else if(ex.getCause() instanceof IIOException) {
                    // ImageIO throws IIOException when reading or writing fails; this is reported
                    // as an unknown format.
                    JOptionPane.showMessageDialog(InfoLayoutsHeaderUI.this, 
                            Babel.getInstance().getString("PageLayoutUI.imgUnknownFormatMsg"),
                            Babel.getInstance().getString("PageLayoutUI.imgUnknownFormatTitle"),
                            JOptionPane.ERROR_MESSAGE);
                    
                } else {
                    JOptionPane.showMessageDialog(InfoLayoutsHeaderUI.this, 
                    Babel.getInstance().getString("PageLayoutUI.imgFailedMsg"),
                    Babel.getInstance().getString("PageLayoutUI.imgFailedTitle"),
                    JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * Marks both size limits and the out-of-memory case, so done can show one message for all
     * three.
     */
    private static class ImageToLargeException extends Exception {

        public ImageToLargeException(String msg) {
            super(msg);
        }
        
    }
    
    /**
     * Installed as the root pane's glass pane during loading. It is transparent, shows a wait
     * cursor, and registers itself as its own mouse listener, so mouse events go to it instead of
     * the components underneath; the empty handlers swallow them.
     */
    private static class GlassPane extends JPanel implements MouseMotionListener,MouseListener {

        public GlassPane() {
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));  
            addMouseListener(this);
            addMouseMotionListener(this);
        }
        @Override
        public void mouseDragged(MouseEvent e) {

        }

        @Override
        public void mouseMoved(MouseEvent e) {

        }
        @Override
        public void mouseClicked(MouseEvent e) {
            
        }

        @Override
        public void mousePressed(MouseEvent e) {

        }

        @Override
        public void mouseReleased(MouseEvent e) {

        }

        @Override
        public void mouseEntered(MouseEvent e) {}

        @Override
        public void mouseExited(MouseEvent e) {}
        
    }
    
    

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        spLayout = new javax.swing.JScrollPane();
        logoCaptionLabel = new javax.swing.JLabel();
        // Every text change goes through this override and calls fireChange, including the
        // placeholder text set below.
        logoLabel = new javax.swing.JLabel(){
            @Override
            public void setText(String text) {
                super.setText(text);
                fireChange();
            }
        };
        useDefaultLogoButton = new javax.swing.JButton();

        spLayout.setBorder(null);

        logoCaptionLabel.setText("Logo:");

        logoLabel.setForeground(new java.awt.Color(216, 128, 11));
        logoLabel.setText("jLabel8");

        // Placeholder text and enabled state; the constructor replaces both.
        useDefaultLogoButton.setText("Use default image");
        useDefaultLogoButton.setEnabled(false);
        useDefaultLogoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                useDefaultLogoButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(spLayout, javax.swing.GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(logoCaptionLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(logoLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(useDefaultLogoButton)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(logoCaptionLabel)
                    .addComponent(useDefaultLogoButton)
                    .addComponent(logoLabel))
                .addGap(18, 18, 18)
                .addComponent(spLayout, javax.swing.GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Wired to the default image button, which is enabled only while a chosen file is shown.
     */
    private void useDefaultLogoButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_useDefaultLogoButtonActionPerformed
        resetImageToDefault();
    }//GEN-LAST:event_useDefaultLogoButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JLabel logoCaptionLabel;
    private javax.swing.JLabel logoLabel;
    private javax.swing.JScrollPane spLayout;
    private javax.swing.JButton useDefaultLogoButton;
    // End of variables declaration//GEN-END:variables
}
