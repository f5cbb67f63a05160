/*
 * Swing panel for editing one file-copy upload profile: its title, description, target directory,
 * web URL, zip options and, for the shared service only, a subscriber-notification flag. The
 * constructor hands off to init, which builds the widgets, fills them from the profile and only
 * then attaches listeners, so loading the values does not count as an edit. Every edit runs
 * setChanged, which recomputes the dirty flag by comparing each widget with the profile.
 * PathListener rewrites the web URL when the path changes and the URL still follows the old path.
 * The host calls close to ask whether to save, and save to validate the input and write it back
 * into the same profile object.
 */
package se.pelrabex.mt.upload.filecopy.editor;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.editor.UploadProfileEditor;
import se.pelrabex.mt.ui.icons.UIHelpIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.upload.filecopy.Babel;
import se.pelrabex.mt.upload.filecopy.shared.SharedFileCopyProfile;
import se.pelrabex.mt.upload.filecopy.shared.SharedFileCopyUploadService;
import se.pelrabex.mt.upload.filecopy.utils.AbstractFileCopyProfile;

public class FileCopyProfilePanelEditor extends JPanel implements UploadProfileEditor {
    private UploadService service;
    private MTStore store;
    /**
     * Edited in place: save writes the widget values straight into this object, and setChanged
     * compares against it.
     */
    private AbstractFileCopyProfile mtProfile;
    private Babel babel = Babel.getInstance();

    
    /**
     * Starts as isNew so a new profile counts as dirty before any edit; after the first edit event
     * it holds only the result of setChanged's comparison.
     */
    private boolean isChanged=false;
    /**
     * Shared by the title, description, web URL and zip-name documents; the path document gets
     * PathListener instead, which also calls setChanged.
     */
    private DocumentListener documentListener = new DocumentListener() {

        @Override
        public void changedUpdate(DocumentEvent e) {
            setChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            setChanged();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            setChanged();
        }
    };
    /**
     * Kept in a field after init creates it; its oldPath is taken from the path text at that
     * moment.
     */
    private PathListener pathListener;
    private JButton btnBrowse;
    private JCheckBox checkBoxOnlyZipped;
    private JCheckBox checkBoxZipped;
    private JCheckBox checkBoxNotifySubscribers;
    private JLabel lblHelpNotify;
    private JFileChooser fileChooser;
    private JLabel lblTitle;
    private JLabel lblDescription;
    private JLabel lblPath;
    private JLabel lblWebURL;
    private JTextField txtDescription;
    private JTextField txtPath;
    private JTextField txtTitle;
    private JTextField txtWebURL;
    private JTextField txtZipFileName;

    public FileCopyProfilePanelEditor(UploadService service, MTStore store, AbstractFileCopyProfile mtProfile, boolean isNew) {
        init(service, store, mtProfile, isNew);
    }

    /**
     * Dirty when any widget differs from the profile; a null stored URL or zip name matches an
     * empty field. The notify box is compared only when both the service and the profile are the
     * shared types, because the box is hidden otherwise.
     */
    public void setChanged() {
        boolean equalUrls = (mtProfile.getStoredURL()==null) ?
                txtWebURL.getText().isEmpty() :
                mtProfile.getStoredURL().toExternalForm().equals(txtWebURL.getText());
        boolean equalZipFileName = (mtProfile.getZipFileName() == null) ?
                txtZipFileName.getText().isEmpty() :
                mtProfile.getZipFileName().equals(txtZipFileName.getText());

        isChanged =  !mtProfile.getTitle().equals(txtTitle.getText()) ||
                !mtProfile.getDescription().equals(txtDescription.getText()) ||
                !mtProfile.getPath().getAbsolutePath().equals(txtPath.getText()) ||
                mtProfile.isZipped() != checkBoxZipped.isSelected() ||
                mtProfile.isZipOnly() != checkBoxOnlyZipped.isSelected() ||
                !equalZipFileName ||
                !equalUrls ||
                (service instanceof SharedFileCopyUploadService && mtProfile instanceof SharedFileCopyProfile &&
                        mtProfile.isNotifySubscribers() != checkBoxNotifySubscribers.isSelected());
    }

    private void init(UploadService service, MTStore store, AbstractFileCopyProfile mtProfile, boolean isNew) {
        this.service=service;
        this.store=store;
        this.mtProfile= mtProfile;
        // Seeds the dirty flag before any listener exists; setChanged overwrites it on the first
        // edit.
        this.isChanged=isNew;
        
        initComponents();
        
        // Registered before the profile's zip flag is loaded below, so loading true fires SELECTED
        // and enables the dependent controls. Loading false fires nothing, but both controls
        // already start disabled in initComponents.
        checkBoxZipped.addItemListener((ItemEvent evt) -> {
            checkBoxOnlyZipped.setEnabled(evt.getStateChange() == ItemEvent.SELECTED);
            txtZipFileName.setEnabled(evt.getStateChange() == ItemEvent.SELECTED);
        });

        // The notify box is loaded from the profile only for the shared service; for any other
        // service it and its help icon are hidden.
        if (service instanceof SharedFileCopyUploadService) {
            this.checkBoxNotifySubscribers.setSelected(mtProfile.isNotifySubscribers());
        } else {
            this.checkBoxNotifySubscribers.setVisible(false);
            this.lblHelpNotify.setVisible(false);
        }

        txtTitle.setText(mtProfile.getTitle());
        txtDescription.setText(mtProfile.getDescription());
       
        
        txtPath.setText(mtProfile.getPath().getAbsolutePath());
        if (mtProfile.getStoredURL()!=null)  {
            txtWebURL.setText(mtProfile.getStoredURL().toExternalForm());
        } else {
            // Clears the "jTextField1" placeholder that initComponents put in the field.
            txtWebURL.setText("");
        }
        checkBoxZipped.setSelected(mtProfile.isZipped());
        checkBoxOnlyZipped.setSelected(mtProfile.isZipOnly());

        // With no stored name the field stays empty, so its painted hint shows.
        if (mtProfile.getZipFileName() != null) {
            txtZipFileName.setText(mtProfile.getZipFileName());
        }

        // Listeners go on only after all the fields are filled; otherwise the setText calls above
        // would run setChanged and replace the isNew value.
        txtTitle.getDocument().addDocumentListener(documentListener);
        txtDescription.getDocument().addDocumentListener(documentListener);
        txtWebURL.getDocument().addDocumentListener(documentListener);
        txtZipFileName.getDocument().addDocumentListener(documentListener);
        // The notify box has no document, so its clicks reach setChanged through an action
        // listener.
        checkBoxNotifySubscribers.addActionListener((ActionEvent evt) -> setChanged());
        // Must follow the path setText above, because the constructor takes the current path text
        // as oldPath.
        txtPath.getDocument().addDocumentListener(pathListener = new PathListener());
    }

    /**
     * Text field that paints a localized hint centred in the box whenever it is empty and not
     * focused.
     */
    private JTextField createZipFileNameField() {
        final JTextField textField = new JTextField() {

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                // Typed text or focus hides the hint; only the normal field painting remains.
                if (getText().length() > 0 || hasFocus()) {
                    return;
                }
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
                String text = babel.getString("FileCopyProfileEditor.zipFileNameDefault");
                FontMetrics fm = g2.getFontMetrics();
                int width = fm.stringWidth(text);
                // Centres the hint. With a field 200 wide and 24 high, a text width of 80, a font
                // height of 16 and an ascent of 12, x = (200 - 80) / 2 = 60 and the baseline y =
                // (24 - 16) / 2 + 12 = 16.
                g.drawString(text, (getWidth() - width) / 2, ((getHeight() - fm.getHeight()) / 2) + fm.getAscent());
            }
        };
        // paintComponent depends on hasFocus(), so each focus change repaints to show or hide the
        // hint.
        textField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                textField.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                textField.repaint();
            }
        });
        return textField;
    }
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fileChooser = new JFileChooser();
        txtDescription = new JTextField();
        lblPath = new JLabel();
        txtTitle = new JTextField();
        lblTitle = new JLabel();
        lblDescription = new JLabel();
        btnBrowse = new JButton();
        txtPath = new JTextField();
        lblWebURL = new JLabel();
        txtWebURL = new JTextField();
        checkBoxZipped = new JCheckBox();
        checkBoxNotifySubscribers = new JCheckBox();
        checkBoxOnlyZipped = new JCheckBox();
        txtZipFileName = createZipFileNameField();
        lblHelpNotify =  new UIHelpIcon(Babel.getInstance().getString("SharedFileCopyUploadService.notifySubscribersHelp"), "icon:t16/question.png");
        lblHelpNotify.setText(" ");;

        checkBoxNotifySubscribers.setText(Babel.getInstance().getString("SharedFileCopyUploadService.notifySubscribers"));
        checkBoxNotifySubscribers.setBorder(null);

        // Only directories are selectable and listed; the all-files filter is turned off so the
        // directory filter is the only choice.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(new DirectoryFileFilter());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // These placeholder texts are always replaced in init before the panel is shown.
        txtDescription.setText("jTextField2");

        lblPath.setHorizontalAlignment(SwingConstants.RIGHT);
        lblPath.setText(babel.getString("FileCopyProfileEditor.path"));

        txtTitle.setText("jTextField1");

        lblTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        lblTitle.setText(babel.getString("FileCopyProfileEditor.title"));

        lblDescription.setHorizontalAlignment(SwingConstants.RIGHT);
        lblDescription.setText(babel.getString("FileCopyProfileEditor.description"));

        btnBrowse.setText(babel.getString("FileCopyProfileEditor.browse"));
        btnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnBrowseActionPerformed(evt);
            }
        });

        txtPath.setText("jTextField3");

        lblWebURL.setHorizontalAlignment(SwingConstants.RIGHT);
        lblWebURL.setText(babel.getString("FileCopyProfileEditor.webURL"));

        txtWebURL.setText("jTextField1");

        checkBoxZipped.setText(babel.getString("FileCopyProfileEditor.useZip"));
        checkBoxZipped.setBorder(null);
        checkBoxZipped.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                checkBoxZippedActionPerformed(evt);
            }
        });

        checkBoxOnlyZipped.setText(Babel.getInstance().getString("FileCopyProfileEditor.onlyZipped"));
        checkBoxOnlyZipped.setBorder(null);
        // Enabled only through the item listener on checkBoxZipped; the zip-name field below
        // follows the same rule.
        checkBoxOnlyZipped.setEnabled(false);
        checkBoxOnlyZipped.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                checkBoxOnlyZippedActionPerformed(evt);
            }
        });

        txtZipFileName.setEnabled(false);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Labels share one right-aligned column; fields, the path row with its button and the
        // checkbox rows share a second column that stretches with the panel.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                    .addComponent(lblWebURL, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblTitle, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblDescription, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblPath, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(txtZipFileName)
                    .addComponent(txtDescription)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(txtPath)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnBrowse))
                    .addComponent(txtTitle, Alignment.TRAILING)
                    .addComponent(txtWebURL)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(checkBoxZipped)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(checkBoxOnlyZipped)
                        .addGap(0, 141, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(checkBoxNotifySubscribers)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(lblHelpNotify)))
                .addContainerGap())
        );
        // One row per field, top to bottom, with an 18-pixel gap before the zip row and before the
        // notify row.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblTitle)
                    .addComponent(txtTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblDescription)
                    .addComponent(txtDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblPath)
                    .addComponent(txtPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnBrowse))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblWebURL)
                    .addComponent(txtWebURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(checkBoxZipped)
                    .addComponent(checkBoxOnlyZipped))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(txtZipFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(checkBoxNotifySubscribers)
                    .addComponent(lblHelpNotify))
                .addContainerGap(79, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the chooser at the nearest existing directory of the typed path and, on approval,
     * writes the chosen absolute path back, which triggers PathListener.
     */
    private void btnBrowseActionPerformed(ActionEvent evt) {
        File currentDir = new File(txtPath.getText());
        boolean changed = false;
        // Walks up to the closest existing ancestor. For "/a/b/missing/x" where only /a/b exists,
        // this stops at /a/b with changed true.
        while (currentDir != null && ! currentDir.isDirectory()) {
            currentDir = currentDir.getParentFile();
            changed = true;
        }
        // Nothing on the chain exists (for example an empty or relative text with no existing
        // ancestor), so the user's home directory is used.
        if (currentDir == null) {
            currentDir = new File(System.getProperty("user.home"));
        }


        // When the walk moved up, the found ancestor also becomes the current directory; an
        // existing directory is only preselected.
        if (changed) {
            fileChooser.setSelectedFile(currentDir);
            fileChooser.setCurrentDirectory(currentDir);
        } else {
            fileChooser.setSelectedFile(currentDir);
        }
        int returnVal = fileChooser.showOpenDialog(this);        
        // Cancelling or closing the chooser leaves the path text as it was.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            txtPath.setText(file.getAbsolutePath());
        }
    }

    private void checkBoxZippedActionPerformed(ActionEvent evt) {
       // The new checkbox state is compared against the stored profile value; save writes it to
       // the profile.
       setChanged();
    }

    private void checkBoxOnlyZippedActionPerformed(ActionEvent evt) {
       setChanged();
    }
    /**
     * The editor is this panel itself.
     */
    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public boolean isChanged() {
        return isChanged;
    }

    /**
     * Returns 0 when nothing changed or the user picks No, 2 for Yes, and 1 for Cancel or when the
     * dialog is closed without a choice, because showOptionDialog then returns -1. No is the
     * default button.
     */
    @Override
    public int close() {
        if (isChanged) {
            String yesOption = babel.getString("yesButton.text");
            String noOption =  babel.getString("noButton.text");
            String cancelOption =  babel.getString("cancelButton.text");
            int result = JOptionPane.showOptionDialog(this,
                                        babel.getString("FileCopyProfileEditor.saveChangesMessage"),
                                        babel.getString("FileCopyProfileEditor.saveChangesTitle"),
                                        JOptionPane.DEFAULT_OPTION,
                                        JOptionPane.INFORMATION_MESSAGE,
                                        null,
                                        new Object[]{yesOption,noOption,cancelOption},
                                        noOption);
            if (result == 0) {
                return 2;
            } else if (result == 1) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 when nothing changed or after writing every field into the profile, and 1 after
     * showing an error or when the user declines the warning. All checks run before the first
     * setter, so a rejected save leaves the profile untouched.
     */
    @Override
    public int save() throws UploadException {
        if (isChanged) {
            try {
                File path = new File(txtPath.getText());
                try {
                    // Called only for its check: toPath throws InvalidPathException for text the
                    // platform's file system cannot represent.
                    path.toPath();
                } catch (InvalidPathException ex) {
                    Logger.getLogger(FileCopyProfilePanelEditor.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(this, babel.getString("FileCopyProfileEditor.errorPath.message"),
                                                  babel.getString("FileCopyProfileEditor.errorPath.title"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return 1;
                }
               
                // An empty URL skips the checks and is saved as null. A file URI is checked
                // against the path: for path "/srv/site" and "file:/srv/site/index.html" the
                // parent matches and no warning appears.
                if ((!txtWebURL.getText().isEmpty())) {
                    URI uri = new URI(txtWebURL.getText());
                    if ("file".equals(uri.getScheme())) {
                        File urlFile = new File(uri);
                        // File.equals compares path names, so a relative path text never equals
                        // the absolute parent taken from a file URI, and the warning is shown.
                        if (!path.equals(urlFile.getParentFile())) {
                            int result = JOptionPane.showConfirmDialog(this,
                                                          babel.getString("FileCopyProfileEditor.saveWarningMessage"),
                                                          babel.getString("FileCopyProfileEditor.saveWarningTitle"),
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.WARNING_MESSAGE);
                            // Only an explicit No aborts; Yes or closing the warning goes on to
                            // save.
                            if (result == JOptionPane.NO_OPTION) {
                                return 1;
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException | URISyntaxException ex) {
                // Reached for unparsable URI text, and for a file URI that new File(uri) rejects
                // with IllegalArgumentException, such as one with an authority, query or fragment.
                Logger.getLogger(FileCopyProfilePanelEditor.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, babel.getString("FileCopyProfileEditor.errorWebUrl.message"),
                                              babel.getString("FileCopyProfileEditor.errorWebUrl.title"),
                                              JOptionPane.ERROR_MESSAGE);
                return 1;
            }
           
            try {
                // URL can still reject what URI accepted. For example, "example.com/x" parses as a
                // relative URI but has no protocol, so MalformedURLException is thrown before any
                // setter runs.
                URL url = txtWebURL.getText().isEmpty() ? null : new URL(txtWebURL.getText());
                mtProfile.setTitle(txtTitle.getText());
                mtProfile.setDescription(txtDescription.getText());
                mtProfile.setPath(new File(txtPath.getText()));
                mtProfile.setURL(url);
                mtProfile.setZipped(checkBoxZipped.isSelected());
                mtProfile.setZipOnly(checkBoxOnlyZipped.isSelected());
                // Only the shared profile type stores the notify flag; for other profiles the
                // hidden box is ignored.
                if (mtProfile instanceof SharedFileCopyProfile) {
                    ((SharedFileCopyProfile)mtProfile).setNotifySubscribers(checkBoxNotifySubscribers.isSelected());
                }
                // The zip name is trimmed, and blank text is stored as null, which setChanged
                // treats as equal to an empty field.
                if (txtZipFileName.getText().trim().isEmpty()) {
                    mtProfile.setZipFileName(null);
                } else {
                    mtProfile.setZipFileName(txtZipFileName.getText().trim());
                }
                return 0;
            } catch (MalformedURLException ex) {
                Logger.getLogger(FileCopyProfilePanelEditor.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, babel.getString("FileCopyProfileEditor.errorWebUrl.message"),
                        babel.getString("FileCopyProfileEditor.errorWebUrl.title"),
                        JOptionPane.ERROR_MESSAGE);
                return 1;
            }
        }
        return  0;
    }

    /**
     * Chooser filter that lists directories only, under a localized "folder" description.
     */
    private class DirectoryFileFilter extends FileFilter {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }

        @Override
        public String getDescription() {
            return babel.getString("FileCopyProfileEditor.folder");
        }
    }
    // Keeps the web URL pointing at index.html inside the chosen path while it still follows the path.
    private class PathListener implements DocumentListener {
        /**
         * The path text before the latest edit; the URL counts as following the path while its
         * file's parent equals this.
         */
        private String oldPath;
        public PathListener() {
            oldPath = txtPath.getText();
        }
        @Override
        public void changedUpdate(DocumentEvent e) {change();}

        @Override
        public void removeUpdate(DocumentEvent e) {change();}

        @Override
        public void insertUpdate(DocumentEvent e) {change();}

        /**
         * Runs on every path edit. It decides whether the URL still follows the old path, rewrites
         * it for the new one if so, and always records the new path and refreshes the dirty flag.
         */
        private void change() {
            
            String newPath = txtPath.getText();
            try {
                File oldPathFile = new File(oldPath);
                URI uri = new URI(txtWebURL.getText());
                boolean update = false;
                // Follows in two cases: both the old path and the URL are blank, or the URL is a
                // file URI whose parent directory equals the old path.
                if (oldPath.trim().isEmpty() && txtWebURL.getText().trim().isEmpty()) {
                    update = true;
                } else if ("file".equals(uri.getScheme())) {
                    File urlFile = new File(uri);
                    // A URL that points anywhere else, or that uses another scheme, is left alone
                    // from now on.
                    if (oldPathFile.equals(urlFile.getParentFile())) {
                        update = true;
                    }
                }
                if (update) {
                    // A blank new path clears a following URL.
                    if (txtPath.getText().trim().isEmpty()) {
                        txtWebURL.setText("");
                    } else {
                        File fileMaybe = new File(txtPath.getText());
                        // A path under the working directory does not rewrite the URL. newPath
                        // then becomes "", so the URL follows again only while it is blank.
                        if (!fileMaybe.getAbsolutePath().startsWith((new File(System.getProperty("user.dir")).getAbsolutePath()))) {
                            try {
                                // For path "/srv/site" this sets "file:/srv/site/index.html".
                                txtWebURL.setText((new File(txtPath.getText(), "index.html")).toURI().toURL().toExternalForm());
                            } catch (MalformedURLException ex) {
                                Logger.getLogger(FileCopyProfilePanelEditor.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else {
                            newPath = "";
                        }
                    }
                }
            } catch (URISyntaxException | IllegalArgumentException ex1) {
                // Unparsable URL text logs and stops following for this edit; the finally block
                // still runs.
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex1);
                return;
            }  finally {
                // Runs on every exit path, including the early return, so oldPath always tracks
                // the last path seen (or "" after the working-directory case) and the dirty flag
                // is refreshed.
                oldPath = newPath;
                setChanged();
            }
        }
        
    }
}
