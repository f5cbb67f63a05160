package se.pelrabex.bpmn.types;

import java.util.Locale;

import se.pelrabex.bpmn.Babel;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;

/**
 * Base functionality for BPMN relationships.This is mainly needed by the
 * {@link se.pelrabex.extensions.type.EdgeType}s for returning the correct
 * names depending on locale. The way it would work otherwise is that we need
 * one <tt>.properties</tt> file per BPMN relation, as well as forward and
 * reverse names. This is supposed to stop that. It does so by providing default
 * implementations for the <tt>get*Name()</tt> functions, and declare a method
 * <tt>getLanguageKey()</tt> that must be supplied by extending classes. These
 * must then return a text key from the babel <tt>.properties</tt>.
 *
 */
public abstract class AbstractRelation implements EdgeType
{
	/**
	 * The model extension that defined the relation.
	 */
	private final ModelExtension	ext;


	/**
	 * Set the model extension that defined the relation.
	 *
	 * @param ext the extension that defines the relation.
	 */
	public AbstractRelation(ModelExtension ext)
	{
		this.ext = ext;
	}


	/**
	 * Get the babel key for the relationship type. This is used to determine
	 * which texts from the .properties file will be used for forward name,
	 * reverse name and name. The keys are used following the following
	 * pattern:
	 * <ul>
	 * <li>getForwardName: &lt;typekey&gt;Fwd</li>
	 * <li>getReverseName: &lt;typekey&gt;Rev</li>
	 * <li>getName: &lt;typekey&gt;</li>
	 * </ul>
	 *
	 * @return A text key to the current locale's .properties file. The referred to
	 * key must contain the concrete name of the BPMN relationship.
	 */
	abstract String getLanguageKey();


	@Override
	public String getForwardName()
	{
		// The forward name key is the type key plus "Fwd". For example, "bpmn.sequenceFlow"
		// becomes "bpmn.sequenceFlowFwd". The Locale overload must use the same suffix, or the two
		// names will differ.
		return Babel.getInstance().getString(getLanguageKey() + "Fwd");
	}


	@Override
	public String getForwardName(Locale locale)
	{
		return Babel.getInstance().getString(getLanguageKey() + "Fwd", locale);
	}


	@Override
	public String getReverseName()
	{
		// The reverse name key is the type key plus "Rev", e.g. "bpmn.messageFlowRev".
		return Babel.getInstance().getString(getLanguageKey() + "Rev");
	}


	@Override
	public String getReverseName(Locale locale)
	{
		return Babel.getInstance().getString(getLanguageKey() + "Rev", locale);
	}


	@Override
	public EdgeType getReverseType()
	{
		// No reverse edge type is supplied, so every subclass returns null unless it overrides
		// this.
		return null;
	}


	@Override
	public String getName()
	{
		// The plain name uses the bare key with no suffix, so the properties file needs three
		// entries per relation.
		return Babel.getInstance().getString(getLanguageKey());
	}


	@Override
	public String getName(Locale locale)
	{
		return Babel.getInstance().getString(getLanguageKey(), locale);
	}


	@Override
	public ModelExtension definedBy()
	{
		return this.ext;
	}
}
