/*
 * A profile field tied to one relation list, picked from the lists whose action object equals a
 * type filter, or from all lists when the filter is "ANY". The full unfiltered input is kept so
 * copies and layout moves can filter again for another type. setSelectedRelation keeps the
 * selection inside the filtered lists, falling back to the first one, or null when there are none.
 * The type id, panel title and description follow the selection, and settings save and restore it
 * by UUID.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.html.editor.fields.CustomRelationEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SymbolCustomRelationField
  extends HTMLField
  implements CustomRelationField
{
  /**
   * The filtered lists; a selection must come from here.
   */
  private List<MTList> availableRelations;
  private MTList selectedRelation;

  private final String typeFilter;
  /**
   * An unfiltered copy of the constructor input, filtered again by copyImpl and the layout-copy
   * methods.
   */
  private final List<MTList> allRelations;

  public SymbolCustomRelationField(List<MTList> availableRelations, String typeFilter)
  {
    super("symbol-custom-relation");
    this.allRelations = new ArrayList<>(availableRelations);
    this.availableRelations =
      availableRelations.stream()
        .filter(relation -> {
          // "ANY" keeps every list; otherwise a list passes only when its action object equals the
          // filter.
          if (typeFilter.equals("ANY"))
          {
            return true;
          }
          else
          {
            return typeFilter.equals(relation.getActionObject());
          }
        })
        .collect(Collectors.toList());
    // The first matching list is selected by default; with no match the selection stays null.
    if (this.availableRelations.size() > 0)
    {
      selectedRelation = this.availableRelations.get(0);
    }
    this.typeFilter = typeFilter;
  }

  public SymbolCustomRelationField(List<MTList> availableRelations, long selectedID, String typeFilter)
  {
    this(availableRelations, typeFilter);
    // The ID is looked up only among the filtered lists. If nothing matches, the first-list
    // default set by the other constructor remains.
    for (MTList relation : this.availableRelations)
    {
      if (relation.getID() == selectedID)
      {
        setSelectedRelation(relation);
        break;
      }
    }
  }

  @Override
  public String getTypeID()
  {
    // For example, with selected list ID 42 the id becomes "symbol-custom-relation-42"; with no
    // selection it is the base id alone.
    String id = super.getTypeID();
    if (this.selectedRelation != null)
    {
      id += ("-" + selectedRelation.getID());
    }
    return id;
  }

  @Override
  public String getRealTypeIDWithNoFuckingDataInIt()
  {
    return super.getTypeID();
  }

  @Override
  public List<MTList> getAvailableRelations()
  {
    return Collections.unmodifiableList(availableRelations);
  }

  @Override
  public MTList getSelectedRelation()
  {
    return selectedRelation;
  }

  @Override
  public void setSelectedRelation(MTList selectedRelation)
  {
    // Any list outside the filtered set, null included, falls back to the first filtered list, or
    // null when that set is empty.
    if (this.availableRelations.contains(selectedRelation))
    {
      this.selectedRelation = selectedRelation;
    }
    else
    {
      this.selectedRelation = this.availableRelations.isEmpty() ? null : this.availableRelations.get(0);
    }
  }

  @Override
  public String getTitle()
  {
    return Babel.getInstance().getString("CustomRelationsField.title");
  }

  @Override
  public String getPanelTitle()
  {
    return this.selectedRelation == null ? super.getPanelTitle() : selectedRelation.getTitle();
  }

  @Override
  public String getDescription()
  {
    if (this.getSelectedRelation() == null)
    {
      return Babel.getInstance().getString("CustomRelationsField.description");
    }
    else
    {
      return this.getSelectedRelation().getTitle();
    }
  }

  @Override
  public HTMLField copyImpl()
  {
    // Rebuilt from all relations with the same filter, so re-applying the selection lands on the
    // same list.
    SymbolCustomRelationField copy = new SymbolCustomRelationField(new ArrayList<>(allRelations), typeFilter);
    copy.setSelectedRelation(this.getSelectedRelation());
    return copy;
  }

  @Override
  public SymbolCustomRelationField copyToNewLayout(String type)
  {
    SymbolCustomRelationField copy = copyToNewLayoutAsPrototype(type);
    if (copy != null)
    {
      // The move is refused when this field's selected list has an action object other than the
      // target type. A field with no selection is still copied and gets the first matching list.
      if (copy.selectedRelation == null
        || this.selectedRelation != null && !this.selectedRelation.getActionObject().equals(type))
      {
        return null;
      }
      copy.setSelectedRelation(this.selectedRelation);
    }
    return copy;
  }

  @Override
  public SymbolCustomRelationField copyToNewLayoutAsPrototype(String type)
  {
    // Filtering again for the target type; null means no list fits that type. Otherwise the
    // current selection is kept if it matches, else the first match is used.
    SymbolCustomRelationField copy = new SymbolCustomRelationField(new ArrayList<>(allRelations), type);
    if (copy.availableRelations.isEmpty())
    {
      return null;
    }
    copy.setSelectedRelation(this.selectedRelation);
    return copy;
  }

  @Override
  public Icon getTinyIcon()
  {
    return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
  }

  @Override
  public CustomFieldEditor getCustomEditor()
  {
    return new CustomRelationEditor();
  }

  @Override
  protected void loadSetting(Element settingElement)
  {
    if ("list-uuid".equals(settingElement.getAttribute("name")))
    {
      String uuid = settingElement.getTextContent();
      // The loop does not stop at a match, so if several lists share the UUID the last one wins.
      // An unknown UUID leaves the selection unchanged.
      for (MTList relation : this.availableRelations)
      {
        if (relation.getUUID().equals(uuid))
        {
          setSelectedRelation(relation);
        }
      }
    }
  }

  @Override
  protected void saveSettings(Document doc, Element settingsElement)
  {
    // When nothing is selected, an empty value is written.
    String uuid = getSelectedRelation() == null ? "" : getSelectedRelation().getUUID();
    appendSetting(doc, settingsElement, "list-uuid", uuid);
    
  }

  private void appendSetting(Document doc, Element parent, String name, String value)
  {
    Element e = doc.createElement("setting");
    e.setAttribute("name", name);
    e.setTextContent(value);
    parent.appendChild(e);
  }
}
