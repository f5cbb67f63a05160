/*
 * Defines the "status" profile field: a fixed type id, a localized title and description, and a
 * pin icon.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class StatusField
  extends HTMLField
{
  public StatusField()
  {
    super("status");
  }

  @Override
  HTMLField copyImpl()
  {
    // The field holds no state of its own, so a fresh instance is a complete copy.
    return new StatusField();
  }

  @Override
  public String getDescription()
  {
    return Babel.getInstance().getString("StatusField.description");
  }

  @Override
  public Icon getTinyIcon()
  {
    return new HiDpiIcon(URLS.createURL("icon:t16/pin.png"));
  }

  @Override
  public String getTitle()
  {
    return Babel.getInstance().getString("StatusField.title");
  }
}
