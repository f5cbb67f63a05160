/*
 * Static metamodel for SwimlaneModelEntity. It extends ChartModelEntity_, so inherited attributes
 * are reachable from the same class.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SwimlaneModelEntity.class)
public class SwimlaneModelEntity_ extends ChartModelEntity_ {

    public static volatile CollectionAttribute<SwimlaneModelEntity, SwimlaneSettingsEntity> swimlaneSettings;

}
