/*
 * Runtime method annotation carrying a related entity type, declared with the same shape as
 * StrongRelation.
 */
package se.pelrabex.mt.pluginutils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface WeakRelation {
    public Class type() default Object.class;
}
