/*
 * Disables minimal quoting on Swagger's shared YAML mapper, so every later YAML string value is
 * written quoted.
 */
package se.pelrabex.mt.backend.docs;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import io.swagger.v3.core.util.Yaml;

public final class OpenApiYaml {
    private OpenApiYaml() {
    }

    public static void preserveStringTypes() {
        ((YAMLFactory) Yaml.mapper().getFactory()).disable(YAMLGenerator.Feature.MINIMIZE_QUOTES);
    }
}
