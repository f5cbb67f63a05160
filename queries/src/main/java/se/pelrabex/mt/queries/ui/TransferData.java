package se.pelrabex.mt.queries.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.TransferHandler;

/**
 * The data of a drop, kept apart from the transfer support, which is only valid while the drop is
 * handled. Data that has been read is kept, so later reads of the same flavor give the same
 * object.
 */
public class TransferData {

    private final Transferable transferable;
    private final Map<DataFlavor, Object> read = new HashMap<>();

    public TransferData(TransferHandler.TransferSupport support) {
        this.transferable = support.getTransferable();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return transferable.isDataFlavorSupported(flavor);
    }

    public synchronized Object getData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!read.containsKey(flavor)) {
            read.put(flavor, transferable.getTransferData(flavor));
        }
        return read.get(flavor);
    }
}
