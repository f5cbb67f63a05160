/*
 * Reads and writes user images stored per repository, turning query rows into "UserImageEntity"
 * value maps with id, uuid, name, imageData and repositoryID. saveImage and removeImages check the
 * user's privileges on the repository through getPrivileges and set the repository's last-modified
 * date. The read methods do no privilege check.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.UserImageEntity;

public class DBImageService extends AbstractDBService implements ImageService {
    public DBImageService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public List<String> getImageUUIDs(long repositoryID) {
        return em.createNamedQuery("ImageService.uuidsInRepository").
            setParameter("repositoryID", repositoryID).
            getResultList();
    }

    /**
     * An empty id list returns an empty result without running the query. getImagesByUUIDs has no
     * such guard.
     */
    @Override
    public List<ValueMap> getImagesByIDs(List<Long> idList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ImageService.listByIds").
                setParameter("idList", idList).
                getResultList());
            while (rs.nextRow()) {
                ValueMap vm = createImage(rs);
                valueMaps.add(vm);
            }
        }
        return valueMaps;
    }

    @Override
    public List<ValueMap> getImagesByUUIDs(long repositoryID, List<String> uuidList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ImageService.listByUuids").
            setParameter("repositoryID", repositoryID).
            setParameter("uuidList", uuidList).
            getResultList());
        while (rs.nextRow()) {
            ValueMap vm = createImage(rs);
            valueMaps.add(vm);
        }
        return valueMaps;
    }

    /**
     * Rejects header maps and maps of any other entity type. Access is checked on the target
     * repository and, for an existing image, on its current repository as well. An id of 0, or one
     * with no row, creates a new image; otherwise the managed entity is updated in place and may
     * move to the target repository.
     */
    @Override
    public long saveImage(ValueMap vm) {
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"UserImageEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not an image value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        long repositoryID = vm.getLong("repositoryID");
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot create images in this repository");
        }
        UserImageEntity image = null;
        long imageID = vm.getLong("id");
        if (imageID != 0) {
            image = em.find(UserImageEntity.class, imageID);
            if (image != null && image.getRepositoryEntity() != null
                    && getPrivileges(image.getRepositoryEntity().getId()) == null) {
                throw new AccessDeniedException("User cannot modify images in this repository");
            }
        }
        if (image == null) {
            image = new UserImageEntity();
            // The id is reset so that an id with no matching row still leads to persist below
            // instead of updating a detached object.
            imageID = 0;
        }
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        image.setRepositoryEntity(rep);
        image.setUuid(vm.getString("uuid"));
        image.setImageName(vm.getString("name"));
        image.setImageData(vm.getByteArray("imageData"));
        if (imageID == 0) {
            em.persist(image);
        }
        rep.setLastModifiedDate(new Date());
        return image.getId();
    }

    @Override
    public void removeImages(Collection<Long> idList) {
        for (long id : idList) {
            UserImageEntity image = em.find(UserImageEntity.class, id);
            if (image != null) {
                if (image.getRepositoryEntity() != null
                        && getPrivileges(image.getRepositoryEntity().getId()) == null) {
                    throw new AccessDeniedException("User cannot remove images in this repository");
                }
                em.remove(image);
                // The repository is read from the removed entity, so the timestamp update still
                // reaches the owning repository after em.remove.
                image.getRepositoryEntity().setLastModifiedDate(new Date());
            }
        }
    }

    /**
     * Reads the columns in a fixed order: id, uuid, name, image data, repository id. Both
     * listByIds and listByUuids must select them in exactly that order.
     */
    private ValueMap createImage(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.FULL, "UserImageEntity");
        long imageID = rs.nextLong();
        map.putLong("id", imageID);
        map.putString("uuid", rs.nextStringNotNull());
        map.putString("name", rs.nextStringNotNull());
        map.putByteArray("imageData", rs.nextByteArray());
        map.putLong("repositoryID", rs.nextLong());
        return map;
    }
}
