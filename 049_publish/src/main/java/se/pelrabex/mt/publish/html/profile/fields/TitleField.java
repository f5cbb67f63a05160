/*
 * One class covers both the model title and the symbol title. The forModel flag picks the type id
 * ("model-title" or "symbol-title") and the localized description. Copies keep the flag, so a copy
 * is always the same kind as its source.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TitleField
  extends HTMLField
{
  /**
   * Set only in the constructor; copyImpl passes it on.
   */
  private boolean forModel;

  public TitleField(boolean forModel)
  {
    super(forModel ? "model-title" : "symbol-title");
    this.forModel = forModel;
  }

  @Override
  public String getTitle()
  {
    return Babel.getInstance().getString("TitleField.title");
  }

  @Override
  public String getDescription()
  {
    return forModel ? Babel.getInstance().getString("TitleField.modelDescription")
      : Babel.getInstance().getString("TitleField.symbolDescription");
  }

  @Override
  public HTMLField copyImpl()
  {
    return new TitleField(forModel);
  }

  @Override
  public Icon getTinyIcon()
  {
    return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
  }
}
