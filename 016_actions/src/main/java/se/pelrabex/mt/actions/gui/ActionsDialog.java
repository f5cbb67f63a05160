/*
 * Shows a dialog listing the action scripts returned by ActionsImpl.loadFiles, one row per script
 * with its name, author, description and a run button that opens an ActionOutput window for that
 * script. The constructor builds the Swing components and puts a Loading... placeholder in the
 * scroll pane. It then starts a ScriptLoader, which fetches the list on a SwingWorker background
 * thread and passes it to setScripts on the event dispatch thread, where the placeholder is
 * replaced. The import button lets the user pick a script file, copies it into the actions folder
 * under the settings directory and runs the same load again so the list refreshes.
 */
package se.pelrabex.mt.actions.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

import se.pelrabex.mt.actions.ActionsImpl;
import se.pelrabex.mt.actions.ScriptFile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ActionsDialog extends UIDialog {

    private JPanel panel;
    private ActionsImpl actions;
    /**
     * Folder of the last imported file. It is static, so every dialog in the same JVM starts its
     * chooser there. It stays null until the first import, which makes JFileChooser open the
     * user's default directory.
     */
    private static File previousLocation;

    /**
     * Creates new form ActionsDialog
     */
    public ActionsDialog(java.awt.Frame parent, boolean modal,
            ActionsImpl actions) {
        super(parent, modal);
        panel = new JPanel();
        // initComponents creates scrollPane and importButton, so it must run before the lines
        // below use them.
        initComponents();
        this.actions = actions;

        panel.setLayout(new VerticalLayout(0));
        // With the horizontal bar off, row content is never scrolled sideways, so long texts
        // depend on the HTML wrapping done by ResizableLabel.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setViewportView(panel);
        // setAction also copies the action's SMALL_ICON onto the button, which is why the icon is
        // set again below.
        importButton.setAction(createImportAction());
        // Placeholder shown until ScriptLoader finishes; setScripts clears it with removeAll.
        panel.add(new JLabel("Loading..."));
        // Applied after setAction so this icon replaces the one the import action supplied.
        importButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/box_into.png")));
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        // Starts the asynchronous load, so the constructor returns before the list is filled.
        load();
    }

    /**
     * Replaces the panel contents with one ScriptFileActionPanel per script, in list order; an
     * empty list leaves the panel empty. Because it changes Swing components, it belongs on the
     * event dispatch thread, as ScriptLoader.done calls it. revalidate makes the scroll pane lay
     * out the new rows.
     */
    public void setScripts(List<ScriptFile> scripts) {
        panel.removeAll();
        for (int i = 0; i < scripts.size(); ++i) {
            ScriptFile script = scripts.get(i);
            ScriptFileActionPanel actionPanel = new ScriptFileActionPanel(script);
            panel.add(actionPanel);
        }
        scrollPane.revalidate();
    }

    /**
     * Each call runs a fresh ScriptLoader, so when loads overlap, the last one to finish decides
     * the list shown.
     */
    private void load() {
        new ScriptLoader(actions).execute();
    }

    private Action createImportAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens in the folder of the last import.
                JFileChooser chooser = new JFileChooser(previousLocation);
                chooser.setFileFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        String name = f.getName().toLowerCase();
                        // directories will always show
                        // for normal files we check for extensions
                        return (f.isDirectory()
                                || name.contains(".js.")
                                || name.endsWith(".js")
                                || name.endsWith(".jsaction"));
                    }

                    @Override
                    public String
                            getDescription() {
                        return "2c8 Modeling Tool Action (.js, .jsaction)";
                    }
                });

                // Only an approved choice imports; cancelling or closing the chooser does nothing.
                if (chooser.showOpenDialog(ActionsDialog.this) == JFileChooser.APPROVE_OPTION) {
                    File source = chooser.getSelectedFile();
                    previousLocation = source.getParentFile();
                    String targetName = source.getName();
                    // trim extension if there's one
                    int i = targetName.indexOf(".js");
                    // Everything from the first .js on becomes .js: a.js.txt gives a.js,
                    // b.jsaction gives b.js and c gives c.js. The search is case-sensitive on the
                    // name as chosen, so D.JS has no match and becomes D.JS.js.
                    if (i != -1) {
                        targetName = targetName.substring(0, i) + ".js";
                    } else {
                        targetName += ".js";
                    }
                    // The target is the actions subfolder of the directory named by the settings
                    // system property. mkdirs creates it when absent and simply returns false when
                    // it already exists.
                    File dir = new File(System.getProperty("2c8.appdata.settings"), "actions");
                    dir.mkdirs();
                    File target = new File(dir, targetName);
                    try {
                        FileUtil.copy(source, target);
                        // Reloads the whole list so the imported script shows up; this is reached
                        // only when the copy did not throw.
                        load();
                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(ActionsDialog.this, "Could not import the file: " + ex.getMessage(), "Failed to copy file", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(getClass().getResource("/icons/import1.png")));
        return action;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        closeButton = new javax.swing.JButton();
        scrollPane = new javax.swing.JScrollPane();
        importButton = new javax.swing.JButton();

        // Closing from the window frame disposes the dialog, the same as the Close button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Actions");

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        importButton.setIcon(new HiDpiIcon(getClass().getResource("/icons/import1.png"))); // NOI18N
        importButton.setToolTipText("Import script file...");
        importButton.setBorderPainted(false);
        importButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(importButton, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 113, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(closeButton)
                .addComponent(importButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    /**
     * Hides the dialog, then releases its native window resources.
     */
    private void closeButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    private void importButtonActionPerformed(ActionEvent evt) {
    }

    /**
     * One row of the list: the title spans the first two columns, with Author and Description
     * captions and their values beneath it, and a run button sits in a third column spanning all
     * three rows. A single GridBagConstraints is edited between add calls, which works because
     * GridBagLayout stores a copy of the constraints at each add.
     */
    private final class ScriptFileActionPanel extends JPanel {

        private ScriptFile script;

        public ScriptFileActionPanel(ScriptFile scriptFile) {
            script = scriptFile;
            setBorder(new BottomBorder());
            setLayout(new GridBagLayout());

            // ResizableLabel wraps these header texts in HTML so they can break over several
            // lines.
            JLabel title = new ResizableLabel(scriptFile.getName());
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            new ResizableLabel(scriptFile.getVersion());
            JLabel author = new ResizableLabel(scriptFile.getAuthor());
            JLabel description = new ResizableLabel(scriptFile.getDescription());

            GridBagConstraints constr = new GridBagConstraints(
                    0, 0,
                    1, 1,
                    0.0d /*x scale*/,
                    0.0d /*y scale*/,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0),
                    0, 0);

            // title
            constr.weightx = 1.0;
            // weighty is never reset, so every component here asks for extra height with the same
            // weight.
            constr.weighty = 1.0;
            constr.insets = new Insets(3, 5, 0, 5);
            constr.gridwidth = 2;
            add(title, constr);

            // author
            constr.gridwidth = 1;
            constr.gridy = 1;
            constr.weightx = 0.0;
            // NONE keeps the caption at its natural size instead of stretching it across its cell.
            constr.fill = GridBagConstraints.NONE;
            add(new JLabel("Author:"), constr);
            constr.gridx = 1;
            // The value column takes the extra width, since the caption and button columns have
            // weight 0.
            constr.weightx = 2.0;
            constr.fill = GridBagConstraints.BOTH;
            add(author, constr);

            // description
            constr.gridx = 0;
            constr.gridy = 2;
            constr.weightx = 0.0;
            constr.fill = GridBagConstraints.NONE;
            add(new JLabel("Description:"), constr);
            constr.gridx = 1;
            constr.weightx = 2.0;
            constr.fill = GridBagConstraints.BOTH;
            // This edits the Insets inside the shared constraints after the caption's copy was
            // taken, so only the description gets the 5-pixel bottom gap.
            constr.insets.bottom = 5;
            add(description, constr);

            // execute button
            constr.insets = new Insets(0, 0, 0, 10);
            constr.gridx = 2;
            constr.gridy = 0;
            // Spanning rows 0 to 2 with a WEST anchor places the button at the middle left of a
            // cell as tall as the whole row.
            constr.gridheight = 3;
            constr.weightx = 0.0;
            constr.fill = GridBagConstraints.NONE;
            constr.anchor = GridBagConstraints.WEST;
            JButton runButton = new JButton(createRunAction(script));
            runButton.setBorderPainted(false);
            // Fixed 25 by 25 size for the icon-only button.
            runButton.setPreferredSize(new Dimension(25, 25));
            add(runButton, constr);
        }

        /**
         * Each click opens a new ActionOutput for this row's script, positioned relative to the
         * dialog. Its owner is the window holding this row, looked up at click time.
         */
        private Action createRunAction(final ScriptFile script) {
            Action action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Window parent = SwingUtilities.windowForComponent(ScriptFileActionPanel.this);
                    ActionOutput dialog = new ActionOutput(parent, true, script);
                    dialog.setLocationRelativeTo(ActionsDialog.this);
                    dialog.setVisible(true);
                }
            };
            action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/media_play.png")));
            return action;
        }

        /**
         * setText is also reached from the JLabel(String) constructor, so the wrapping below
         * applies to the initial text as well.
         */
        private class ResizableLabel extends JLabel {

            public ResizableLabel(String text) {
                super(text);
            }

            @Override
            public void setText(String text) {
                // Null and text already starting with <html (any case, after trimming) pass
                // through unchanged to avoid wrapping twice; anything else, such as Alice, becomes
                // <html>Alice</html>.
                if (text == null || text.trim().toLowerCase().startsWith("<html")) {
                    super.setText(text);
                } else {
                    super.setText("<html>" + text + "</html>");
                }
            }

            @Override
            public Dimension getPreferredSize() {
                // Reporting the minimum size as preferred makes layouts size the label from its
                // minimum rather than from the width of its full text.
                return super.getMinimumSize();
            }
        }
    }

    /**
     * Draws a one-pixel separator line along the bottom edge of each row.
     */
    private class BottomBorder implements Border {

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(new Color(0xBDBFB6));
            // Draws on y + height - 1, the last pixel row, which the 1-pixel bottom inset
            // reserves.
            g.drawLine(x, y + height - 1, x + width, y + height - 1);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(0, 0, 1, 0);
        }

        @Override
        public boolean isBorderOpaque() {
            // Only the line is painted; the rest of the border area is left to the component.
            return false;
        }
    }

    /**
     * Loads the script list away from the event dispatch thread and shows it when finished.
     */
    private class ScriptLoader extends SwingWorker<List<ScriptFile>, Void> {

        private final ActionsImpl actions;

        public ScriptLoader(ActionsImpl actions) {
            this.actions = actions;
        }

        @Override
        protected List<ScriptFile> doInBackground() throws Exception {
            // Runs on a SwingWorker background thread, so a slow loadFiles does not freeze the
            // dialog.
            return actions.loadFiles();
        }

        @Override
        protected void done() {
            try {
                // done runs on the event dispatch thread, so components may be updated here; get()
                // returns at once because the work has already finished.
                setScripts(get());
            } catch (ExecutionException ex) {
                // A failure in loadFiles arrives wrapped in ExecutionException and is rethrown
                // unchecked on the event dispatch thread; setScripts is skipped, so the Loading...
                // placeholder stays.
                throw new RuntimeException(ex);
            } catch (InterruptedException ex) {
                // Interruption is only logged, and the list is not updated.
                Logger.getLogger(ScriptLoader.class.getName()).log(Level.INFO, null, ex);
            }
        }
    }
    // Variables declaration - do not modify
    private javax.swing.JButton closeButton;
    private javax.swing.JButton importButton;
    private javax.swing.JScrollPane scrollPane;
    // End of variables declaration
}
