/*
 * Holds one parsed export configuration: its settings, the ordered step list, title, description
 * and optional zip bytes. build fills the settings and steps from the root element using the given
 * factory. init then passes a Context to the settings and to each step, so build or setSettings
 * must run before init. unpack writes the zip contents into a directory.
 */
package se.pelrabex.mt.publish.custom.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.CustomPublishConfig;
import se.pelrabex.extensions.publish.custom.settings.ConfigSettings;
import se.pelrabex.mt.publish.custom.config.settings.ConfigSettingsImpl;
import se.pelrabex.mt.publish.custom.config.step.AbstractConfigStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.tools.file.FileUtil;

public class CustomExportConfigImpl implements CustomPublishConfig {

    public static final String PROFILE_NAMESPACE = "http://www.2c8.com/ns/custom_export";
    public static final String XI_NAMESPACE = "http://www.w3.org/2001/XInclude";

    private ConfigSettingsImpl settings;
    /**
     * Steps stay in document order. getSteps returns this live list, so changes by callers alter
     * the config itself.
     */
    private List<ConfigStep> steps = new ArrayList<ConfigStep>();


    private String title;
    private String description;

    /**
     * Raw zip archive bytes; null means there is nothing to unpack.
     */
    private byte[] zipFileContents;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setZipFileContent(byte[] contents) {
        zipFileContents = contents;
    }

    public void build(CustomExportConfigFactoryImpl factory, Element export) {
        ConfigSettingsImpl newSettings = factory.createSettings();
        // getElementsByTagName searches all descendants, so the first settings element anywhere
        // below the root is used.
        newSettings.build(factory, (Element) export.getElementsByTagName("settings").item(0));
        setSettings(newSettings);
        // A new ConfigStepFactory per build repeats the reflective scan of the factory interface
        // each time.
        ConfigStepFactory configStepFactory = new ConfigStepFactory();
        configStepFactory.setFactory(factory);
        // Only element children of the first steps element become steps, in order; text and
        // comments between them are skipped.
        NodeList nl = export.getElementsByTagName("steps").item(0).getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) nl.item(i);
                addStep(configStepFactory.createStep(element));
            }
        }
    }

    /**
     * The cast requires every added step to extend AbstractConfigStep, including ones passed to
     * addStep directly.
     */
    public void init(Context context) {
       settings.init(context);
       for (ConfigStep step : steps) {
           ((AbstractConfigStep) step).init(context);
       }
    }

    public void setSettings(ConfigSettings settings) {
        // Accepts the interface but stores only ConfigSettingsImpl; any other implementation
        // raises ClassCastException.
        this.settings = (ConfigSettingsImpl) settings;
    }

    public void addStep(ConfigStep step) {
        steps.add(step);
    }

    public ConfigSettings getSettings() {
        return settings;
    }

    public List<ConfigStep> getSteps() {
        return steps;
    }

    /**
     * The directory is created even when there is no zip content. basePath ends with a separator
     * so that a sibling such as out-old does not pass the prefix check for out. For example, an
     * entry ../x resolves outside out and throws IOException.
     */
    public void unpack(File toDirectory) throws IOException {
        toDirectory.mkdirs();
        if (zipFileContents != null) {
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipFileContents));
            ZipEntry entry = null;
            try {
                String basePath = toDirectory.getCanonicalPath() + File.separator;
                while((entry = zis.getNextEntry())!=null) {
                    File target = new File(toDirectory, entry.getName());
                    // refuse entries that would end up outside the target directory
                    if (!target.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("Zip entry outside target directory: " + entry.getName());
                    }
                    if(entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        // Parent directories are created here because an archive may list a file
                        // without a separate directory entry.
                        target.getParentFile().mkdirs();
                        FileUtil.copy(zis, target);
                    }
                    zis.closeEntry();
                }
            } finally {
                // Closed even after a rejected entry; files already written before that entry stay
                // on disk.
                zis.close();
            }
        }
    }

}
