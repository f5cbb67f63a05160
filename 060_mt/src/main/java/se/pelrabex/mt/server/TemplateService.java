/*
 * Declares one call, marked AsyncCall, that builds a repository from a template.
 */
package se.pelrabex.mt.server;

import java.util.Collection;

public interface TemplateService extends Service {

  @AsyncCall
  void createRepositoryFromTemplate(String title, Long templateID, long userID, Collection<Long> configID, long repID);

}
