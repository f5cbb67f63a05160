/*
 * Describes one file to fetch: its target path, expected hash text, declared byte length, and
 * candidate URLs in order. Equality and hashing use the target path alone, which lets the
 * builder's set reject a second entry for the same path.
 */
package se.pelrabex.dlmgr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

class Downloadable {
    private final Path target;
    private final String sha2;
    private final List<URL> urls;
    private final long length;
    Downloadable(Path target, String sha2, long length, URL[] urls) {
        this.target = Objects.requireNonNull(target, "target ca not be null");
        this.sha2 = Objects.requireNonNull(sha2, "hash can not be null");
        // Copies the array into a new list, so later changes to the caller's array do not alter
        // the URLs.
        this.urls = new ArrayList<>(Arrays.asList(Objects.requireNonNull(urls, "urls can not be null")));
        // Not range-checked here; the builder rejects negative sizes before constructing one.
        this.length = length;
    }
    public List<URL> getURLs() {
        return urls;
    }
    public long getLength() {
        return length;
    }
    public OutputStream createOutputStream() throws IOException {
        // With the default open options the target is created if missing or truncated if present,
        // so each download attempt rewrites it from the start.
        return Files.newOutputStream(target);
    }

    public String getSHA2() {
        return sha2;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.target);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Downloadable other = (Downloadable) obj;
        if (!Objects.equals(this.target, other.target)) {
            return false;
        }
        return true;
    }     
}
