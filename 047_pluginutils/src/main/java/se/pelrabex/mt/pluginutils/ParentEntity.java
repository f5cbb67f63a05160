/*
 * Runtime class annotation naming an entity's parent type, which EntityFactory follows to build
 * its chain up to the root.
 */
package se.pelrabex.mt.pluginutils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.TYPE)
public @interface ParentEntity {
    public Class type() default Object.class;
}
