package se.pelrabex.bpmn.types;

import se.pelrabex.extensions.type.ModelExtension;

/**
 * Representation of a BPMN Association. This hooks up the BPMN
 * definition with
 * C3's built-in behaviors and types.
 *
 */
public class Association extends AbstractRelation
{
	/**
	 * ID for the type definition.
	 */
	public static final String ID			= "BPMN_ASSOCIATION";


	/**
	 * Create a new instance using the supplied {@link ModelExtension}.
	 *
	 * @param ext The extension that defines the semantics of this relation.
	 */
	public Association(ModelExtension ext)
	{
		super(ext);
	}


	@Override
	String getLanguageKey()
	{
		// Base key for the Babel lookups. "bpmn.associationFwd" and "bpmn.associationRev" must
		// also exist.
		return "bpmn.association";
	}


	@Override
	public String getID()
	{
		return ID;
	}
}
