/*
 * Turns a checklist attribute's stored value, a "|"-separated list of keys, into the display
 * values found for those keys in the refinement, then shows them as text or a label. prepare
 * builds the ChecklistPreparation that the comparator, stringPresentation and createSwingPresenter
 * later cast and read. Sorting and display both work from that preparation's set of selected
 * values.
 */
package se.pelrabex.mt.option.presenter;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.option.attribute.ChecklistType;
import se.pelrabex.mt.tools.text.GenericAlphaNumComparator;
import se.pelrabex.mt.xml.refinement.XMLRefinement;

public class ChecklistPresenter
		implements AttributePresenter
{
	@Override
	public boolean isSupported(AttributeDataType type)
	{
		return type.getID().equals("se.pelrabex.checklist.attribute");
	}

	@Override
	public String getName()
	{
		return "Checklist presenter";
	}

	@Override
	public String getID()
	{
		return "se.pelrabex.checklist.attribute.presenter";
	}

	@Override
	public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes()
	{
		return EnumSet.of(AttributeWidget.WidgetType.CELL);
	}

	@Override
	public PreparedAttribute prepare(String selectedKeys,
			String refinement, AttributeDataType dataType,
			String valueHolderUUID)
	{
		// The refinement is normalized first, so the template, the lookup and the stored
		// preparation all use the converted form.
		refinement = ChecklistType.convertIfOldFormat(refinement);
		XMLRefinement ref = new XMLRefinement(ChecklistType.createChecklistTemplate(refinement), refinement);
		// Only the first element is consulted; its rows hold a key in column 0 and a display value
		// in column 1.
		RefinementElement re = (RefinementElement)ref.getElements().get(0);
		
		Collection<String> selectedValues = new HashSet<>();
		
		if (selectedKeys != null)
		{
			if (selectedKeys.trim().isEmpty() == false)
			{
				// Example: "a|c" gives keys a and c, and each takes the value of the first row
				// whose column 0 equals it. Keys with no matching row are dropped, and repeated
				// values collapse because they go into a HashSet.
				String[] ks = selectedKeys.split("\\|");
				
				for (String k : ks)
				{
					for (int i = 0; i < re.getRowSize(); i++)
					{
						if (re.getValueAt(i, 0).equals(k))
						{
							selectedValues.add((String)re.getValueAt(i, 1));
							break;
						}
					}
				}
			}
		}
		
		// When no key matched, the stored keys become "", so getValue never returns only unknown
		// keys.
		if (selectedValues.isEmpty())
		{
			return new ChecklistPreparation(dataType, refinement, "", new HashSet<>());
		}
		else
		{
			return new ChecklistPreparation(dataType, refinement, selectedKeys, selectedValues);
		}
	}

	@Override
	public Comparator<? extends PreparedAttribute> getComparator(String refinement,
			MTLanguage language, AttributeDataType dataType)
	{
		// The sort key is the selected values joined with commas, in the set's iteration order.
		return new GenericAlphaNumComparator(p -> ((ChecklistPreparation)p).getSelectedValues()
				.stream().collect(Collectors.joining(",")));
	}

	@Override
	public JComponent createSwingPresenter(PreparedAttribute prepared,
			AttributeWidget.WidgetType type)
	{
		return new JLabel(stringPresentation(prepared));
	}

	@Override
	public String stringPresentation(PreparedAttribute prepared)
	{
		if (prepared instanceof ChecklistPreparation == false)
		{
			throw new IllegalArgumentException("Attribute is not prepared by this presenter: " + prepared.getClass().getName());
		}
		
		ChecklistPreparation p = (ChecklistPreparation)prepared;
		
		// The set is empty only when prepare matched no key.
		if (p.getSelectedValues().isEmpty())
		{
			return " ";
		}
		else
		{
			// Blank values are left out of the display text but still count in the comparator's
			// sort key.
			return p.getSelectedValues().stream().filter(s -> s.trim().isEmpty() == false).collect(Collectors.joining(", "));
		}
	}
	
	/**
	 * getValue returns the raw key string, and getSelectedValues returns the looked-up display
	 * values.
	 */
	private static class ChecklistPreparation implements PreparedAttribute
	{
		private final AttributeDataType dataType;
		private final String refinement;
		private final String selectedKeys;
		private final Collection<String> selectedValues;
		
		public ChecklistPreparation(AttributeDataType dataType, String refinement,
				String selectedKeys, Collection<String> selectedValues)
		{
			this.dataType = dataType;
			this.refinement = refinement;
			this.selectedKeys = selectedKeys;
			this.selectedValues = selectedValues;
		}
		
		@Override
		public String getValue()
		{
			return selectedKeys;
		}

		@Override
		public String getRefinement()
		{
			return refinement;
		}

		@Override
		public AttributeDataType getDataType()
		{
			return dataType;
		}

		public Collection<String> getSelectedValues()
		{
			return selectedValues;
		}
	}

}
