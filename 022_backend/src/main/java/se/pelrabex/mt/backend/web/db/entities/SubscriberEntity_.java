/*
 * Static metamodel exposing the id shared by all subscriber subclasses.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SubscriberEntity.class)
public abstract class SubscriberEntity_ {
    
    public static volatile SingularAttribute<SubscriberEntity, Long> id;

}
