/*
 * Groups decorators by symbol type id and exposes the group for the currently selected symbol
 * type. rebuildFrom replaces all contents from an XML document and skips decorators whose id is
 * not a UUID, while set replaces one group.
 */
package se.pelrabex.fieldsdrawable.ui.editor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jsoup.nodes.Document;

import se.pelrabex.extensions.type.SymbolType;

public class DecoratorListModel {
    private final Map<String, List<Decorator>> decorators = new HashMap<>();
    private SymbolType symbolType;

    public static DecoratorListModel from(Document decorators) {
        return new DecoratorListModel(decorators);
    }

    private DecoratorListModel(Document decorators) {
        this.rebuildFrom(decorators);
    }

    public void setSymbolType(SymbolType symbolType) {
        this.symbolType = symbolType;
    }

    public List<Decorator> getAllDecorators() {
        return this.decorators.values().stream()
            .flatMap(Collection::stream)
            .toList();
    }

    public boolean isDecoratorsAvailableFor(SymbolType symbolType) {
        return this.decorators.get(symbolType.getID()) != null && !this.decorators.get(symbolType.getID()).isEmpty();
    }

    /**
     * Returns a copy, so callers may reorder or edit it without touching the stored group; with no
     * type selected or no group for it, the list is empty.
     */
    public List<Decorator> getDecorators() {
        if (symbolType != null && decorators.containsKey(symbolType.getID())) {
            return new ArrayList<>(decorators.get(symbolType.getID()));
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * Replaces the whole group with a copy of the given list; an empty list keeps the key, but
     * isDecoratorsAvailableFor then reports false.
     */
    public void set(String symbolType, List<Decorator> decorators) {
        this.decorators.put(symbolType, new ArrayList<>(decorators));
    }

    /**
     * Clears first, so decorators absent from the new document disappear; within each group the
     * order follows the document.
     */
    public void rebuildFrom(Document decorators) {
        this.decorators.clear();
        decorators.select("decorator").stream()
            .map(Decorator::fromXML)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .forEach(decorator -> {
                var decoratorsForType = this.decorators.computeIfAbsent(decorator.getSymbolType(),
                    key -> new ArrayList<Decorator>());
                decoratorsForType.add(decorator);
            });
    }
}
