package se.pelrabex.bpmn.types;

import se.pelrabex.extensions.type.ModelExtension;

/**
 * Representation of a BPMN Sequence Flow. This hooks up the BPMN
 * definition with
 * C3's built-in behaviors and types.
 *
 */
public class SequenceFlow extends AbstractRelation
{
	/**
	 * ID for the type definition.
	 */
	public static final String ID			= "BPMN_SEQUENCE_FLOW";


	/**
	 * Create a new instance using the supplied {@link ModelExtension}.
	 *
	 * @param ext The extension that defines the semantics of this relation.
	 */
	public SequenceFlow(ModelExtension ext)
	{
		super(ext);
	}


	@Override
	String getLanguageKey()
	{
		// Base key for the Babel lookups. "bpmn.sequenceFlowFwd" and "bpmn.sequenceFlowRev" must
		// also exist.
		return "bpmn.sequenceFlow";
	}


	@Override
	public String getID()
	{
		return ID;
	}
}
