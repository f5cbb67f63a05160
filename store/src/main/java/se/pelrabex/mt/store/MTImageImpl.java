/*
 * Wraps one image entity's value map and reads and writes its fields directly in that map. Image
 * data is kept as PNG bytes: setImageData encodes a BufferedImage with ImageIO, and getImageData
 * decodes the stored bytes again on each call. A direct save sends the map to ImageService and
 * writes the returned ID back. A bulk save hands out the same map, and postBulkSave then picks up
 * the ID by the image's UUID. Equality and hashing use only the UUID.
 */
package se.pelrabex.mt.store;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * An image that users placed in a repository, kept in a "UserImageEntity" ValueMap. The image
 * data is stored as PNG.
 */
public class MTImageImpl extends AbstractMTImpl implements MTImage, BulkSaveable {

    /**
     * The only state of the object; getBulkSaveValueMap returns this same instance, not a copy.
     */
    private final ValueMap vm;

    /**
     * Wraps a loaded image.
     */
    public MTImageImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        // The type is checked before the map is kept, so a map of another entity type fails here
        // with IllegalArgumentException instead of later in a getter.
        if (!"UserImageEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + vm.getEntityTypeName()
                    + ": Expected \"UserImageEntity\"");
        }
        this.vm = vm;
    }

    /**
     * A new, unsaved image without data in the repository.
     */
    public MTImageImpl(MTStoreImpl store, String uuid, long repositoryID) {
        super(store);
        vm = new ValueMap(ValueMap.Type.FULL, "UserImageEntity");
        // An ID of 0 marks an image that is not yet stored; remove sets it back to 0.
        vm.putLong(ImageService.Key.ID, 0L);
        vm.putString(ImageService.Key.UUID, validate(uuid));
        vm.putString(ImageService.Key.NAME, "");
        // The data key is present but null, so getImageData returns null until setImageData is
        // called.
        vm.putByteArray(ImageService.Key.IMAGE_DATA, null);
        vm.putLong(ImageService.Key.REPOSITORY_ID, repositoryID);
    }

    @Override
    public Long getID() {
        return vm.getLong(ImageService.Key.ID);
    }

    @Override
    public String getUUID() {
        return vm.getString(ImageService.Key.UUID);
    }

    @Override
    public void setUuid(String uuid) {
        vm.putString(ImageService.Key.UUID, validate(uuid));
    }

    @Override
    public String getName() {
        return vm.getString(ImageService.Key.NAME);
    }

    @Override
    public void setName(String name) {
        vm.putString(ImageService.Key.NAME, validate(name));
    }

    @Override
    public byte[] getImageDataAsBytes() {
        return vm.getByteArray(ImageService.Key.IMAGE_DATA);
    }

    /**
     * @return the decoded image, or null when there is no data or it is no readable image
     */
    @Override
    public BufferedImage getImageData() {
        byte[] data = getImageDataAsBytes();
        if (data == null) {
            return null;
        }
        try {
            // ImageIO.read returns null when no installed reader recognizes the bytes, so
            // unreadable data yields null just as an IOException does.
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Stores the image as PNG; null removes the data.
     */
    @Override
    public void setImageData(BufferedImage image) {
        if (image == null) {
            vm.putByteArray(ImageService.Key.IMAGE_DATA, null);
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The encoding is written to an in-memory buffer, and the bytes are stored only after
            // it completes.
            ImageIO.write(image, "png", out);
            vm.putByteArray(ImageService.Key.IMAGE_DATA, out.toByteArray());
        } catch (IOException ex) {
            // Wrapped unchecked, so the setter declares no checked exception.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void save() throws MTAccessException {
        vm.assertFull();
        try {
            // The server returns the stored ID, for example a new image's 0 becomes its assigned
            // ID, which later getID and remove calls depend on.
            vm.putLong(ImageService.Key.ID, service(ImageService.class).saveImage(vm));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving image:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * The image becomes new again, so a later save stores it anew.
     */
    @Override
    public void remove() throws MTAccessException {
        try {
            List<Long> ids = new ArrayList<>();
            ids.add(getID());
            service(ImageService.class).removeImages(ids);
            vm.putLong(ImageService.Key.ID, 0L);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing image:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        return vm;
    }

    /**
     * A new image is looked up by its UUID, since it had no ID when the batch was sent.
     */
    @Override
    public void postBulkSave(BulkOperationResult result) {
        // The result is searched by UUID; when it has no ID for this UUID, the current ID stays
        // unchanged.
        Long id = result.getID(getUUID());
        if (id != null) {
            vm.putLong(ImageService.Key.ID, id);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTImage) {
            String uuid = getUUID();
            // Matches any MTImage with the same non-null UUID; when the UUID is null, the image
            // equals only itself, and hashCode then gives 0.
            return this == obj || (uuid != null && uuid.equals(((MTImage) obj).getUUID()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        String uuid = getUUID();
        return uuid == null ? 0 : uuid.hashCode();
    }
}
