/*
 * Builds a Swing panel that lists the images in a repository, previews the selected one and lets
 * the user add, rename and remove them. Loading, creating, removing and lazy fetching run in
 * SwingWorkers, and their done and process steps change the table model on the event thread; saves
 * after a rename go to a thread pool instead. The table model puts an empty entry at row 0,
 * meaning no image, ahead of the images sorted by name, so image rows are offset by one. New
 * images come from a file chooser, dropped files or URI lists, or a clipboard image, and all of
 * them pass through one creation worker that rescales and saves the image before the row is added.
 * The clipboard listener registered at construction stays in place until dispose is called.
 */
package se.pelrabex.mt.ui.images;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.tools.text.HorizontalAlign;
import se.pelrabex.mt.tools.text.TextPainter;
import se.pelrabex.mt.tools.text.VerticalAlign;
import se.pelrabex.mt.ui.UICellEditor;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.OnHoldFunction;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.icons.UIGrayscaleIcon;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

class ImagePanel extends JPanel implements ImageSource {

    private final OnHoldFunction onHold;
    private final MTRepository repository;
    /**
     * Applied as the initial selection once loading completes, because the rows it refers to do
     * not exist before then.
     */
    private final URL selectedImageURL;
    private final Integer size;
    /**
     * Stays null until LoadImagesWorker finishes, so the remove and create workers rely on loading
     * having completed first.
     */
    private ImageModel model;
    /**
     * Runs image saves after a rename, so that saving does not happen on the event thread.
     */
    private final ExecutorService executor;
    private final ImageTransferHandler transferHandler;
    /**
     * Kept so that dispose can unregister exactly the listener that was added to the system
     * clipboard.
     */
    private FlavorListener clipboardListener;

    private Action browseAction;
    private Action pasteAction;
    private Action removeAction;
    private JScrollPane spImages;
    private JScrollPane spPreview;
    private JToolBar tbActions;
    private JPanel pnlPreview;
    private JTable tblImages;

    @SuppressWarnings("OverridableMethodCallInConstructor")
    public ImagePanel(OnHoldFunction onHold, MTRepository repository, URL selectedImage, Integer size) {
        // The order of the following steps matters: initComponents creates the toolbar and table,
        // setupToolBar creates pasteAction, and addClipboardListener then reads pasteAction. The
        // empty model and single selection only hold until loadCompleted installs the real model
        // and switches to multiple selection.
        this.onHold = onHold;
        this.repository = repository;
        this.selectedImageURL = selectedImage;
        this.size = size;
        this.executor = Executors.newCachedThreadPool();
        this.transferHandler = new ImageTransferHandler();
        initComponents();
        setupToolBar();
        addClipboardListener();
        tblImages.setModel(new DefaultTableModel());
        tblImages.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblImages.setShowGrid(false);
        load();
    }

    @Override
    public void dispose() {
        // Removes the listener so the system clipboard no longer calls back into this panel or its
        // pasteAction.
        Toolkit.getDefaultToolkit().getSystemClipboard().removeFlavorListener(clipboardListener);
    }

    @Override
    public String getSourceName() {
        return UIBabel.getInstance().getString("ImagePanel.name");
    }

    @Override
    public URL getSelectedImage() {
        // Row 0 holds null rather than an ImageHolder, so when it is selected the method returns
        // null, the same as when nothing is selected.
        int row = tblImages.getSelectedRow();
        if (row >= 0) {
            Object val = tblImages.getValueAt(row, 0);
            if (val instanceof ImageHolder) {
                return URLS.createURL("mt:image/" + ((ImageHolder) val).getUuid());
            }
        }
        return null;
    }

    @Override
    public boolean isInputValid() {
        // Selecting row 0 also counts as valid, since choosing no image is itself an answer.
        return tblImages.getSelectedRow() != -1;
    }

    @Override
    public void setSelectedImage(URL imageURL) {
        // A null URL clears the selection. A path such as "image/abc" selects the row whose uuid
        // is "abc", or row 0 if no row has it. Any other path leaves the selection unchanged.
        if (imageURL == null) {
            tblImages.clearSelection();
        } else {
            String path = imageURL.getPath();
            if (path.startsWith("image/")) {
                setSelectedImageUUID(path.substring("image/".length()));
            }
        }
    }

    @Override
    public JComponent getUIComponent() {
        return this;
    }

    final void load() {
        // LoadImagesWorker.done clears the busy state again, including when loading fails.
        onHold.setBusy(true);
        new LoadImagesWorker().execute();
    }

    private void setupToolBar() {
        UIToolBar toolBar = (UIToolBar) tbActions;

        // Each action has an icon but an empty label, so its tooltip is the only text the user
        // sees.
        browseAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        };
        browseAction.putValue(Action.SHORT_DESCRIPTION, UIBabel.getInstance().getString("UIImagePopup.loadFromFile"));
        toolBar.addLeft(browseAction);

        pasteAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/clipboard_paste.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                paste();
            }
        };
        pasteAction.putValue(Action.SHORT_DESCRIPTION, UIBabel.getInstance().getString("UIImagePopup.createFromClipboard"));
        toolBar.addLeft(pasteAction);

        removeAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        };
        removeAction.putValue(Action.SHORT_DESCRIPTION, UIBabel.getInstance().getString("UIImagePopup.removeSelected"));
        // Starts disabled; the selection listener in loadCompleted enables it once a real image
        // row is selected.
        removeAction.setEnabled(false);
        toolBar.addLeft(removeAction);
    }

    private void addClipboardListener() {
        final Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Sets the initial state immediately, because the listener only fires on later clipboard
        // changes.
        pasteAction.setEnabled(c.isDataFlavorAvailable(DataFlavor.imageFlavor));
        c.addFlavorListener(clipboardListener = new FlavorListener() {
            @Override
            public void flavorsChanged(FlavorEvent e) {
                // Clipboard access can throw, for example while another application holds the
                // clipboard; the action is then disabled rather than left enabled.
                try {
                    pasteAction.setEnabled(c.isDataFlavorAvailable(DataFlavor.imageFlavor));
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    pasteAction.setEnabled(false);
                }
            }
        });
    }

    private void loadCompleted(List<ImageHolder> images) {
        // Replaces the placeholder model and keeps a reference, which the workers and the transfer
        // handler use to add and remove rows.
        tblImages.setModel(model = new ImageModel(images));
        Icon icon = new HiDpiIcon(URLS.createURL("icon:t16/photo_landscape.png"));
        Icon disabled = new UIGrayscaleIcon(icon);
        // The null value in row 0 is shown as the localized no-image entry with a grayscale icon;
        // every other row shows its holder's name.
        tblImages.setDefaultRenderer(Object.class, new UITableCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (value == null) {
                    label.setText(UIBabel.getInstance().getString("UIImagePopup.noImage"));
                    label.setIcon(disabled);
                } else {
                    label.setText(((ImageHolder) value).getName());
                    label.setIcon(icon);
                }
            }
        });

        tblImages.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The listener rebuilds the selected row list on every change. Removing is allowed only
        // when at least one row is selected and row 0 is not among them. The preview is shown only
        // for exactly one non-zero row, and handleImage may first load the image in the
        // background.
        tblImages.getSelectionModel().addListSelectionListener((ListSelectionEvent evt) -> {
            List<Integer> rows = new ArrayList<>();
            for (int row : tblImages.getSelectedRows()) {
                rows.add(row);
            }

            removeAction.setEnabled(!rows.isEmpty() && !rows.contains(0));

            if (rows.size() == 1 && !rows.contains(0)) {
                ((ImageHolder) tblImages.getValueAt(rows.get(0), 0)).handleImage((MTImage img) -> {
                    ((PreviewPanel) pnlPreview).setImage(img);
                });
            } else {
                ((PreviewPanel) pnlPreview).setImage(null);
            }
        });

        // Runs after the selection listener is registered, so selecting the initial image also
        // fills the preview.
        if (selectedImageURL != null) {
            setSelectedImage(selectedImageURL);
        }
        // The editor starts from the holder's name instead of the cell value's string form; the
        // String it returns reaches ImageModel.setValueAt.
        tblImages.setDefaultEditor(Object.class, new UICellEditor(tblImages, new JTextField()) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                JTextField tf = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
                if (value instanceof ImageHolder) {
                    tf.setText(((ImageHolder) value).getName());
                }
                return tf;
            }
        });
        // The preview panel uses the same handler, so files can be dropped on either the list or
        // the preview.
        tblImages.setTransferHandler(transferHandler);
        // Paints the empty area below the rows in the table's own colour, so a short list does not
        // leave a gap of a different colour.
        spImages.getViewport().setBackground(tblImages.getBackground());
        spImages.getViewport().setOpaque(true);
    }

    private void setSelectedImageUUID(String uuid) {
        // The search starts at row 1 because row 0 holds null and cannot match. If nothing
        // matches, row 0 is selected. For example, with rows null, "a", "b", the uuid "b" selects
        // row 2 and an unknown uuid selects row 0.
        boolean foundSelected = false;
        if (uuid != null) {
            for (int row = 1; row < tblImages.getRowCount(); row++) {
                ImageHolder img = (ImageHolder) tblImages.getValueAt(row, 0);
                if (img.getUuid().equals(uuid)) {
                    tblImages.getSelectionModel().setSelectionInterval(row, row);
                    foundSelected = true;
                    break;
                }
            }
        }
        if (!foundSelected) {
            tblImages.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    private void createImageFromFile(File file) {
        // The name is taken on the event thread; ImageIO.read is deferred into the callable so the
        // file is decoded in the worker's background thread.
        String name = getFileName(file);
        onHold.setBusy(true);
        new CreateImageWorker(() -> {
            return ImageIO.read(file);
        }, name).execute();
    }

    private void browse() {
        File file = UISwingUtils.selectFile(this, 0, null, UIBabel.getInstance().getString("UIImagePopup.openImage"), "OK", UIBabel.getInstance().getString("UIImagePopup.imageFiles"), ".png", ".jpg", ".jpeg", ".bmp");
        // A null file means the user closed the chooser without choosing a file.
        if (file != null) {
            createImageFromFile(file);
        }
    }

    private void paste() {
        transferHandler.pasteFromClipboard();
    }

    private void remove() {
        // Committing a pending rename first goes through setValueAt, which resorts the rows and
        // reselects the edited image, so the rows read below reflect that state.
        if (tblImages.isEditing()) {
            tblImages.getCellEditor().stopCellEditing();
        }
        // A set, so each holder is removed at most once; row 0 adds nothing because its value is
        // not an ImageHolder.
        Set<ImageHolder> toRemove = new HashSet<>();
        for (int row : tblImages.getSelectedRows()) {
            Object val = tblImages.getValueAt(row, 0);
            if (val instanceof ImageHolder) {
                toRemove.add((ImageHolder) val);
            }
        }

        if (!toRemove.isEmpty()) {
            String title;
            String message;

            // The wording depends on the number of selected rows, and the single-image message
            // quotes that image's name.
            if (tblImages.getSelectedRows().length > 1) {
                title = UIBabel.getInstance().getString("UIImagePopup.removeMultipleTitle");
                message = UIBabel.getInstance().getString("UIImagePopup.removeMultipleMessage");
            } else {
                title = UIBabel.getInstance().getString("UIImagePopup.removeSingleTitle");
                message = UIBabel.getInstance().getString("UIImagePopup.removeSingleMessage") + " \"" + ((ImageHolder) tblImages.getModel().getValueAt(tblImages.getSelectedRow(), tblImages.getSelectedColumn())).getName() + "\"?";
            }

            Window w = SwingUtilities.getWindowAncestor(this);
            int result = RemoveDialog.showDialog(w, title, message, false);

            // Only OPTION_REMOVE starts the removal; any other answer leaves the images in place.
            if (result == RemoveDialog.OPTION_REMOVE) {
                // RemoveImagesWorker.done clears the busy state after all removals have run or one
                // of them has failed.
                onHold.setBusy(true);
                new RemoveImagesWorker(toRemove).execute();
            }
        }
    }

    private void initComponents() {

        spImages = new JScrollPane();
        tblImages = new JTable();
        spPreview = new JScrollPane();
        pnlPreview = new PreviewPanel();
        tbActions = new UIToolBar(JToolBar.HORIZONTAL);

        // A placeholder model with four columns; the constructor replaces it right after this
        // method returns.
        tblImages.setModel(new DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        spImages.setViewportView(tblImages);

        pnlPreview.setBackground(Color.white);

        GroupLayout pnlPreviewLayout = new GroupLayout(pnlPreview);
        pnlPreview.setLayout(pnlPreviewLayout);
        // A zero minimum gap with a preferred size of 385 by 287 lets the preview shrink or grow
        // with the window.
        pnlPreviewLayout.setHorizontalGroup(
                pnlPreviewLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 385, Short.MAX_VALUE)
        );
        pnlPreviewLayout.setVerticalGroup(
                pnlPreviewLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 287, Short.MAX_VALUE)
        );

        spPreview.setViewportView(pnlPreview);

        tbActions.setFloatable(false);
        tbActions.setRollover(true);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(tbActions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(spImages, GroupLayout.PREFERRED_SIZE, 241, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(spPreview)
                                        )
                                )
                                .addContainerGap()
                        )
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(spImages, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                        .addComponent(spPreview)
                                )
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(tbActions, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap()
                        )
        );
    }

    private class PreviewPanel extends JPanel {

        /**
         * Scaled copies are keyed by image. The null entry makes setImage(null) find a null image
         * and clear the preview without special handling.
         */
        private Map<MTImage, BufferedImage> cache = new HashMap<>();
        private BufferedImage img;
        private BufferedImage texture;

        public PreviewPanel() {
            cache.put(null, null);
            // A 10 by 10 tile made of four 5 by 5 squares, white and light gray alternating, which
            // forms a checkerboard when tiled behind the image so transparent areas are visible.
            texture = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) texture.getGraphics();
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, 5, 5);
            g2.setColor(Color.LIGHT_GRAY);
            g2.fillRect(5, 0, 5, 5);
            g2.setColor(Color.WHITE);
            g2.fillRect(5, 5, 5, 5);
            g2.setColor(Color.LIGHT_GRAY);
            g2.fillRect(0, 5, 5, 5);
            g2.dispose();
            setTransferHandler(transferHandler);
        }

        public void setImage(MTImage mtImage) {
            // A cached copy keeps the size it was scaled to the first time, even if the panel has
            // been resized since.
            img = cache.get(mtImage);
            if (mtImage != null && img == null) {
                img = mtImage.getImageData();
                // Leaves a 10 pixel margin on each side; for example, a 400 by 300 panel gives
                // maxSize 280.
                int maxSize = Math.min(getWidth() - 20, getHeight() - 20);
                img = GraphicsUtil.fit(img, maxSize, maxSize);
                cache.put(mtImage, img);
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (img != null) {
                int w = getWidth();
                int h = getHeight();
                Graphics2D g2 = (Graphics2D) g;
                // This sets the paint on g itself, since g2 is the same object, so fillRect draws
                // the checkerboard across the whole panel before the image.
                g2.setPaint(new TexturePaint(texture, new Rectangle(0, 0, 10, 10)));
                g.fillRect(0, 0, w, h);
                // Centres the image: a 280 pixel wide image in a 400 pixel wide panel is drawn at
                // x = 60.
                g.drawImage(img, (getWidth() - img.getWidth()) / 2, (getHeight() - img.getHeight()) / 2, null);
            } else {
                // Works on a copy of the graphics so the 30 percent alpha, colour and font do not
                // carry over to later painting.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                g2.setColor(Color.BLACK);
                g2.setFont(g2.getFont().deriveFont(11f).deriveFont(Font.BOLD | Font.ITALIC));
                String s = UIBabel.getInstance().getString("MTImageChooser.dnd");
                TextPainter.drawText(g2, new Rectangle(0, 0, getWidth(), getHeight()), s, null, HorizontalAlign.CENTER, VerticalAlign.MIDDLE, true);
            }
        }
    }

    private class ImageModel extends AbstractTableModel {

        private final List<ImageHolder> images;
        /**
         * Sorts without regard to case, so "apple" comes before "Banana".
         */
        private final Comparator<ImageHolder> comp = new Comparator<ImageHolder>() {
            @Override
            public int compare(ImageHolder o1, ImageHolder o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };

        public ImageModel(List<ImageHolder> images) {
            // Copies the incoming list, so sorting and later additions or removals do not change
            // the caller's list.
            this.images = new ArrayList<>(images);
            Collections.sort(this.images, comp);
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return null;
        }

        @Override
        public int getRowCount() {
            // One extra row for the no-image entry; three images give four rows.
            return images.size() + 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Row r shows images[r - 1]; row 0 always returns null.
            return rowIndex == 0 ? null : images.get(rowIndex - 1);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the no-image row cannot be renamed.
            return rowIndex != 0;
        }

        @Override
        public void setValueAt(final Object aValue, int rowIndex, int columnIndex) {
            // Row 0 is never editable, so rowIndex - 1 is at least 0 here.
            ImageHolder image = images.get(rowIndex - 1);
            image.setName((String) aValue);
            Collections.sort(images, comp);
            // A full data change clears the table selection, so the renamed image is selected
            // again by uuid after the resort moves it.
            fireTableDataChanged();
            setSelectedImageUUID(image.getUuid());
            image.handleImage((MTImage img) -> {
                // The save runs on the executor; if the image is not loaded yet, handleImage loads
                // it first and then submits the save.
                executor.submit((Runnable) img::save);
            });
        }

        public void removeImage(ImageHolder img) {
            int idx = images.indexOf(img);
            if (idx != -1) {
                images.remove(idx);
                // Converts the list index to a table row with the same offset of one. Clearing the
                // selection afterwards makes setSelectedImage(null) leave nothing selected.
                fireTableRowsDeleted(idx + 1, idx + 1);
                setSelectedImage(null);
            }
        }

        public void addImage(final ImageHolder img) {
            images.add(img);
            Collections.sort(images, comp);
            fireTableDataChanged();
            // Selects the new image right away; starting the edit is deferred until the table has
            // processed the data change.
            setSelectedImageUUID(img.getUuid());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    tblImages.requestFocusInWindow();
                    // The index is looked up again inside the deferred task because the list may
                    // have changed in the meantime; the edit starts only if the image is still
                    // present.
                    int idx = images.indexOf(img);
                    if (idx != -1) {
                        // Opens the name editor on the new row so the user can rename the image
                        // right away.
                        tblImages.editCellAt(idx + 1, 0);
                        tblImages.getEditorComponent().requestFocusInWindow();
                    }
                }
            });
        }
    }

    private class LoadImagesWorker extends SwingWorker<List<ImageHolder>, Void> {

        public LoadImagesWorker() {
        }

        @Override
        protected List<ImageHolder> doInBackground() throws Exception {
            List<ImageHolder> list = new ArrayList<>();
            // The repository returns uuid-to-name pairs, so each holder starts with only a name
            // and loads its image data on demand.
            Map<String, String> images = repository.findImages();
            images.forEach((uuid, name) -> {
                list.add(new ImageHolder(uuid, name));
            });
            return list;
        }

        @Override
        protected void done() {
            try {
                loadCompleted(get());
            } catch (Exception ex) {
                // A failed load is rethrown on the event thread instead of leaving an empty list,
                // and the finally block still clears the busy state.
                throw new RuntimeException(ex);
            } finally {
                onHold.setBusy(false);
            }
        }
    }

    private class RemoveImagesWorker extends SwingWorker<Void, ImageHolder> {

        private Set<ImageHolder> toRemove;

        public RemoveImagesWorker(Set<ImageHolder> images) {
            toRemove = images;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Each image is loaded, removed from the repository and then published, so process
            // deletes its row on the event thread; several published holders can arrive in one
            // chunk.
            for (ImageHolder img : toRemove) {
                img.loadImage().remove();
                publish(img);
            }
            return null;
        }

        @Override
        protected void process(List<ImageHolder> chunks) {
            for (ImageHolder img : chunks) {
                model.removeImage(img);
            }
        }

        @Override
        protected void done() {
            // get rethrows any exception from doInBackground; images removed before the failure
            // have already been published.
            try {
                get();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                onHold.setBusy(false);
            }
        }
    }

    private class ImageHolder {

        private final String uuid;
        /**
         * Holds the name only until the image is loaded; after that the image's own name is read
         * and written.
         */
        private String name;
        private MTImage image;

        public ImageHolder(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        /**
         * Builds a holder whose image is already loaded; the name field stays null because getName
         * reads the image instead.
         */
        public ImageHolder(MTImage image) {
            this.uuid = image.getUUID();
            this.image = image;
        }

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return image == null ? name : image.getName();
        }

        public void setName(String name) {
            if (this.image == null) {
                this.name = name;
            } else {
                this.image.setName(name);
            }
        }

        public void handleImage(Consumer<MTImage> consumer) {
            if (image == null) {
                // Loads the image off the event thread and calls the consumer in done, on the
                // event thread. When the image is already loaded, the consumer runs at once on the
                // caller's thread.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        ImageHolder.this.loadImage();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                            // Skips the consumer if the repository found no image for this uuid.
                            if (image != null) {
                                // Copies the holder's name onto the newly loaded image, so a
                                // rename made before loading is kept on the image.
                                image.setName(name);
                                consumer.accept(image);
                            }
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            } else {
                consumer.accept(image);
            }
        }

        public MTImage loadImage() {
            // Loads the image once and reuses it on later calls; RemoveImagesWorker and
            // handleImage both go through here.
            if (image == null) {
                image = repository.findImage(uuid);
            }
            return image;
        }
    }

    private class CreateImageWorker extends SwingWorker<MTImage, Void> {

        /**
         * Images larger than this in either dimension are shrunk to fit within 1500 by 1500 before
         * saving.
         */
        private final int MAX_IMAGE_SIZE = 1500;
        private final Callable<BufferedImage> source;
        private final String name;

        public CreateImageWorker(Callable<BufferedImage> source, String name) {
            this.source = source;
            this.name = name;
        }

        @Override
        protected MTImage doInBackground() throws Exception {
            BufferedImage imageData;
            try {
                // Any failure while reading the image, including Errors, is logged and turned into
                // a null result, which done reports as invalid image data.
                imageData = source.call();
            } catch (Throwable t) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
                return null;
            }
            // ImageIO.read returns null when no reader handles the file, which also ends in the
            // invalid image message.
            if (imageData == null) {
                return null;
            }
            imageData = rescaleImage(imageData);
            // Every new image gets a fresh random uuid; it is saved before done adds its row.
            MTImage img = repository.createImage(UUID.randomUUID().toString());
            img.setName(name);
            img.setImageData(imageData);
            img.save();
            return img;
        }

        @Override
        protected void done() {
            // The busy state is cleared first, so the busy indicator does not stay on while the
            // message dialog waits for the user.
            onHold.setBusy(false);
            try {
                if (get() == null) {
                    JOptionPane.showMessageDialog(ImagePanel.this, UIBabel.getInstance().getString("UIImagePopup.invalidImageData"));
                } else {
                    model.addImage(new ImageHolder(get()));
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        private BufferedImage rescaleImage(BufferedImage img) {
            // A 1200 by 1500 image is kept as it is; 1600 by 1000 is passed to fit because its
            // width exceeds 1500.
            if (img.getWidth() <= MAX_IMAGE_SIZE && img.getHeight() <= MAX_IMAGE_SIZE) {
                return img;
            } else {
                return GraphicsUtil.fit(img, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
            }
        }
    }

    private class ImageTransferHandler extends TransferHandler {

        /**
         * Some drag sources offer only a URI list as text rather than a Java file list, so both
         * flavors are accepted.
         */
        private DataFlavor uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String", "text/uri-list");

        public ImageTransferHandler() {
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    || support.isDataFlavorSupported(uriListFlavor);
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (canImport(support)) {
                List<File> files = null;
                try {
                    // The Java file list is preferred; the URI list is parsed only when it is the
                    // sole flavor on offer.
                    if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    } else if (support.isDataFlavorSupported(uriListFlavor)) {
                        files = importFilesFromURIList((String) support.getTransferable().getTransferData(uriListFlavor));
                    }
                } catch (UnsupportedFlavorException ex) {
                    return false;
                } catch (IOException ex) {
                    return false;
                }
                if (files != null) {
                    for (final File file : files) {
                        // Directories and entries that do not exist are skipped. Each remaining
                        // file starts its own worker and busy call.
                        if (file.isFile()) {
                            onHold.setBusy(true);
                            new CreateImageWorker(new Callable<BufferedImage>() {
                                        @Override
                                        public BufferedImage call() throws Exception {
                                            return ImageIO.read(file);
                                        }
                                  }, getFileName(file)).execute();
                        }
                    }
                }
                // Returns true once the data was read, even when no file in it could be used.
                return true;
            }
            return false;
        }

        public void pasteFromClipboard() {
            final Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Does nothing when the clipboard has no image; the clipboard is read again in the
            // background callable.
            if (c.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
                onHold.setBusy(true);
                new CreateImageWorker(new Callable<BufferedImage>() {
                            @Override
                            public BufferedImage call() throws Exception {
                                Transferable t = c.getContents(null);
                                // The image flavor is cast straight to BufferedImage; any
                                // exception here is caught by CreateImageWorker and shown as
                                // invalid image data.
                                return (BufferedImage) t.getTransferData(DataFlavor.imageFlavor);
                            }
                      }, UIBabel.getInstance().getString("UIImagePopup.newImage")).execute();
            }
        }

        private List<File> importFilesFromURIList(String uriList) {
            List<File> result = new ArrayList<>();
            // Entries are separated by CRLF. Empty lines are skipped, and entries that cannot be
            // turned into a file URI are logged and left out.
            for (String s : uriList.split("\\r\\n")) {
                if (!s.isEmpty()) {
                    try {
                        result.add(new File(new URI(s)));
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
                    }
                }
            }
            return result;
        }
    }

    private String getFileName(File file) {
        // Drops only the last extension: "photo.final.png" becomes "photo.final", a name without a
        // dot is kept whole, and ".bashrc" becomes an empty string.
        int idx = file.getName().lastIndexOf(".");
        return idx < 0 ? file.getName() : file.getName().substring(0, idx);
    }
}
