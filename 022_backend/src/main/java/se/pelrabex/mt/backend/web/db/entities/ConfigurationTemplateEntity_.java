/*
 * JPA static metamodel for ConfigurationTemplateEntity. The persistence provider fills these
 * static attributes at startup, so Criteria queries can name id, title, uuid and config by typed
 * attribute rather than by string.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ConfigurationTemplateEntity.class)
public class ConfigurationTemplateEntity_ {

	public static volatile SingularAttribute<ConfigurationTemplateEntity, Long> id;
	public static volatile SingularAttribute<ConfigurationTemplateEntity, String> title;
	public static volatile SingularAttribute<ConfigurationTemplateEntity, String> uuid;
	public static volatile SingularAttribute<ConfigurationTemplateEntity, String> config;
}
