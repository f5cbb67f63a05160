/*
 * Builds renderers for the concrete image exporters. The renderer service, the store and the
 * decorators arrive through the protected setters. They are held in atomic references and a
 * copy-on-write list, so other threads can replace them. createRenderer reads them on every call,
 * so the service and the store must be set before the first export. Each call yields a fresh
 * renderer bound to one model, one language and the current repository's colour scheme. When the
 * settings name them, it also gets a chosen subset of layers and decorators.
 */
package se.pelrabex.mt.renderer.export;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

/**
 * Writes model images with a renderer of the bound renderer service, in the colour scheme of the
 * open repository. The image settings "visibleLayers" (layer or layer type UUIDs) and
 * "disabledDecorators" (decorator UUIDs) choose what is drawn.
 */
public abstract class AbstractModelImageExporter implements ModelImageExporter {

    private final AtomicReference<RendererService> rendererService = new AtomicReference<>();
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    /**
     * Copy-on-write, so the stream in createRenderer iterates a stable snapshot even while
     * decorators are added or removed.
     */
    private final List<ModelDecorator> decorators = new CopyOnWriteArrayList<>();

    protected void setRendererService(RendererService rendererService) {
        this.rendererService.set(rendererService);
    }

    protected void setStore(MTStore store) {
        this.store.set(store);
    }

    protected void addModelDecorator(ModelDecorator decorator) {
        decorators.add(decorator);
    }

    protected void removeModelDecorator(ModelDecorator decorator) {
        decorators.remove(decorator);
    }

    protected RendererService getRendererService() {
        return rendererService.get();
    }

    /**
     * @return a renderer of the flavor, set up for the model in the language
     */
    protected <G> ModelRenderer<G> createRenderer(RendererFlavor flavor, MTCompleteModel model, MTLanguage language,
            Map<?, ?> properties) {
        ModelRenderer<G> renderer = rendererService.get().createModelRenderer(flavor);
        renderer.setModel(model);
        renderer.setColorScheme(store.get().getCurrentRepository().getCurrentColorScheme());
        renderer.setLanguages(List.of(language));
        // Without this setting setLayers is not called and the renderer keeps its own default.
        // Colons and commas both separate values, e.g. "a,b:c" gives {a, b, c}. A layer is kept if
        // its own UUID or its layer type's UUID is listed.
        Object layers = properties.get("visibleLayers");
        if (layers != null) {
            Set<String> visible = new HashSet<>(Arrays.asList(layers.toString().split("[:,]")));
            renderer.setLayers(model.getLayers().stream()
                    .filter(layer -> visible.contains(layer.getUUID())
                            || layer.getLayerType() != null && visible.contains(layer.getLayerType().getUUID()))
                    .collect(Collectors.toList()));
        }
        Object disabled = properties.get("disabledDecorators");
        if (disabled != null) {
            // Only colons separate here, so "x,y" is read as a single UUID. Unlisted decorators
            // stay on, and without the setting setDecorators is not called.
            List<String> off = Arrays.asList(disabled.toString().split(":"));
            renderer.setDecorators(decorators.stream()
                    .filter(decorator -> !off.contains(decorator.getUUID().toString()))
                    .collect(Collectors.toList()));
        }
        return renderer;
    }
}
