/*
 * Contract for one config upgrade step between two versions.
 */
package se.pelrabex.mt.publish.custom.config.update;

import org.w3c.dom.Document;

public interface Update {

    public long getFromVersion();

    public long getToVersion();

    public Document updateConfig(Document doc);
}
