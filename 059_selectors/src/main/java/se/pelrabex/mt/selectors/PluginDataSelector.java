/*
 * Lets a user choose plugin data entries of one plugin content type, either all of them or a
 * manual pick, and turns that choice into a store query. The display names and icons for the type
 * and its entries come from the PluginContent. Entities are loaded with a query filtered by the
 * content's data key and provider, then sorted by display name. The content's isWorkspaceData flag
 * decides whether queries go through workspace plugin data or plain plugin data, both when a query
 * is built and when one is read back.
 */
package se.pelrabex.mt.selectors;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPluginDataQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

class PluginDataSelector extends DefaultContentSelector<MTPluginData>
{
  private final Context ctx;
  private final PluginContent content;


  public PluginDataSelector(Context ctx, boolean selectionMandatory,
                            PluginContent content)
  {
    super(content.getContentDisplayName(), selectionMandatory);
    this.content = content;
    this.ctx = ctx;
  }



  @Override
  public String getTitle(MTPluginData entity) {
    return content.getDataDisplayName(entity);
  }


  @Override
  public Long getID(MTPluginData entity) {
    return entity.getID();
  }


  @Override
  public Icon getIcon(MTPluginData entity, boolean inverted)
  {
    // Entry icons are requested at 16x16. The stream goes to getIcon(InputStream), which turns a
    // null stream into a null icon.
    InputStream is = content.getDataIconStream(entity, 16, 16, inverted);
    return getIcon(is);
  }



  @Override
  public List<MTPluginData> findEntities()
  {
    // The query matches only entries whose data key and provider belong to this content, so
    // entries of other plugin contents are never listed.
    MTIterator<MTPluginData> it = createPluginQuery().
      selectAll().
      withDataKey(content.getDataKey()).
      withProvider(content.getDataProviderUUID()).execute().
      getIterator(MTPluginData.class);

    List<MTPluginData> data = new ArrayList<>();

    for(MTPluginData pluginData : it) {
      data.add(pluginData);
    }

    // The sort uses case-sensitive String.compareTo on display names, so "Zeta" comes before
    // "alpha".
    Collections.sort(data, new Comparator<MTPluginData>()
    {

      @Override
      public int compare(MTPluginData t1, MTPluginData t2)
      {
        String name1 = content.getDataDisplayName(t1);
        String name2 = content.getDataDisplayName(t2);

        return name1.compareTo(name2);
      }
    });

    return data;
  }


  public String getTitle() {
    return content.getContentDisplayName();
  }


  public Icon getTinyIcon(boolean inverted)
  {
    return getIcon(content.getContentIconStream(16, 16, inverted));
  }


  public Icon getMediumIcon(boolean inverted)
  {
    return getIcon(content.getContentIconStream(32, 32, inverted));
  }


  @Override
  public MTQuery getSelectedContent()
  {
    // When all is selected, the query keeps the provider and data key filters, so it covers only
    // this content's entries. A manual pick selects exactly the chosen entities.
    if(isAllSelected()) {
      return createPluginQuery().
        selectAll().
        withProvider(content.getDataProviderUUID()).
        withDataKey(content.getDataKey());
    }

    else if(isManualSelectionSelected()) {
      return createPluginQuery().select(getSelection());
    }

    else {
      // If neither all nor manual selection is chosen, the caller gets null instead of a query.
      return null;
    }
  }


  /**
   * The query is read through the same workspace-or-plain branch that built it. A query from a
   * selector whose content has the other flag would therefore be read from the wrong state.
   */
  @Override
  public boolean isSelectAll(MTQuery query) {
    return getPluginQuery(query).getState().isSelectAll();
  }


  @Override
  public boolean isSelectByIDs(MTQuery query) {
    return getPluginQuery(query).getState().isSelectByIDs();
  }


  @Override
  public List<Long> getSelectedIDs(MTQuery query) {
    return getPluginQuery(query).getState().getIDs();
  }


  @Override
  public String getNamedQueryUUID(MTQuery query)
  {
    MTNamedQuery namedQuery = getPluginQuery(query).getState().getNamedQuery();
    // The named query's UUID is turned into a string. If the query has no named query, the result
    // is null.
    return namedQuery == null ? null : namedQuery.getUUID().toString();
  }


  private Icon getIcon(InputStream is)
  {
    if(is != null) {
      // Try-with-resources closes the stream whether or not the read succeeds.
      try(InputStream in = is) {
        return new HiDpiIcon(new Image[]{ImageIO.read(in)});
      }

      catch(IOException ex) {
        // A read failure is logged, and the method then falls through and returns null instead of
        // throwing.
        Logger.getLogger(PluginDataSelector.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

    return null;
  }



  private MTPluginDataQuery createPluginQuery()
  {
    // The store's current workspace is looked up on each call, so queries always target whichever
    // workspace is current at that moment.
    return
      content.isWorkspaceData() ?
      ctx.getStore().getCurrentWorkspace().createQuery().workspacePluginData()
      :
      ctx.getStore().getCurrentWorkspace().createQuery().pluginData();
  }



  private MTPluginDataQuery getPluginQuery(MTQuery q)
  {
    return
      content.isWorkspaceData() ? q.workspacePluginData() : q.pluginData();
    }


}
