package se.pelrabex.fieldsdrawable.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A field filter's symbol tag, as the field drawables match it against a vertex: the symbol's type
 * and variant.
 */
class FilteringFunctionsTest {

    /** A vertex whose symbol is of the type and the variant. */
    private static MTCompleteVertex vertex(String typeID, String variantID) {
        SymbolVariant variant = stub(SymbolVariant.class, Map.of("getID", variantID));
        MTCompleteSymbol symbol = stub(MTCompleteSymbol.class, Map.of("getTypeID", typeID, "getVariant", variant));
        return stub(MTCompleteVertex.class, Map.of("getSymbol", symbol, "getVariant", variant));
    }

    /** A stand-in of the interface whose named methods answer as given, the others null. */
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName())));
    }

    @Test
    void variantOnlyFilterMatchesSymbolsOfThatVariant() {
        MTCompleteVertex vertex = vertex("PROCESS", "SUBPROCESS");
        assertTrue(FieldFilter.create().symbol(Symbol.VARIANT_ID, "SUBPROCESS").match(vertex, List.of()));
        assertFalse(FieldFilter.create().symbol(Symbol.VARIANT_ID, "TASK").match(vertex, List.of()));
    }

    @Test
    void typeAndVariantFilterNeedsBoth() {
        MTCompleteVertex vertex = vertex("PROCESS", "SUBPROCESS");
        FieldFilter process = FieldFilter.create().symbol(Symbol.TYPE_ID, "PROCESS");
        assertTrue(process.symbol(Symbol.VARIANT_ID, "SUBPROCESS").match(vertex, List.of()));
        assertFalse(process.symbol(Symbol.VARIANT_ID, "TASK").match(vertex, List.of()));
        assertFalse(FieldFilter.create().symbol(Symbol.TYPE_ID, "EVENT").symbol(Symbol.VARIANT_ID, "SUBPROCESS")
                .match(vertex, List.of()));
    }
}
