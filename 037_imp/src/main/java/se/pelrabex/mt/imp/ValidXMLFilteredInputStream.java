package se.pelrabex.mt.imp;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that skips control characters below 0x20 which are not valid
 * in XML; tab (9), LF (10) and CR (13) are passed through.
 */
public class ValidXMLFilteredInputStream extends InputStream
{
    private final InputStream source;

    public ValidXMLFilteredInputStream(InputStream source)
    {
        this.source = source;
    }

    @Override
    public int read() throws IOException
    {
        int read = source.read();
        // Loops so that a whole run of invalid control bytes is skipped in one call. End of stream
        // (-1) and every byte from 0x20 upward are returned unchanged.
        while (read >= 0x00 && read < 0x20)
            if (read != 0x09 && read != 0x0A && read != 0x0D)
                // Invalid character, skip
                read = source.read();
            else
                // Valid XML character
                return read;
        return read;
    }

    @Override
    public void close() throws IOException
    {
        source.close();
    }
}
