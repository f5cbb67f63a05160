package se.pelrabex.bpmn.types;

import java.util.Locale;
import java.util.Optional;

import se.pelrabex.bpmn.Babel;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

/**
 * Model type identity for the BPMN model.
 *
 */
public class BPMNModel implements ModelType
{
	/**
	 * ID string.
	 */
	public static final String ID				= "BPMN_MODEL";

	/**
	 * The model family for the model type.
	 */
	private final ModelFamily	family;


	/**
	 * Instantiate a new POJO representing the model type.
	 *
	 * @param family The {@link ModelFamily} that defines the model type.
	 */
	public BPMNModel(ModelFamily family)
	{
		// The family also decides the defining extension reported by definedBy().
		this.family = family;
	}


	@Override
	public ModelFamily getFamily()
	{
		return this.family;
	}


	@Override
	public String getID()
	{
		return ID;
	}


	@Override
	public String getName()
	{
		return Babel.getInstance().getString("bpmn.model");
	}


	@Override
	public String getName(Locale locale)
	{
		return Babel.getInstance().getString("bpmn.model", locale);
	}


	@Override
	public ModelExtension definedBy()
	{
		// Follows the family passed in. For the BPMN family this is the BPMN extension.
		return this.family.definedBy();
	}


	@Override
	public Optional<String> getDescription()
	{
		// The description is always present. Optional.of throws if the lookup yields null.
		return Optional.of(Babel.getInstance().getString("bpmn.modeldescription"));
	}
}
