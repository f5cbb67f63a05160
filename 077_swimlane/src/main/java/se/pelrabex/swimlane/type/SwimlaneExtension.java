/*
 * Adds the swimlane model type and its family to the modeling framework through bind, unbind,
 * activate and deactivate hooks. The core extension, the repository configuration and the rules
 * must all be bound before activate, since activate dereferences each of them. Activate reads the
 * configuration and creates the swimlane type if it is allowed. It copies every core edge type and
 * the allowed core symbol types into the family, hands the symbol list to the rules, then
 * registers the model types in the core family whose ID is CORE. Deactivate removes those types
 * again, and edge recommendations are delegated to the core extension.
 */
package se.pelrabex.swimlane.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * The Swimlane extension. This extension implements support for the swimlane
 * model.
 *
 */
public class SwimlaneExtension implements ModelExtension {

	/**
	 * The extension ID.
	 */
	private final UUID ID = UUID.fromString("e8aa3028-1359-4999-abd4-8021efe39cac");

	/**
	 * Keyed by model type ID and filled only by readTypes, so it holds at most the single
	 * SWIMLANE_MODEL entry.
	 */
	private final Map<String, ModelType> modelTypes = new HashMap<>();
	private final ModelFamily family = new SwimlaneFamily(this);

	/**
	 * Each AtomicReference holds the currently bound service; the unbind methods reset it to null,
	 * after which any method calling get() on it would throw a NullPointerException.
	 */
	private final AtomicReference<ModelExtension> core = new AtomicReference<>();
	private final AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<>();
	private final AtomicReference<SwimlaneRules> rules = new AtomicReference<>();

	protected void bindConfiguration(RepositoryConfiguration conf) {
		configuration.set(conf);
	}

	protected void bindCoreTypes(ModelExtension core) {
		this.core.set(core);
	}

	protected void unbindCoreTypes(ModelExtension core) {
		this.core.set(null);
	}

	protected void bindRules(ModelingRules rules) {
		// The cast means that binding rules of any class other than SwimlaneRules throws a
		// ClassCastException.
		this.rules.set((SwimlaneRules) rules);
	}

	protected void unbindRules(ModelingRules rules) {
		this.rules.set(null);
	}

	protected void activate(ComponentContext cc) {
		// The types must be read first, because the loop below registers whatever modelTypes
		// holds; if no family has the ID CORE, nothing is registered.
		readConfiguration();

		core.get().getFamilies().stream()
				.filter(fam -> fam.getID().equals("CORE"))
				.findAny()
				.ifPresent(fam -> {
					modelTypes.forEach((key, modelType) -> fam.addModelType(modelType));
				});
	}

	protected void deactivate(ComponentContext cc) {
		// Removes from the CORE family each type held in modelTypes; the map itself is left as it
		// is.
		core.get().getFamilies().stream()
				.filter(fam -> fam.getID().equals("CORE"))
				.findAny()
				.ifPresent(fam -> {
					modelTypes.forEach((key, modelType) -> fam.removeModelType(modelType));
				});
	}

	@Override
	public UUID getUUID() {
		return ID;
	}

	@Override
	public String getName() {
		return getName(Locale.getDefault());
	}

	@Override
	public String getName(Locale locale) {
		// Looks up the i18n bundle for the locale; a missing bundle or key throws
		// MissingResourceException.
		return ResourceBundle.getBundle("i18n", locale).getString("extension.name");
	}

	@Override
	public Collection<? extends ModelFamily> getFamilies() {
		// A new list is returned on each call, so callers may change it without affecting this
		// extension.
		return new ArrayList<>(Arrays.asList(family));
	}

	@Override
	public Collection<? extends ModelType> getModelTypes() {
		return new ArrayList<>(modelTypes.values());
	}

	@Override
	public Collection<? extends SymbolType> getSymbolTypes() {
		return new ArrayList<>();
	}

	@Override
	public Collection<? extends EdgeType> getEdgeTypes() {
		return new ArrayList<>();
	}

	@Override
	public List<? extends EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to) {
		return core.get().getEdgeRecommendations(from, to);
	}

	@Override
	public boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to) {
		return core.get().isEdgeRecommendationsForced(from, to);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		// A constant hash is consistent with equals, since any two equal extensions share the same
		// hash of 7.
		return 7;
	}

	@Override
	public boolean equals(Object obj) {
		// Any ModelExtension with the same UUID counts as equal, whatever its class.
		return (obj instanceof ModelExtension)
				? ((ModelExtension) obj).getUUID().equals(ID)
				: false;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// TYPE CREATION
	///////////////////////////////////////////////////////////////////////////////////////////
	private void readConfiguration() {
		readTypes();
	}

	private void readTypes() {

		// The swimlane type is created only when the configuration lists SWIMLANE_MODEL; the edge
		// and symbol copying below runs either way.
		Set<String> allowedModelTypes = configuration.get().getAvailableModelTypes();
		if (allowedModelTypes.contains("SWIMLANE_MODEL")) {
			modelTypes.put("SWIMLANE_MODEL", new SwimlaneType(this, family));
		}

		core.get().getEdgeTypes().stream().forEach(type -> family.addEdgeType(type));

		// Only core symbol types whose ID is in the set allowed for SWIMLANE_MODEL join the
		// family.
		Set<String> allowedIds = configuration.get().getAvailableSymbolTypes("SWIMLANE_MODEL");
		core.get().getSymbolTypes().stream()
				.filter(type -> allowedIds.contains(type.getID()))
				.forEach(type -> family.addSymbolType(type));
		// The rules take their own copy of this list, so symbol types added to the family later do
		// not reach them.
		rules.get().setAllowedSymbols(family.getSymbolTypes());
	}
}
