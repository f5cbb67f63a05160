/*
 * Presents single-choice option attributes in Swing cells. prepare converts the refinement from an
 * older format where needed. It then looks the stored key up among the refinement's key/label rows
 * and returns an attribute whose value is the label. The comparator, the combo box presenter and
 * stringPresentation all work on that label, not on the key.
 */
package se.pelrabex.mt.option.presenter;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.option.attribute.OptionType;
import se.pelrabex.mt.tools.text.GenericAlphaNumComparator;
import se.pelrabex.mt.xml.refinement.XMLRefinement;

public class OptionPresenter implements AttributePresenter {

  @Override
  public Comparator<? extends PreparedAttribute> getComparator(String refinement, MTLanguage language, AttributeDataType dataType) {
    // Compares by getValue, which after prepare holds the label, so rows sort by the text the user
    // sees.
    return new GenericAlphaNumComparator<>(p -> p.getValue());
  }

  @Override
  public JComponent createSwingPresenter(PreparedAttribute prepared, AttributeWidget.WidgetType type) {
    String value = prepared.getValue();
    if (value == null || value.isEmpty()) {
      return new JComboBox<>(new Object[]{" "}); // a blank entry in place of an empty value
    }
    // A one-entry combo box that shows only the label.
    return new JComboBox<>(new Object[]{value});
  }

  public String stringPresentation(PreparedAttribute prepared) {
    return prepared.getValue();
  }

  @Override
  public boolean isSupported(AttributeDataType type) {
    return type.getID().equals("se.pelrabex.option.attribute");
  }

  @Override
  public String getName() {
    return "Option presenter";
  }

  @Override
  public String getID() {
    return "se.pelrabex.option.attribute.presenter";
  }

  @Override
  public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
    return EnumSet.of(AttributeWidget.WidgetType.CELL);
  }

  @Override
  public PreparedAttribute prepare(String key, String refinement, AttributeDataType dataType, String valueHolderUUID) {
    // The converted refinement builds the template and is returned by a matching attribute, so
    // matches report the normalized format.
    String convertedRefinement = OptionType.convertIfOldFormat(refinement);
    XMLRefinement ref = new XMLRefinement(OptionType.createOptionTemplate(convertedRefinement), convertedRefinement);
    RefinementElement allowedKeyValues = ref.getElements().get(0);
    // The scan is linear and the first row whose column 0 equals key wins, its column 1 becoming
    // the value; for key "m" with rows (s,Small),(m,Medium) the value is Medium, and a null key
    // matches no row.
    for (int i = 0; i < allowedKeyValues.getRowSize(); i++) {
      String allowedKey = allowedKeyValues.getValueAt(i, 0);
      if (allowedKey.equals(key)) {
        String value = allowedKeyValues.getValueAt(i, 1);
        return new PreparedAttribute() {

          @Override
          public String getValue() {
            return value;
          }

          @Override
          public String getRefinement() {
            return convertedRefinement;
          }

          @Override
          public AttributeDataType getDataType() {
            return dataType;
          }
        };
      }
    }
    // Reached when no row matched, including a null or unknown key: the value becomes a single
    // space, and the refinement is returned as it was passed in rather than converted.
    return new PreparedAttribute() {

      @Override
      public String getValue() {
        return " ";
      }

      @Override
      public String getRefinement() {
        return refinement;
      }

      @Override
      public AttributeDataType getDataType() {
        return dataType;
      }
    };
  }

  @Override
  public boolean isFullWidth(PreparedAttribute preparedAttribute) {
    return false;
  }
}
