package se.pelrabex.mt.backend.web;

import io.swagger.v3.core.filter.AbstractSpecFilter;
import io.swagger.v3.oas.models.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Leaves out of the API documentation the schemas that the scan makes for the persistence
 * entities and the query framework, which are internals and not part of the API. A schema is
 * named after the simple name of its class, so a schema is left out when a class of that name
 * exists in one of the excluded packages.
 */
public class ExcludePackageFilter extends AbstractSpecFilter {

    private static final List<String> EXCLUDED_PACKAGES = List.of(
            "se.pelrabex.mt.backend.web.db.entities",
            "se.pelrabex.jpaqueryframework.ejb");

    @Override
    public Optional<Schema> filterSchema(Schema schema, Map<String, List<String>> params,
                                         Map<String, String> cookies, Map<String, List<String>> headers) {
        if (schema.getName() != null && isExcluded(schema.getName())) {
            return Optional.empty();
        }
        return Optional.of(schema);
    }

    private static boolean isExcluded(String name) {
        for (String excludedPackage : EXCLUDED_PACKAGES) {
            try {
                Class.forName(excludedPackage + "." + name, false, ExcludePackageFilter.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError ex) {
                // no such class in this package
            }
        }
        return false;
    }
}
