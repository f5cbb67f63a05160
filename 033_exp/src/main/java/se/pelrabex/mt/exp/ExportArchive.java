package se.pelrabex.mt.exp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip archive that can be exported to.
 */
public class ExportArchive {

    /**
     * Guards out, closed and entryOpen, so open, close and entry calls from different threads see
     * one consistent state.
     */
    private final Object lock = new Object();
    private final File file;
    private ZipOutputStream out;
    private OutputStream uncloseable;
    /**
     * Starts true so that close() before open() is rejected.
     */
    private boolean closed = true;
    private boolean entryOpen = false;

    /**
     * Creates an archive object that can be exported to.
     * @param file
     */
    public ExportArchive(File file) {
        this.file = file;
    }

    public void open() throws FileNotFoundException {
        synchronized (lock) {
            // Checked on out rather than closed, so an instance opens only once: after close() out
            // stays set and a second open() throws.
            if (out != null) {
                throw new IllegalStateException("The archive has already been opened.");
            }
            closed = false;
            // Creates or truncates the file; throws FileNotFoundException if it cannot be opened
            // for writing.
            out = new ZipOutputStream(new FileOutputStream(file));
            // Entry streams get this wrapper so a caller closing its stream does not close the
            // whole zip.
            uncloseable = new UncloseableOutputStream(out);
        }
    }

    /**
     * Closes and finishes the archive. Must only be called when all entries
     * in the archive are done.
     * @throws IOException
     */
    public void close() throws IOException {
        synchronized (lock) {
            if (closed) {
                throw new IllegalStateException("The archive is not open.");
            }

            if (entryOpen) {
                throw new IllegalStateException("There is an entry currently open.");
            }

            // Set before out.close(), so if closing throws, a retry fails with
            // IllegalStateException instead of closing twice.
            closed = true;
            out.close();
        }
    }

    /**
     * Starts an entry and returns the stream to write to.
     *
     * @param entryName
     * @return
     */
    public OutputStream nextEntry(String entryName) throws IOException {
        final OutputStream uncloseable;

        synchronized (lock) {
            if (entryOpen) {
                throw new IllegalStateException("There is already an entry opened.");
            }

            entryOpen = true;
            out.putNextEntry(new ZipEntry(entryName));
            // Read under the lock into a local so the return happens outside the synchronized
            // block.
            uncloseable = this.uncloseable;
        }

        // The same wrapper is returned for every entry; bytes go to whichever entry is current in
        // the zip stream.
        return uncloseable;
    }


    /**
     * Closes the current entry and prepares for the next one.
     */
    public void closeEntry() throws IOException {
        synchronized (lock) {
            if (!entryOpen) {
                throw new IllegalStateException("No entry is currently open.");
            }

            entryOpen = false;
            out.closeEntry();
        }
    }

    /**
     * Forwards only single-byte writes, so array writes reach the zip through OutputStream's
     * default one byte at a time.
     */
    private class UncloseableOutputStream extends OutputStream {

        private OutputStream delegate;

        public UncloseableOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            this.delegate.write(b);
        }

        //No closing!
        @Override
        public void close() throws IOException {
        }

        @Override
        public void flush() throws IOException {
            this.delegate.flush();
        }
    }
}
