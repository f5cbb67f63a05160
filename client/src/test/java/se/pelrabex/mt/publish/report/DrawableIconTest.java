/*
 * Checks that a report icon paints its drawable with the colour transformer that the repository's
 * current colour scheme gives for the icon's symbol variant. Dynamic proxies implement the store,
 * repository, scheme and renderer. The renderer proxy does nothing but record the sixth argument
 * it gets in render, and the test expects that object to be the very transformer the scheme
 * answers.
 */
package se.pelrabex.mt.publish.report;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol's icon in a report, painted in the repository's colour scheme.
 */
class DrawableIconTest {

    /** A stand-in of the interface whose named methods answer as given, the others null. */
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        // Methods are looked up by name alone, so overloads share one answer; equals, hashCode and
        // toString also go through the map and answer null unless they are named in it.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName())));
    }

    @Test
    void iconIsPaintedWithColourSchemeOfItsVariant() {
        SymbolVariant variant = stub(SymbolVariant.class, Map.of());
        MTColorTransformer transformer = stub(MTColorTransformer.class, Map.of());
        // The scheme answers the transformer only for getTransformer called with this exact
        // variant object, compared by identity; any other variant or method gives null, so a wrong
        // lookup shows up as null in the final assertion.
        MTColorScheme scheme = (MTColorScheme) Proxy.newProxyInstance(MTColorScheme.class.getClassLoader(),
                new Class<?>[] {MTColorScheme.class},
                (proxy, method, args) -> method.getName().equals("getTransformer") && args[0] == variant ? transformer : null);
        MTStore store = stub(MTStore.class, Map.of("getCurrentRepository",
                stub(MTRepository.class, Map.of("getCurrentColorScheme", scheme))));
        AtomicReference<Object> used = new AtomicReference<>();
        DrawableRenderer<?> renderer = (DrawableRenderer<?>) Proxy.newProxyInstance(DrawableRenderer.class.getClassLoader(),
                new Class<?>[] {DrawableRenderer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("render")) {
                        // Index 5 is the sixth argument of render; it is kept without any type
                        // check, and a later render call would overwrite it.
                        used.set(args[5]);
                    }
                    return null;
                });

        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // paintIcon gets no component, only the graphics of a 16 x 16 ARGB image at the origin,
        // which matches the icon's 16 x 16 size at scale 1.
        new DrawableIcon(store, renderer, stub(Drawable.class, Map.of()), new Dimension(16, 16), 1f, variant)
                .paintIcon(null, g, 0, 0);
        g.dispose();

        assertSame(transformer, used.get());
    }
}
