package se.pelrabex.jpaqueryframework.ejb.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an API resource as a node of the query tree. The value is the node name used in query
 * paths, for example "repositories" in "repositories/{id}/models".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiNode {

    String value();
}
