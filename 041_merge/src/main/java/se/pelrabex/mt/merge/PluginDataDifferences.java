/*
 * Compares the plugin data of two structures as a single text difference, with the content's
 * display names and icon standing in for the title and icon. The difference is registered
 * unconditionally in the constructor, without first checking whether the texts differ. Applying it
 * copies both the text and binary content of the new root onto the existing root and saves that
 * root immediately, which is why saveChanges does nothing.
 */
package se.pelrabex.mt.merge;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.PluginDataStructure;
import se.pelrabex.mt.merge.diff.StringDifference;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PluginDataDifferences extends AbstractDifferences<PluginDataStructure> {

    public PluginDataDifferences(MTStore store, DrawableIconFactory iconFactory, AttributeHandler attributeHandler, final PluginDataStructure existingEntity, final PluginDataStructure newEntity, Collection<MTLanguage> languages) {
        super(store, iconFactory, attributeHandler, existingEntity, newEntity, languages);
        // The key is null here, and the overridden getDescription supplies the shown label
        // instead.
        addDifference(new StringDifference<PluginDataStructure>(store, existingEntity, newEntity, null) {

            @Override
            public String getExistingValue() {
                return existingEntity.getRoot().getTextContent();
            }

            @Override
            public String getNewValue() {
                return newEntity.getRoot().getTextContent();
            }

            @Override
            public void updateExistingEntity() {
                MTPluginData existingRoot = existingEntity.getRoot();
                MTPluginData newRoot = newEntity.getRoot();
                existingRoot.setTextContent(newRoot.getTextContent());
                // Binary content is copied along with the text even though only the text is shown
                // as the compared value.
                existingRoot.setBinaryContent(newRoot.getBinaryContent());
                try {
                    existingRoot.save();
                } catch (MTRemoteChangeException ex) {
                    // The remote-change exception is rethrown unchecked because
                    // updateExistingEntity cannot declare it.
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public String getDescription() {
                return existingEntity.getContent().getContentDisplayName();
            }

        });
    }

    @Override
    public Class<PluginDataStructure> getEntityType() {
        return PluginDataStructure.class;
    }

    @Override
    public String getTitle(PluginDataStructure entity) {
        return entity.getContent().getDataDisplayName(entity.getRoot());
    }

    @Override
    public Icon getIcon(PluginDataStructure entity) {
        Image image = null;
        // A 24 by 24 icon is requested. The stream is closed by try-with-resources whether or not
        // decoding succeeds.
        try (InputStream stream = entity.getContent().getDataIconStream(entity.getRoot(), 24, 24, false)) {
            image = ImageIO.read(stream);
        } catch (IOException ex) {
            // A read failure is logged, and the image stays null so the method returns no icon.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        if (image != null) {
            // ImageIO.read returns null when no reader understands the data, so that case also
            // ends with no icon.
            return new HiDpiIcon(new Image[]{image});
        } else {
            return null;
        }
    }

    @Override
    public void saveChanges(MTBulkOperations ops) {
    }

}
