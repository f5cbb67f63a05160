package se.pelrabex.bpmn.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.pelrabex.bpmn.Babel;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Identifier class for the BPMN family.
 *
 */
public class BPMNFamily	implements ModelFamily
{
	/**
	 * Family ID for BPMN
	 */
	public static final String		ID								= "BPMN";

	/**
	 * The defining BPMN extension.
	 */
	private final BPMNExtension	ext;

	/**
	 * The symbol types in the BPMN family.
	 */
	private final List<SymbolType>	symbolTypes	= new ArrayList<>();

	/**
	 * The relationship types in the BPMN family.
	 */
	private final List<EdgeType>		edgeTypes		= new ArrayList<>();


	/**
	 * Create a new {@link ModelFamily} instance representing the BPMN family.
	 * All list contents are initially set to empty.
	 *
	 * @param ext The {@link ModelExtension} instance that supplies the model
	 *     elements.
	 */
	public BPMNFamily(BPMNExtension ext)
	{
		this.ext = ext;
	}


	@Override
	public String getID()
	{
		return ID;
	}


	@Override
	public ModelExtension definedBy()
	{
		return this.ext;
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


	/**
	 * Add an {@link EdgeType} to the family. Adding the same item twice is not
	 * permitted.
	 *
	 * @param edgeType The {@link EdgeType} instance to add - {@code null} is
	 *     silently ignored.
	 *
	 * @return {@code true} if the type was added, {@code false} otherwise.
	 */
	@Override
	public boolean addEdgeType(EdgeType edgeType)
	{
		// contains() uses equals. Null is also rejected, so the list never holds null.
		if (this.edgeTypes.contains(edgeType) || edgeType == null)
		{
			return false;
		}

		this.edgeTypes.add(edgeType);
		return true;
	}


	/**
	 * Add a {@link SymbolType} to the family. Adding the same item twice is not
	 * permitted.
	 *
	 * @param symbolType The {@link SymbolType} instance to add - {@code null} is
	 *     silently ignored.
	 *
	 * @return {@code true} if the type was added, {@code false} otherwise.
	 */
	@Override
	public boolean addSymbolType(SymbolType symbolType)
	{
		// Same rules as for edge types: no duplicates by equals, and null is never stored.
		if (this.symbolTypes.contains(symbolType) || symbolType == null)
		{
			return false;
		}

		this.symbolTypes.add(symbolType);
		return true;
	}


	/**
	 * Get all edge types in the family. The returned list cannot be modified.
	 *
	 * @return A list of all edges in the model - may be empty, but never
	 *     {@code null}.
	 */
	@Override
	public List<EdgeType> getEdgeTypes()
	{
		// A read-only view: later additions show through, but callers cannot change the list.
		return Collections.unmodifiableList(this.edgeTypes);
	}


	/**
	 * Get all symbol types in the family. The returned list cannot be modified.
	 *
	 * @return A list of all symbol type in the model - may be empty, but never
	 *     {@code null}.
	 */
	@Override
	public List<SymbolType> getSymbolTypes()
	{
		return Collections.unmodifiableList(this.symbolTypes);
	}


	/**
	 * Remove an edge type from the family, assuming it was present in the first
	 * place.
	 *
	 * @param edgeType The type to remove - {@code null} is ignored.
	 *
	 * @return {@code true} iff the family was modified by the call.
	 */
	@Override
	public boolean removeEdgeType(EdgeType edgeType)
	{
		// Removes only the first equal element. Null returns false, since it is never stored.
		return this.edgeTypes.remove(edgeType);
	}


	/**
	 * Remove a symbol type from the family, assuming it was present in the first
	 * place.
	 *
	 * @param symbolType The type to remove - {@code null} is ignored.
	 *
	 * @return {@code true} iff the family was modified by the call.
	 */
	@Override
	public boolean removeSymbolType(SymbolType symbolType)
	{
		// Removes only the first equal element. Null returns false, since it is never stored.
		return this.symbolTypes.remove(symbolType);
	}


	@Override
	public boolean addModelType(ModelType modelType)
	{
		// This family holds no model types, so adding always fails. The BPMN model type is
		// registered with the core family instead.
		return false;
	}


	@Override
	public boolean removeModelType(ModelType modelType)
	{
		return false;
	}


	@Override
	public List<ModelType> getModelTypes()
	{
		// A new, always empty list on each call.
		return new ArrayList<>();
	}

	// OVERRIDDEN OBJECT FUNCTIONS


	@Override
	public int hashCode()
	{
		// The hash is constant, matching equality by ID only.
		return 7;
	}


	@Override
	public boolean equals(Object obj)
	{
		// Any ModelFamily with ID "BPMN" is equal to this one.
		return obj instanceof ModelFamily && ((ModelFamily) obj).getID().equals(ID);
	}
}
