/*
 * Defines the "symbol-participates-in" profile field: a fixed type id, a localized title and
 * description, and a selection icon.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class UsedInField
  extends HTMLField
{
  public UsedInField()
  {
    super("symbol-participates-in");
  }

  @Override
  public String getTitle()
  {
    return Babel.getInstance().getString("UsedInField.title");
  }

  @Override
  public String getDescription()
  {
    return Babel.getInstance().getString("UsedInField.description");
  }

  @Override
  public HTMLField copyImpl()
  {
    // The field keeps no state, so copying just makes a new instance.
    return new UsedInField();
  }

  @Override
  public Icon getTinyIcon()
  {
    return new HiDpiIcon(URLS.createURL("icon:t16/element_selection.png"));
  }
}
