/*
 * Copies query results by drag and drop or through the clipboard, and passes drops on to the code
 * that built the handler. The handler keeps no result data of its own. At the start of each
 * transfer, createTransferable asks the three suppliers and wraps what they give in a
 * ResultTransferable, which offers the values' own flavors, then plain text, then a file list.
 * canImport and importData only hand the TransferSupport to the two predicates. The export file is
 * written the first time a receiver asks for the file list, and at most once for each
 * transferable.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drag, drop and copy of query results. What is dragged is the transferable of the result model,
 * together with the rows as text and, when the values can be exported, as an export file that is
 * written when it is asked for. Drops are handed to the panel.
 */
public class QueryTransferHandler extends TransferHandler {

    /**
     * Each transferable exports into its own new temporary directory, so this fixed name never
     * meets an earlier export.
     */
    private static final String EXPORT_FILE_NAME = "export.bmt";

    /**
     * Asked once for each drag or copy; an empty Optional means the results have no transferable
     * form of their own.
     */
    private final Supplier<Optional<Transferable>> transferable;
    private final Supplier<Icon> icon;
    private final Predicate<TransferSupport> canImport;
    private final Predicate<TransferSupport> importer;
    /**
     * An empty Optional leaves the file list flavor out; otherwise the consumer writes the export
     * to the path it is given.
     */
    private final Supplier<Optional<Consumer<Path>>> exporter;
    private final Supplier<Optional<String>> textExporter;

    public QueryTransferHandler(Supplier<Optional<Transferable>> transferable, Supplier<Icon> icon,
            Predicate<TransferSupport> canImport, Predicate<TransferSupport> importer,
            Supplier<Optional<Consumer<Path>>> exporter, Supplier<Optional<String>> textExporter) {
        this.transferable = transferable;
        this.icon = icon;
        this.canImport = canImport;
        this.importer = importer;
        this.exporter = exporter;
        this.textExporter = textExporter;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only copying is offered, so a drop never takes rows away from the results.
        return COPY;
    }

    @Override
    public Icon getVisualRepresentation(Transferable t) {
        // The supplier is asked on every call, so the icon can follow the current selection.
        return icon.get();
    }

    @Override
    public Image getDragImage() {
        Icon i = icon.get();
        // Returning null lets Swing drag without an image.
        if (i == null) {
            return null;
        }
        // ARGB keeps the icon's transparent parts transparent; BufferedImage needs a width and
        // height above zero.
        BufferedImage image = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        i.paintIcon(null, image.getGraphics(), 0, 0);
        return image;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // All three suppliers are read now, so the values and the text are fixed when the transfer
        // starts, while the export consumer runs only later, if a receiver asks for a file.
        Optional<Transferable> values = transferable.get();
        Optional<String> text = textExporter.get();
        Optional<Consumer<Path>> export = exporter.get();
        // With nothing to offer, returning null tells Swing there is nothing to drag or copy.
        if (values.isEmpty() && text.isEmpty() && export.isEmpty()) {
            return null;
        }
        return new ResultTransferable(values, text, export);
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return canImport.test(support);
    }

    @Override
    public boolean importData(TransferSupport support) {
        return importer.test(support);
    }

    /**
     * The flavors of the values come first, then text and files.
     */
    private static class ResultTransferable implements Transferable {

        /**
         * Each part is optional, and its flavors are offered only when it is present.
         */
        private final Optional<Transferable> values;
        private final Optional<String> text;
        private final Optional<Consumer<Path>> export;
        /**
         * Stays null until the file list is first asked for, then holds the one-file list returned
         * on each later request; getTransferData is synchronized so two requests cannot both write
         * the export.
         */
        private List<File> exported;

        ResultTransferable(Optional<Transferable> values, Optional<String> text, Optional<Consumer<Path>> export) {
            this.values = values;
            this.text = text;
            this.export = export;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            List<DataFlavor> flavors = new ArrayList<>();
            // Flavors are listed in order of preference, so receivers are offered the model's own
            // format before text or a file.
            values.ifPresent(v -> flavors.addAll(Arrays.asList(v.getTransferDataFlavors())));
            if (text.isPresent()) {
                flavors.add(DataFlavor.stringFlavor);
            }
            if (export.isPresent()) {
                flavors.add(DataFlavor.javaFileListFlavor);
            }
            return flavors.toArray(new DataFlavor[0]);
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Rebuilds the flavor list on each call and compares with DataFlavor.equals, which
            // matches on MIME type and representation class.
            return Arrays.stream(getTransferDataFlavors()).anyMatch(flavor::equals);
        }

        @Override
        public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // The values are asked first, so if they also offer the string flavor, their string is
            // returned instead of the text.
            if (values.isPresent() && values.get().isDataFlavorSupported(flavor)) {
                return values.get().getTransferData(flavor);
            }
            if (text.isPresent() && DataFlavor.stringFlavor.equals(flavor)) {
                return text.get();
            }
            if (export.isPresent() && DataFlavor.javaFileListFlavor.equals(flavor)) {
                // The export is written once, into a folder of its own, the first time it is asked
                // for.
                if (exported == null) {
                    // A new directory is made for each first request; the file itself is created
                    // by the consumer, not here.
                    Path file = Files.createTempDirectory("query-export").resolve(EXPORT_FILE_NAME);
                    try {
                        export.get().accept(file);
                    } catch (RuntimeException ex) {
                        throw new IOException("Could not export the values", ex);
                    }
                    exported = List.of(file.toFile());
                }
                return exported;
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
