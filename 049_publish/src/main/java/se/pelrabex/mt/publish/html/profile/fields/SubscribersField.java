/*
 * Defines the "subscribers" profile field: a fixed type id, a localized title and description, and
 * an icon.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscribersField
  extends HTMLField
{
  public SubscribersField()
  {
    super("subscribers");
  }

  @Override
  public String getTitle()
  {
    return Babel.getInstance().getString("SubscribersField.title");
  }

  @Override
  public String getDescription()
  {
    return Babel.getInstance().getString("SubscribersField.description");
  }

  @Override
  public HTMLField copyImpl()
  {
    // Nothing here needs carrying over, so a fresh instance serves as the copy.
    return new SubscribersField();
  }

  @Override
  public Icon getTinyIcon()
  {
    return new HiDpiIcon(URLS.createURL("icon:t16/user_earth.png"));
  }
}
