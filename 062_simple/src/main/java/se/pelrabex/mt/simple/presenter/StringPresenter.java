/*
 * Turns stored attribute values of the number, simple text and rich text data types into one-line
 * text for table cells. prepare reads the decimal separator and the unit from a number refinement
 * and wraps the value in a StringPreparation. That class's constructor derives the display value
 * once: the first line of text for rich text, a grouped decimal string for numbers, and the value
 * itself otherwise. The Swing cell, stringPresentation and the alphanumeric comparator all work on
 * that display value, while number sorting and the HTML view use the untouched raw value.
 */
package se.pelrabex.mt.simple.presenter;

import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;
import java.util.Currency;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.simple.attribute.NumberType;
import se.pelrabex.mt.tools.text.GenericAlphaNumComparator;
import se.pelrabex.mt.xml.refinement.XMLRefinement;

public class StringPresenter implements AttributePresenter {

  @Override
  public JComponent createSwingPresenter(PreparedAttribute preparedAttribute, AttributeWidget.WidgetType type) {
    JLabel result = new JLabel();
    String text = stringPresentation(preparedAttribute);
    result.setText(text);
    result.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    return result;
  }


  @Override
  public Comparator<StringPreparation> getComparator(String langUUID, MTLanguage language, AttributeDataType dataType) {
    if (dataType.getID().equals("se.pelrabex.number")) {
      //Empty values are replaced with Double.MIN_VALUE "4.9E-324", the smallest positive double
      return Comparator.comparing(prep -> rawNumber(prep.rawValue));
    } else {
      // Other types sort on the display value, so rich text sorts by its first line only.
      return new GenericAlphaNumComparator<>(StringPreparation::getValue);
    }
  }

  /**
   * For example, "12.5" gives 12.5, while "", null and "abc" all give Double.MIN_VALUE, either
   * through the literal or through the catch below.
   */
  private static double rawNumber(String raw) {
    try {
      return Double.parseDouble(raw != null && !raw.isEmpty() ? raw : "4.9E-324");
    } catch (NumberFormatException ex) {
      // Non-numeric text is shown as "" and sorts like an empty value.
      return Double.MIN_VALUE;
    }
  }

  @Override
  public String stringPresentation(PreparedAttribute preparedAttribute) {
    StringPreparation preparation = (StringPreparation) preparedAttribute;
    // An empty display value, including an unparseable number, shows as an empty string with no
    // unit. Otherwise the unit follows after one space, for example "1 234,5 kg".
    return preparation.getValue().isEmpty() ? "" : preparation.getValue() + " " + preparation.getUnit();
  }

  @Override
  public boolean isSupported(AttributeDataType dataType) {
    return (dataType.getID().equals("se.pelrabex.number") || dataType.getID().equals("se.pelrabex.simple.text")) || dataType.getID().equals("se.pelrabex.rich.text");
  }

  @Override
  public String getName() {
    return "Simple string presenter";
  }

  @Override
  public String getID() {
    return "se.pelrabex.simple.string.presenter";
  }

  @Override
  public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
    return EnumSet.of(AttributeWidget.WidgetType.CELL);
  }

  @Override
  public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
    String separator;
    String unit;
    if (dataType.getID().equals("se.pelrabex.number")) {
      RefinementElement elementSeparator;
      RefinementElement elementUnit;
      // The refinement is read against the number template and must contain at least one separator
      // element and one unit element, since the first of each is read at cell (0, 0) without a
      // check.
      XMLRefinement r = new XMLRefinement(NumberType.createNumberRefinement(), refinement);
      elementSeparator = r.getElementsByTemplateID("separator").get(0);
      separator = elementSeparator.getValueAt(0, 0);
      elementUnit = r.getElementsByTemplateID("unit").get(0);
      unit = elementUnit.getValueAt(0, 0);
    } else {
      // Non-number types get an empty unit and an empty separator.
      unit = "";
      separator = "";
    }
    return new StringPreparation(value, refinement, dataType, unit, separator);
  }

  @Override
  public Optional<String> htmlPresentation(PreparedAttribute preparedAttribute) {
    if (preparedAttribute.getDataType().getID().equals("se.pelrabex.rich.text")) {
      // Rich text returns the whole stored HTML rather than the first-line display value; other
      // types fall back to the interface default.
      return Optional.of(((StringPreparation) preparedAttribute).rawValue);
    } else {
      return AttributePresenter.super.htmlPresentation(preparedAttribute);
    }
  }

  @Override
  public boolean isFullWidth(PreparedAttribute preparedAttribute) {
    StringPreparation pa = (StringPreparation) preparedAttribute;
    // Only simple text asks for full width; numbers and rich text do not.
    return pa.dataType.getID().equals("se.pelrabex.simple.text");
  }

  /**
   * Holds one value in two forms, both fixed at construction. rawValue is the input with null
   * turned into "", and value is the derived display text.
   */
  private static class StringPreparation implements PreparedAttribute {
    private final String value;
    private final String refinement;
    private final AttributeDataType dataType;
    private final String unit;
    private final String separator;
    private final String rawValue;

    public StringPreparation(String value, String refinement, AttributeDataType dataType, String unit, String separator) {
      rawValue = value == null ? "" : value;
      if (dataType.getID().equals("se.pelrabex.rich.text")) {
        if (value == null) {
          this.value = "";
        } else {
          ParserDelegator parser = new ParserDelegator();
          StringBuilder firstLine = new StringBuilder();
          // This is a one-element array so that the anonymous callback can change the flag.
          boolean[] stop = new boolean[]{false};
          try {
            parser.parse(new StringReader(value), new HTMLEditorKit.ParserCallback() {
              @Override
              public void handleText(char[] data, int pos) {
                // Text is collected until a flow-breaking tag ends the first line.
                if (!stop[0]) {
                  firstLine.append(data);
                }
              }

              @Override
              public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                // A block tag ends the first line only after some text has been gathered, so
                // leading tags such as an opening p are passed over. For
                // "<p>Hello</p><p>Next</p>", the second p start tag stops collection and the value
                // becomes "Hello". End tags are not handled and never stop it.
                if (t.breaksFlow() && !firstLine.toString().isEmpty()) {
                  stop[0] = true;
                }
              }

              @Override
              public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t.breaksFlow() && !firstLine.toString().isEmpty()) {
                  stop[0] = true;
                }
              }
            }, true);
          } catch (IOException ex) {
            // On a read error, the text gathered so far is still trimmed and used below.
            Logger.getLogger(StringPresenter.class.getName()).log(Level.SEVERE, null, ex);
          }
          this.value = trim(firstLine.toString());
        }
      } else if (dataType.getID().equals("se.pelrabex.number")) {
        // Only the first character of the separator is used, and an empty separator means '.'.
        this.value = format(value, separator.isEmpty() ? '.' : separator.charAt(0));
      } else {
        this.value = value == null ? "" : value;
      }
      this.refinement = refinement;
      this.dataType = dataType;
      this.unit = unit;
      this.separator = separator;
    }


    @Override
    public String getValue() {
      return value;
    }

    @Override
    public String getRefinement() {
      return refinement;
    }

    @Override
    public AttributeDataType getDataType() {
      return dataType;
    }

    public String getUnit() {
      return unit;
    }

    public String getSeparator() {
      return separator;
    }

    /**
     * Returns "" for null or non-numeric input. Otherwise it groups whole digits in threes with a
     * space and prints fraction digits without a fixed count. For example, "1234567.25" with ','
     * gives "1 234 567,25", and "3.0" gives "3".
     */
    private String format(String value, char decimalSeparator) {
      Double doubleVal;
      try {
        doubleVal = Double.parseDouble(value);
      } catch (NumberFormatException | NullPointerException ex) {
        return "";
      }

      DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
      dfs.setCurrency(Currency.getInstance("XXX"));
      dfs.setDecimalSeparator(decimalSeparator);
      dfs.setExponentSeparator("×10^");
      dfs.setGroupingSeparator(' ');
      DecimalFormat df = new DecimalFormat("###,###,###,###.##", dfs);
      // Raising the limit above the pattern's two places keeps the fraction digits instead of
      // rounding, so 0.125 stays 0.125 rather than becoming 0.12.
      df.setMaximumFractionDigits(340);
      df.setMinimumFractionDigits(0);
      return df.format(doubleVal);
    }

    /**
     * Strips leading and trailing characters up to the space character, plus no-break spaces,
     * which String.trim keeps. For example, a no-break space, a space, "Hi" and a space become
     * "Hi". Text that needs no stripping is returned as the same instance.
     */
    private String trim(String text) {
      int len = text.length();
      int st = 0;
      char[] val = text.toCharArray();
      while ((st < len) && (val[st] <= ' ' || val[st] == '\u00A0')) {
        st++;
      }
      while ((st < len) && (val[len - 1] <= ' ' || val[len - 1] == '\u00A0'))
        len--;
      return ((st > 0) || (len < text.length())) ? text.substring(st, len) : text;
    }

  }
}
