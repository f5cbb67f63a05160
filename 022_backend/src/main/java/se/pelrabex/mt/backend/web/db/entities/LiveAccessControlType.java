/*
 * Access rule kinds, stored by name in `LiveAccessControlEntity.accessType`.
 */
package se.pelrabex.mt.backend.web.db.entities;

public enum LiveAccessControlType {
    OPEN, IP_RANGE, AD_GROUP, OIDC
}
