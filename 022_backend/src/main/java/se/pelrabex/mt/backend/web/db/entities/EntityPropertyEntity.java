package se.pelrabex.mt.backend.web.db.entities;

/**
 * Marker interface for entity property entities.
 */
public interface EntityPropertyEntity {
}
