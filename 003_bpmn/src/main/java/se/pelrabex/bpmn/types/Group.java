package se.pelrabex.bpmn.types;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import se.pelrabex.bpmn.Babel;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Representation of a BPMN Group, hooked up to the BPMN definition
 * comprising this extension.
 *
 */
public class Group implements SymbolType, SymbolVariant
{
	/**
	 * ID for the type definition.
	 */
	public static final String		ID	= "BPMN_GROUP";

	/**
	 * The model extension that defines the group.
	 */
	private final ModelExtension	ext;


	/**
	 * Initialize the Group instance with the supplied extension.
	 *
	 * @param ext The extension that defines the semantics of this symbol.
	 */
	public Group(ModelExtension ext)
	{
		this.ext = ext;
	}


	// SYMBOLTYPE INTERFACE


	@Override
	public SymbolType getGroupParent()
	{
		// A group is its own parent, its own type and its only variant.
		return this;
	}


	@Override
	public List<SymbolVariant> getVariants()
	{
		// A new mutable list on each call, holding only this instance.
		List<SymbolVariant> variants = new ArrayList<>();
		variants.add(this);
		return variants;
	}


	@Override
	public String getID()
	{
		return ID;
	}


	@Override
	public String getName()
	{
		return Babel.getInstance().getString("bpmn.group");
	}


	@Override
	public String getName(Locale locale)
	{
		return Babel.getInstance().getString("bpmn.group", locale);
	}


	@Override
	public ModelExtension definedBy()
	{
		return this.ext;
	}


	@Override
	public SymbolType getType()
	{
		return this;
	}


	@Override
	public Dimension getDefaultSize()
	{
		// The initial size is 100 by 100. Users may edit it, since isDefaultSizeEditable returns
		// true.
		return new Dimension(100, 100);
	}


	@Override
	public boolean isDefaultSizeEditable()
	{
		return true;
	}


	@Override
	public Optional<String> getDescription()
	{
		// The description is always present. Optional.of throws if the lookup yields null.
		return Optional.of(Babel.getInstance().getString("bpmn.groupdescription"));
	}
}
