/*
 * Static JPA metamodel for ReportJobEntity, which the persistence provider fills so Criteria
 * queries can refer to report job attributes by type rather than by string.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

@StaticMetamodel(ReportJobEntity.class)
public class ReportJobEntity_
{

	/**
	 * Model, language and repository each appear twice, as a scalar id and as an entity attribute,
	 * so a query can filter by key or join.
	 */
	public static volatile SingularAttribute<ReportJobEntity, ChartModelEntity> modelEntity;
	public static volatile SingularAttribute<ReportJobEntity, LanguageEntity> languageEntity;
	public static volatile SingularAttribute<ReportJobEntity, Long> modelID;
	public static volatile SingularAttribute<ReportJobEntity, String> filePath;
	public static volatile SingularAttribute<ReportJobEntity, String> languageID;
	public static volatile SingularAttribute<ReportJobEntity, RepositoryEntity> repositoryEntity;
	public static volatile SingularAttribute<ReportJobEntity, String> uuid;
	public static volatile SingularAttribute<ReportJobEntity, LocalDateTime> createdAt;
	public static volatile SingularAttribute<ReportJobEntity, Long> repositoryID;
	public static volatile SingularAttribute<ReportJobEntity, Long> id;
	public static volatile SingularAttribute<ReportJobEntity, String> exportFormat;
	/**
	 * Predicates on status take the nested ReportJobEntity.Status type; createdAt and updatedAt
	 * take LocalDateTime.
	 */
	public static volatile SingularAttribute<ReportJobEntity, ReportJobEntity.Status> status;
	public static volatile SingularAttribute<ReportJobEntity, LocalDateTime> updatedAt;

}
