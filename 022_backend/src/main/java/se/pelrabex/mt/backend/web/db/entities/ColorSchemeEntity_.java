/*
 * Declares the JPA static metamodel for ColorSchemeEntity: five typed attributes that the
 * persistence provider fills in, so Criteria queries can refer to those fields without strings.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ColorSchemeEntity.class)
public class ColorSchemeEntity_ {

	public static volatile SingularAttribute<ColorSchemeEntity, Boolean> defaultColorScheme;
	public static volatile SingularAttribute<ColorSchemeEntity, Long> id;
	public static volatile SingularAttribute<ColorSchemeEntity, String> schemeData;
	public static volatile SingularAttribute<ColorSchemeEntity, String> title;
	public static volatile SingularAttribute<ColorSchemeEntity, String> uuid;

}
