/*
 * Activates InfoModelingExtension with a configuration that makes INFORMATION_MODEL the only
 * available model type. For that type the configuration allows symbol type A, and for any other
 * argument it allows A and B. The core models offer A and B. The test joins the ids of the first
 * family's symbol types that the extension's own getSymbolTypes() lacks and expects exactly "A",
 * so B is not added through a model type that is not available.
 */
package se.pelrabex.mt.infomodeling.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.mt.PartTests.stub;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.infomodeling.rules.InfoModelingRules;

class InfoModelingExtensionTest {

    /** Only information models, which allow the core type A; B is a core type of the repository. */
    @Test
    void aDisabledModelTypeAddsNoCoreTypes() {
        RepositoryConfiguration configuration = (RepositoryConfiguration) Proxy.newProxyInstance(
                RepositoryConfiguration.class.getClassLoader(), new Class<?>[] {RepositoryConfiguration.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getAvailableModelTypes" -> Set.of("INFORMATION_MODEL");
                    // args is null for a call without arguments. That call, like any argument
                    // other than INFORMATION_MODEL, gets both A and B.
                    case "getAvailableSymbolTypes" -> args != null && "INFORMATION_MODEL".equals(args[0]) ? Set.of("A") : Set.of("A", "B");
                    default -> null;
                });
        InfoModelingExtension ext = new InfoModelingExtension();
        ext.bindConfiguration(configuration);
        ext.bindModelingRules(new InfoModelingRules());
        ext.bindCoreModels(stub(ModelExtension.class, Map.of("getSymbolTypes", List.of(
                stub(SymbolType.class, Map.of("getID", "A")), stub(SymbolType.class, Map.of("getID", "B"))))));
        // Activation comes after all the binds, which set the configuration, rules and core models
        // it reads.
        ext.activate(null);
        // Only the first family from the iterator is checked. The test fails if a B passes the
        // filter or if A is missing.
        assertEquals("A", ext.getFamilies().iterator().next().getSymbolTypes().stream()
                .filter(type -> !ext.getSymbolTypes().contains(type))
                .map(SymbolType::getID).collect(Collectors.joining(",")));
    }
}
