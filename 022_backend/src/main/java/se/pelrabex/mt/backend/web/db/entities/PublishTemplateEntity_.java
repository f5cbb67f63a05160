/*
 * Static JPA metamodel for PublishTemplateEntity, giving Criteria queries typed handles to its
 * attributes.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PublishTemplateEntity.class)
public class PublishTemplateEntity_
{
	public static volatile SingularAttribute<PublishTemplateEntity, byte[]> templateData;
	public static volatile SingularAttribute<PublishTemplateEntity, Long> id;
	public static volatile SingularAttribute<PublishTemplateEntity, String> type;
	public static volatile SingularAttribute<PublishTemplateEntity, String> title;
	/**
	 * defaultPublishTemplate is a Boolean attribute, so a query can select the default template
	 * with a builder's isTrue predicate.
	 */
	public static volatile SingularAttribute<PublishTemplateEntity, Boolean> defaultPublishTemplate;
	public static volatile SingularAttribute<PublishTemplateEntity, String> uuid;
}
