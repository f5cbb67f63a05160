package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import javax.imageio.ImageIO;

import se.pelrabex.mt.backend.dto.MtbUserImageDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.UserImageEntity;
import se.pelrabex.mt.backend.web.utils.Transforms;

/**
 * Manages repository images. Every create, update or delete moves the repository's last-modified
 * date forward.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class UserImageBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    @Inject
    private AccessBean accessBean;

    @Inject
    private LoggingBean loggingBean;

    @Inject
    private RepositoryBean repositoryBean;

    /**
     * Queries the system for image entities with a given uuid and repository id
     *
     * @param repositoryID id of the repository
     * @param imageUuid to get
     *
     * @return image entity if found, otherwise null
     */
    public UserImageEntity getUserImageByUuid(Long repositoryID, UUID imageUuid) {
        // Returns null instead of throwing, so callers must check the result.
        try {
            return entityManager.createNamedQuery("QueryService.imageByUuid", UserImageEntity.class)
                .setParameter("repositoryID", repositoryID)
                .setParameter("imageUuid", imageUuid.toString())
                .getSingleResult();
        }
        catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * Create new user image in the repository.
     *
     * @param repositoryUuid of the repository.
     * @param dto containing image data.
     * @return new user image data.
     */
    public MtbUserImageDto createUserImage(UUID repositoryUuid, MtbUserImageDto dto) {

        // check if repository exists
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        // check access rights
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException();
        }

        UserImageEntity newUserImage = new UserImageEntity();

        // image title
        dto.getTitle().ifNotProvided(() -> {
            throw new BadRequestException("Title is missing when creating image.");
        }).ifProvided(newUserImage::setImageName);

        // image content
        dto.getContent().ifNotProvided(() -> {
            throw new BadRequestException("Image content is missing when creating image.");
        }).map(this::validateContent).ifProvided(newUserImage::setImageData);

        newUserImage.setRepositoryEntity(repository);
        // Truncated to whole seconds, so 12:00:05.987 is stored as 12:00:05.
        repository.setLastModifiedDate(Instant.now().truncatedTo(ChronoUnit.SECONDS));
        entityManager.persist(newUserImage);

        loggingBean.logCreate(UserImageEntity.class.getSimpleName(), newUserImage.getUuid());

        return userImageDtoFrom(newUserImage);
    }

    /**
     * Update image data if provided.
     *
     * @param repositoryUuid of the repository containing the image.
     * @param imageUuid of the image to update.
     * @param dto containing updated data.
     */
    public void updateUserImage(UUID repositoryUuid, UUID imageUuid, MtbUserImageDto dto) {
        // repository exists?
        repositoryBean.validateAndGetRepository(repositoryUuid);

        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException();
        }

        validateImageExists(repositoryUuid, imageUuid);

        UserImageEntity userImage = getUserImage(repositoryUuid, imageUuid);

        // neither title or content provided
        if (dto.getTitle().isNotProvided() && dto.getContent().isNotProvided()) {
            throw new BadRequestException("Title or content must be provided.");
        }
        // title provided
        dto.getTitle().ifProvided(userImage::setImageName);

        // content provided
        dto.getContent()
                .map(this::validateContent)
                .ifProvided(userImage::setImageData);

        // The repository date moves even when only the title changed.
        userImage.getRepositoryEntity().setLastModifiedDate(Instant.now().truncatedTo(ChronoUnit.SECONDS));
        loggingBean.logUpdate(UserImageEntity.class.getSimpleName(), imageUuid.toString());
    }

    /**
     * Delete image from repository.
     *
     * @param repositoryUuid of the repository containing the image.
     * @param imageUuid of the image to delete.
     */
    public void deleteUserImage(UUID repositoryUuid, UUID imageUuid) {
        // getUserImage also checks that the repository exists and that access is allowed. An
        // unknown image gives NotFound.
        UserImageEntity userImage = getUserImage(repositoryUuid, imageUuid);
        RepositoryEntity repository = userImage.getRepositoryEntity();

        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException();
        }

        // Vertex references are cleared in a bulk update before the image is removed, so no vertex
        // in this repository still names it.
        clearVertexImageReferences(repository, imageUuid);
        entityManager.remove(userImage);
        repository.setLastModifiedDate(Instant.now().truncatedTo(ChronoUnit.SECONDS));
        loggingBean.logDelete(UserImageEntity.class.getSimpleName(), imageUuid.toString());
    }

    /**
     * Get user image object.
     */
    private UserImageEntity getUserImage(UUID repositoryUuid, UUID imageUuid) {
        // repository exists?
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        // check access rights
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException();
        }

        UserImageEntity userImageEntity = getUserImageByUuid(repository.getId(), imageUuid);

        if (userImageEntity == null) {
            throw new NotFoundException("Image with uuid " + imageUuid + " does not exist.");
        }

        return userImageEntity;
    }

    /**
     * Checks if image exists in specified repository.
     *
     * @throws NotFoundException if image is not found.
     */
    private void validateImageExists(UUID repositoryUuid, UUID imageUuid) {
        getUserImage(repositoryUuid, imageUuid);
    }

    /**
     * Clear references to the image from vertices in specified repository.
     */
    public int clearVertexImageReferences(RepositoryEntity repository, UUID imageUuid) {
        // Vertices refer to images as "mt:image/" plus the uuid. The return value is the number of
        // rows updated.
        final String storedImageName = "mt:image/" + imageUuid;
        return entityManager.createNamedQuery("VertexEntity.clearImageReferencesInRepository")
                .setParameter("imageName", storedImageName)
                .setParameter("repositoryId", repository.getId())
                .executeUpdate();
    }

    /**
     * Check for Base64-encoded string containing readable image data.
     *
     * @throws BadRequestException if conditions above are not met.
     */
    public byte[] validateContent(String encodedString) {
        // Every IllegalArgumentException raised in this block, including the image checks, is
        // rethrown as BadRequestException.
        try {
            byte[] decoded = Transforms.base64Decode(encodedString.getBytes(StandardCharsets.UTF_8));
            if (decoded == null) {
                throw new IllegalArgumentException("Content is null");
            }
            // check that the data can be read as an image
            try (ByteArrayInputStream bais = new ByteArrayInputStream(decoded)) {
                // ImageIO.read returns null when no registered reader recognises the data.
                BufferedImage image = ImageIO.read(bais);
                if (image == null) {
                    throw new IllegalArgumentException("Unsupported image format. Valid formats are: PNG, JPEG, GIF, BMP, WBMP.");
                }
                return decoded;
            }
            catch (IOException ex) {
                throw new IllegalArgumentException("Content does not contain valid image data.");
            }
        }
        catch (IllegalArgumentException ex) {
            throw new BadRequestException("Content is not a valid Base64 encoded string.");
        }
    }

    /**
     * Create {@code MtbUserImageDto} from {@code UserImageEntity}
     *
     * @param userImageEntity to use as source.
     * @return Built user image DTO object.
     */
    private MtbUserImageDto userImageDtoFrom(UserImageEntity userImageEntity) {

        MtbUserImageDto userImageDto = new MtbUserImageDto();
        userImageDto.setUuid(UUID.fromString(userImageEntity.getUuid()));
        userImageDto.setTitle(InputField.ofNullable(userImageEntity.getImageName()));
        // Content is returned Base64-encoded, the same form that create and update accept.
        userImageDto.setContent(InputField.ofNullable(Transforms.base64Encode(userImageEntity.getImageData())));

        return userImageDto;
    }

}
