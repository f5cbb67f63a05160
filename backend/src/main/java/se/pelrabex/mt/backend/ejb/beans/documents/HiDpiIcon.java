package se.pelrabex.mt.backend.ejb.beans.documents;

import java.net.URL;

/**
 * The Swing widgets' high-resolution icon under the name the backend's document types use.
 */
public class HiDpiIcon extends se.pelrabex.mt.ui.laf.HiDpiIcon {

    public HiDpiIcon(String url) {
        super(url);
    }

    public HiDpiIcon(URL url) {
        super(url);
    }
}
