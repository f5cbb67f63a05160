/*
 * Runtime method annotation marking a parent's accessor for children of the given type, which
 * EntityFactory selects and invokes.
 */
package se.pelrabex.mt.pluginutils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface StrongRelation {
    public Class type() default Object.class;
}
