package se.pelrabex.extensions.publish.custom;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the element of a custom publish configuration that a step type is read from, and the
 * element that an export step handles. Read by reflection at run time.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigStepElement {

    String tagName();
}
