/*
 * Defines the "model-tree" profile field: a fixed type id, a localized title and description, and
 * a branch icon.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TreeField
  extends HTMLField
{
  public TreeField()
  {
    super("model-tree");
  }

  @Override
  public String getTitle()
  {
    return Babel.getInstance().getString("TreeField.title");
  }

  @Override
  public String getDescription()
  {
    return Babel.getInstance().getString("TreeField.description");
  }

  @Override
  public HTMLField copyImpl()
  {
    // The field carries no settings, so a fresh instance is a complete copy.
    return new TreeField();
  }

  @Override
  public Icon getTinyIcon()
  {
    return new HiDpiIcon(URLS.createURL("icon:t16/elements_branch.png"));
  }
}
