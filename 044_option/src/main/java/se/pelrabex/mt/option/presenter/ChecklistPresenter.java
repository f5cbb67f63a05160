/*
 * Turns stored checklist selections into display text for Swing cells and into a sort order.
 * prepare first converts the refinement from an older format where needed. It then matches the
 * pipe-separated selected keys against the refinement's key/label rows and keeps the matching
 * labels in a private ChecklistPreparation. The comparator and stringPresentation both read those
 * labels back, so they work only on attributes this class prepared.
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

public class ChecklistPresenter implements AttributePresenter {

  @Override
  public Comparator<? extends PreparedAttribute> getComparator(String refinement, MTLanguage language, AttributeDataType dataType) {
    // Sorts by the labels joined with commas; the labels sit in a HashSet, so the join follows
    // hash order rather than the order the keys were stored in.
    return new GenericAlphaNumComparator<ChecklistPreparation>((ChecklistPreparation p) -> {
      return p.getSelectedValues().stream().collect(Collectors.joining(","));
    });
  }

  @Override
  public JComponent createSwingPresenter(PreparedAttribute prepared, AttributeWidget.WidgetType type) {
    return new JLabel(stringPresentation(prepared));
  }

  public String stringPresentation(PreparedAttribute prepared) {
    // Any PreparedAttribute not built by prepare here is rejected with IllegalArgumentException.
    if (!(prepared instanceof ChecklistPreparation)) {
      throw new IllegalArgumentException("Attribute is not prepared by this presenter: " + prepared.getClass().getName());
    }
    ChecklistPreparation p = (ChecklistPreparation) prepared;
    if (p.getSelectedValues().isEmpty()) { // An empty string doesn't get any visual presentation
      return " ";
    } else {
      // Blank labels are dropped, so a selection whose labels are all whitespace joins to an empty
      // string rather than the single space.
      return p.getSelectedValues().stream().filter((s) -> {
        return !s.trim().isEmpty();
      }).collect(Collectors.joining(", "));
    }
  }

  @Override
  public boolean isSupported(AttributeDataType type) {
    return type.getID().equals("se.pelrabex.checklist.attribute");
  }

  @Override
  public String getName() {
    return "Checklist presenter";
  }

  @Override
  public String getID() {
    return "se.pelrabex.checklist.attribute.presenter";
  }

  @Override
  public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
    return EnumSet.of(AttributeWidget.WidgetType.CELL);
  }

  @Override
  public PreparedAttribute prepare(String selectedKeys, String refinement, AttributeDataType dataType, String valueHolderUUID) {
    // The refinement is normalized first, and the same converted text both builds the template and
    // is stored in the result, so later readers see one format.
    String convertedRefinement = ChecklistType.convertIfOldFormat(refinement);
    XMLRefinement ref = new XMLRefinement(ChecklistType.createChecklistTemplate(convertedRefinement), convertedRefinement);
    // In the first element, row i holds a key in column 0 and its label in column 1.
    RefinementElement allowed = ref.getElements().get(0);
    Collection<String> selectedValues = new HashSet<>();
    if (selectedKeys != null && !selectedKeys.trim().isEmpty()) {
      // split takes a regex, hence the escaped bar. For "a|c" against rows
      // (a,Red),(b,Green),(c,Blue) the labels Red and Blue are collected; keys with no row are
      // skipped, and repeated labels collapse in the set.
      for (String key : selectedKeys.split("\\|")) {
        for (int i = 0; i < allowed.getRowSize(); i++) {
          if (allowed.getValueAt(i, 0).equals(key)) {
            selectedValues.add(allowed.getValueAt(i, 1));
            break;
          }
        }
      }
    }
    // When no key matched, the stored value is reset to the empty string, so a value made only of
    // unknown keys is not carried forward.
    if (selectedValues.isEmpty()) {
      return new ChecklistPreparation(dataType, convertedRefinement, "", new HashSet<>());
    } else {
      return new ChecklistPreparation(dataType, convertedRefinement, selectedKeys, selectedValues);
    }
  }

  /**
   * Holds the raw key string and the resolved labels; the label collection is the set built in
   * prepare, returned by getSelectedValues without copying.
   */
  private static class ChecklistPreparation implements PreparedAttribute {

    private final AttributeDataType dataType;
    private final String refinement;
    private final String selectedKeys;
    private final Collection<String> selectedValues;

    public ChecklistPreparation(AttributeDataType dataType, String refinement, String selectedKeys, Collection<String> selectedValues) {
      this.dataType = dataType;
      this.refinement = refinement;
      this.selectedKeys = selectedKeys;
      this.selectedValues = selectedValues;
    }

    @Override
    public String getValue() {
      return selectedKeys;
    }

    @Override
    public String getRefinement() {
      return refinement;
    }

    @Override
    public AttributeDataType getDataType() {
      return dataType;
    }

    public Collection<String> getSelectedValues() {
      return selectedValues;
    }
  }
}
