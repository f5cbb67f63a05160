/*
 * An OSGi-style component whose refinement offers a single choice among the repository's lists,
 * keyed by UUID. setSession must run before activate, because activate and deactivate read the
 * store through the AtomicReference and would throw NullPointerException if it were unset.
 * activate seeds the relations map from findRelativeLists and registers a listener that keeps the
 * map updated as lists are added and removed. Each template build takes a locked snapshot of the
 * map and wraps every list in a RelationOption that shares the live extensions set. It then picks
 * one of three column layouts.
 */
package se.pelrabex.mt.option.attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.repository.session.RepositorySession;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.xml.refinement.RefinementTemplate;
import se.pelrabex.mt.xml.refinement.XMLRefinement;
import se.pelrabex.mt.xml.refinement.builder.TemplateBuilder;
import se.pelrabex.mt.xml.refinement.builder.Validator;

public class RelationAttributeDataType implements AttributeDataType {
    /**
     * Set by setSession and read by activate and deactivate.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    public static final String ID = "se.pelrabex.relation.attribute";
    /**
     * Maps list UUID to list. Iteration must hold this map's lock, as Collections.synchronizedMap
     * requires for its views.
     */
    private final Map<String, MTList> relations = Collections.synchronizedMap(new HashMap<>());
    private final Set<ModelExtension> extensions = Collections.synchronizedSet(new CopyOnWriteArraySet<>());

    private final MTListListener listListener = new MTListListener() {

        public void listAdded(MTList list, MTRepository repository) {
            // Static lists are not added when the store reports them. Removal drops the UUID in
            // every case.
            if (!list.isStatic()) {
                relations.put(list.getUUID(), list);
            }
        }

        public void listRemoved(MTList list, MTRepository repository) {
            relations.remove(list.getUUID());
        }

        // Changes to a list need no action, because options read the list's title and UUID when
        // they are asked.
        public void listChanged(MTList list, ListChangeEvent evt) {
        }
    };

    @Override
    public String getID() {
        return ID;
    }

    public LocalizationHint getLocalizationHint() {
        return LocalizationHint.NONE;
    }

    public String getName(final Locale l) {
        return ResourceBundle.getBundle("i18n", l).getString("relation.data.type.name");
    }

    public Refinement createDefaultRefinement() {
        return new XMLRefinement(createRelationRefinement(false), "");
    }

    @Override
    public Refinement createRefinement(final String refinement) {
        // Detects text that was saved from the "no lists" layout: it contains that column and the
        // value EmptyRefinementOption returns, and it has no relation-type column. A null argument
        // throws NullPointerException at contains.
        boolean hasNoRelationSet =
                refinement.contains("no-relations-available")
            &&  refinement.contains("00000000-0000-0000-0000-000000000000")
            && ! refinement.contains("relation-type-column");
        return new XMLRefinement(createRelationRefinement(hasNoRelationSet), refinement);
    }

    /**
     * Relation attributes are derived information.
     *
     * @return always true
     */
    public boolean isDerivedInformation() {
        // Always true, because relation attributes are derived information.
        return true;
    }

    @SuppressWarnings("unused")
    protected void activate(final ComponentContext cc) {
        store.get().getCurrentRepository().findRelativeLists()
            .forEach(r -> relations.put(r.getUUID(), r));
        store.get().addListListener(listListener);
    }

    @SuppressWarnings("unused")
    protected void deactivate(final ComponentContext cc) {
        store.get().removeListListener(listListener);
        relations.clear();
        // Extensions are cleared as well, so a later activate starts with no icon sources until
        // they are added again.
        extensions.clear();
    }

    private RefinementTemplate createRelationRefinement(final boolean hasNoRelationSet) {
        Validator validationMethod = (row, column, value, isNewRow, l, locale) -> "";

        List<RefinementOption> options = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        // Keys are copied in map order, while options are sorted by label. keys.get(0) is
        // therefore not necessarily the first option shown.
        synchronized (relations) {
            relations.values().forEach(r -> options.add(new RelationOption(r, extensions)));
            keys.addAll(relations.keySet());
            // Sorts by each list's title; RelationOption ignores the locale.
            options.sort(Comparator.comparing(o -> o.getLabel(Locale.getDefault())));
        }

        TemplateBuilder builder = new TemplateBuilder("se.pelrabex.option.refinement")
                .localise((locale, s) -> ResourceBundle.getBundle("i18n", locale).getString(s))
                .name("relation.refinement.name")
                .description("relation.refinement.description")
                .element("relation")
                .cardinality(1)
                .validate(validationMethod);

        // With no lists, the only column is "no-relations-available". It offers just the empty
        // option and defaults to the localised "no results" text.
        if (options.isEmpty()) {
            List<RefinementOption> emptyOps = new ArrayList<>();
            emptyOps.add(new EmptyRefinementOption());
            return builder
                    .elementDescription("relation.editor.no.results.description")
                    .column("no-relations-available")
                        .columnName("relation.refinement.column.type")
                        .stringDefaults(row -> ResourceBundle.getBundle("i18n").getString("relation.editor.no.results"))
                        .options(emptyOps)
                        .type(RefinementElement.Type.STRING)
                    .build();
        } else if (hasNoRelationSet) {
            // Putting the empty option first lets text saved in the "no lists" layout still match
            // an option, and it also becomes the default.
            options.add(0, new EmptyRefinementOption());
            return builder
                    .elementDescription("relation.refinement.element.description")
                    .column("relation-type-column")
                        .columnName("relation.refinement.column.type")
                        .stringDefaults(row -> options.get(0).getValue())
                        .options(options)
                        .type(RefinementElement.Type.STRING)
                    .build();
        } else {
            // The default is the first UUID in map iteration order.
            return builder
                    .elementDescription("relation.refinement.element.description")
                    .column("relation-type-column")
                        .columnName("relation.refinement.column.type")
                        .stringDefaults(row -> keys.get(0))
                        .options(options)
                        .type(RefinementElement.Type.STRING)
                    .build();
        }
    }

    @SuppressWarnings("unused")
    protected void setSession(final RepositorySession session) {
        this.store.set(session.getStore());
    }

    protected void addModelExtension(final ModelExtension ext) {
        extensions.add(ext);
    }

    protected void removeModelExtension(final ModelExtension ext) {
        extensions.remove(ext);
    }

    @Override
    public String toString() {
        return "Relation attribute type";
    }

    /**
     * The single option shown when no list can be chosen. Its fixed value is what createRefinement
     * looks for.
     */
    private static class EmptyRefinementOption implements RefinementOption {

        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/error.png"));
        }

        @Override
        public String getLabel(final Locale l) {
            return ResourceBundle.getBundle("i18n", l).getString("relation.editor.no.results");
        }

        @Override
        public String getValue() {
            return "00000000-0000-0000-0000-000000000000";
        }

    }

}
