/*
 * Holds a source directory, a target file and a file ending from child elements; the two path
 * getters substitute variables and need init first.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepIndex;

public class ConfigStepIndexImpl extends AbstractConfigStep implements ConfigStepIndex {
    @XmlElement(name = "source-dir")
    private String sourceDir;
    @XmlElement(name = "target-file")
    private String targetFile;
    @XmlElement(name = "file-ending")
    private String fileEnding;

    @Override
    public String getSourceDir() {
        return substLegacy(sourceDir);
    }

    @Override
    public String getTargetFile() {
        return substLegacy(targetFile);
    }

    public void setSourceDir(String dir) {
        sourceDir = dir;
    }

    public void setTargetFile(String file) {
        targetFile = file;
    }

    @Override
    public String getFileEnding() {
        // With no file-ending element this returns .xml directly, without touching the context.
        if (fileEnding == null) {
            return ".xml";
        }

        String s = substLegacy(fileEnding);
        // Adds a leading dot when it is missing, then lower-cases the whole value: HTML becomes
        // .html and .XML becomes .xml.
        if (!s.startsWith(".")) {
            s = "." + s;
        }
        return s.toLowerCase();
    }

    public void setFileEnding(String fileEnding) {
        this.fileEnding = fileEnding;
    }
}
