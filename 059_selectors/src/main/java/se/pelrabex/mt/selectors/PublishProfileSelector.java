/*
 * Lets a user choose publish profiles, either all of them or a manual pick, and turns that choice
 * into a publish-profile query on the current workspace. The candidate list is every profile in
 * the current repository, sorted by title without regard to case. Reading a query back uses its
 * publishProfiles state. One fixed newspaper icon stands for the type and for every profile, and
 * the type's names come from Babel strings.
 */
package se.pelrabex.mt.selectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PublishProfileSelector extends DefaultContentSelector<MutablePublishProfile>
{
  private final MTStore store;


  public PublishProfileSelector(Context ctx, boolean selectionMandatory)
  {
    // The display name shown to the base selector is a localized Babel string, not a fixed
    // literal.
    super(Babel.getInstance().getString("PublishProfileSelector.entitiesName"), selectionMandatory);
    this.store = ctx.getStore();
  }


  /**
   * The inverted flag is ignored, so the same 16px icon is returned in both modes.
   */
  public Icon getTinyIcon(boolean inverted) {
    return new HiDpiIcon(URLS.createURL("icon:t16/newspaper.png"));
  }


  public Icon getMediumIcon(boolean inverted) {
    return new HiDpiIcon(URLS.createURL("icon:t32/newspaper.png"));
  }


  public String getTitle() {
    return Babel.getInstance().getString("PublishProfileSelector.title");
  }


  @Override
  public MTQuery getSelectedContent()
  {
    if(isAllSelected()) {
      // Unlike the plugin selector, selecting all adds no filter, so the query covers every
      // publish profile in the current workspace.
      return store.getCurrentWorkspace().createQuery().publishProfiles().selectAll();
    }

    else if(isManualSelectionSelected()) {
      return store.getCurrentWorkspace().createQuery().publishProfiles().select(getSelection());
    }

    else {
      // If neither all nor manual selection is chosen, the result is null.
      return null;
    }
  }



  @Override
  public Long getID(MutablePublishProfile entity) {
    return entity.getID();
  }



  @Override
  public Icon getIcon(MutablePublishProfile entity, boolean inverted) {
    // Each profile gets the same 16px newspaper icon, whatever the profile or the inverted flag.
    return new HiDpiIcon(URLS.createURL("icon:t16/newspaper.png"));
  }



  @Override
  public String getTitle(MutablePublishProfile entity) {
    return entity.getTitle();
  }



  @Override
  public List<MutablePublishProfile> findEntities()
  {
    List<MutablePublishProfile> list =
      new ArrayList<>(store.getCurrentRepository().findPublishProfiles());
    Collections.sort(list, new Comparator<MutablePublishProfile>()
                     {
                       @Override
                       public int compare(MutablePublishProfile o1, MutablePublishProfile o2) {
                         // Titles are compared without regard to case, so "alpha" sorts before
                         // "Beta".
                         return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                       }
                     });

    return list;
  }


  @Override
  public boolean isSelectAll(MTQuery query) {
    // The query is read through its publishProfiles state, matching how getSelectedContent builds
    // it.
    return query.publishProfiles().getState().isSelectAll();
  }


  @Override
  public boolean isSelectByIDs(MTQuery query) {
    return query.publishProfiles().getState().isSelectByIDs();
  }


  @Override
  public List<Long> getSelectedIDs(MTQuery query) {
    return query.publishProfiles().getState().getIDs();
  }


  @Override
  public String getNamedQueryUUID(MTQuery query)
  {
    MTNamedQuery namedQuery =
      query.publishProfiles().getState().getNamedQuery();
      // The named query's UUID is turned into a string, or null is returned when the query has
      // none.
      return namedQuery == null ? null : namedQuery.getUUID().toString();
    }

}
