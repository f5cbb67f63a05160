package se.pelrabex.bpmn.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.bpmn.Babel;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * Extension that provides a definition for BPMN conform models and diagrams.
 *
 */
public class BPMNExtension implements ModelExtension
{
	/**
	 * Key to the ID, name and description for this extension.
	 */
	public static final UUID	ID	= UUID.fromString("82bf0190-9c9a-11e4-bd06-0800200c9a66");

	/**
	 * Types from the core extensions that are overridden by BPM-specific types.
	 */
	private static final List<String> overriddenCoreTypes
																		= Arrays.asList("PROCESS", "ACTIVITY", "DECISION",
																										"BUSINESS_OBJECT", "CORE_DOCUMENT");


	/**
	 * Object for accessing the core extension, from which the BPMN extension
	 * builds.
	 */
	private final AtomicReference<ModelExtension>								coreTypes		= new AtomicReference<>();


	/**
	 * Object for accessing the configuration data - in effect the collection of
	 * all available model and symbol types.
	 */
	private final AtomicReference<RepositoryConfiguration>			configuration		= new AtomicReference<>();

	/**
	 * The modeling rules for BPMN models, bound by OSGi.
	 */
	private final AtomicReference<BpmnModelingRules>						modelingRules		= new AtomicReference<>();

	/**
	 * The extension's BPMN family.
	 */
	private final ModelFamily																	family	= new BPMNFamily(this);

	/**
	 * The model type represented by the extension.
	 */
	private final Map<String,ModelType>												modelTypes	= new HashMap<>();

	/**
	 * The symbol types represented by the extension.
	 */
	private final Map<String,SymbolType>											symbolTypes	= new HashMap<>();

	/**
	 * The edge types represented by the extension.
	 */
	private final Map<String,EdgeType>												relationTypes	= new HashMap<>();


	/**
	 * Needs core types, configuration and modeling rules bound before it runs. createTypes must
	 * come first, since it fills the model type map that is then registered.
	 */
	protected void activate(ComponentContext ctx)
	{
		this.createTypes();
		// The BPMN model types are added to the core extension's family with ID "CORE". If no such
		// family exists, nothing is registered.
		this.coreTypes.get().getFamilies().stream().filter(fam -> fam.getID().equals("CORE")).findAny()
				.ifPresent(fam -> this.modelTypes.forEach((key, modelType) -> fam.addModelType(modelType)));
	}


	protected void deactivate(ComponentContext ctx)
	{
		// Removes the same model types from the "CORE" family, which needs the core extension
		// still bound.
		this.coreTypes.get().getFamilies().stream().filter(fam -> fam.getID().equals("CORE")).findAny()
				.ifPresent(fam -> this.modelTypes.forEach((key, modelType) -> fam.removeModelType(modelType)));
	}


	@Override
	public UUID getUUID()
	{
		return ID;
	}


	@Override
	public String getName()
	{
		return Babel.getInstance().getString("bpmn.name");
	}


	@Override
	public String getName(Locale locale)
	{
		return Babel.getInstance().getString("bpmn.name", locale);
	}


	@Override
	public Collection<? extends ModelFamily> getFamilies()
	{
		// Always a one-element list holding the BPMN family.
		return Arrays.asList(this.family);
	}


	@Override
	public Collection<? extends ModelType> getModelTypes()
	{
		// A new list on each call, so callers cannot change the internal map.
		return new ArrayList<>(this.modelTypes.values());
	}


	@Override
	public Collection<? extends SymbolType> getSymbolTypes()
	{
		return new ArrayList<>(this.symbolTypes.values());
	}


	@Override
	public Collection<? extends EdgeType> getEdgeTypes()
	{
		return new ArrayList<>(this.relationTypes.values());
	}


	@Override
	public List<? extends EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to)
	{
		return new ArrayList<>();
	}


	@Override
	public boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to)
	{
		return false;
	}


	/**
	 * OSGi callback
	 */
	protected void bindCoreTypes(ModelExtension coreTypes)
	{
		this.coreTypes.set(coreTypes);
	}


	/**
	 * OSGi callback
	 */
	protected void unbindCoreTypes(ModelExtension coreTypes)
	{
		// Leaves the reference null, so activate, deactivate and createTypes need a new binding
		// before they run again.
		this.coreTypes.set(null);
	}


	/**
	 * Create the model, symbol and relation type instances in a consistent manner.
	 */
	private void createTypes()
	{
		// Stays empty when the configuration offers no BPMN model. The rules then reject every
		// core symbol in BPMN models.
		Collection<SymbolType> bpmnCoreTypes = new HashSet<>();
		// Nothing is created at all unless the repository configuration makes the BPMN model type
		// available.
		if (this.configuration.get().getAvailableModelTypes().contains(BPMNModel.ID))
		{
			this.modelTypes.put(BPMNModel.ID,new BPMNModel(this.family));
			// The core types are added in two steps: the overridden ones first, then the rest.
			Set<String> availableCoreTypes = this.configuration.get().getAvailableSymbolTypes(BPMNModel.ID).stream()
					.filter(type -> !"JOIN".equals(type)).collect(Collectors.toSet());
			// Load the overridden core types.
			this.coreTypes
					.get()
					.getSymbolTypes()
					.stream()
					.filter(type -> overriddenCoreTypes.contains(type.getID())
													&& availableCoreTypes.contains(type.getID()))
					.forEach(type -> {
						// Overridden core types are added first, so they come before the group and
						// the remaining core types in the family's list order.
						this.family.addSymbolType(type);
						bpmnCoreTypes.add(type);
					});
			// Load the BPMN specific groups.
			this.symbolTypes.put(Group.ID,new Group(this));
			// At this point the map holds only the group, so only it is added here.
			this.symbolTypes.values().stream().forEach(type -> this.family.addSymbolType(type));
			// Load the core types to be used for the BPMN model.
			this.coreTypes
					.get()
					.getSymbolTypes()
					.stream()
					.filter(type -> !overriddenCoreTypes.contains(type.getID())
													&& availableCoreTypes.contains(type.getID()))
					.forEach(type -> {
						// The remaining configured core types follow after the BPMN group.
						this.family.addSymbolType(type);
						bpmnCoreTypes.add(type);
					});
			// Load the edge types to be used in the diagram.
			this.relationTypes.put(SequenceFlow.ID,new SequenceFlow(this));
			this.relationTypes.put(MessageFlow.ID,new MessageFlow(this));
			this.relationTypes.put(Association.ID,new Association(this));
			this.relationTypes.values().stream().forEach(type -> this.family.addEdgeType(type));
		}

		// Holds the core types that are allowed in BPMN models.
		this.modelingRules.get().setBpmnCoreSymbols(bpmnCoreTypes);
	}


	// OVERRIDDEN OBJECT FUNCTIONS


	@Override
	public int hashCode()
	{
		// The hash is constant because equality depends only on the UUID, never on instance state.
		return 7;
	}


	@Override
	public boolean equals(Object obj)
	{
		// Any ModelExtension reporting the BPMN UUID counts as equal to this one.
		return obj instanceof ModelExtension && ((ModelExtension) obj).getUUID().equals(ID);
	}


	/**
	 * OSGi callback
	 */
	protected void bindConfiguration(RepositoryConfiguration configuration)
	{
		this.configuration.set(configuration);
	}

	/**
	 * OSGi callback
	 */
	protected void bindModelingRules(ModelingRules rules)
	{
		// Throws ClassCastException if the bound rules are not BpmnModelingRules.
		this.modelingRules.set((BpmnModelingRules) rules);
	}

}
