/*
 * Local EJB view of repository storage: creating and copying repositories, reading them for
 * admins, for users or as lists of repositories and templates, updating and deleting them, and
 * managing users' access privileges.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.Local;

import java.util.Collection;
import java.util.List;

import se.pelrabex.mt.web.beans.pojos.Language;
import se.pelrabex.mt.web.beans.pojos.Repository;
import se.pelrabex.mt.web.beans.pojos.RepositoryUser;
import se.pelrabex.mt.web.beans.pojos.User;

@Local
public interface MTRepositoryLocal {

    long createRepository(Repository toCreate, User owner);

    /**
     * In MTRepositoryBean, clientCall may be null; the copy then proceeds with only a logged
     * warning.
     */
    long copyRepository(Repository template, User owner, long defaultLanguageId, String mail, ClientCall clientCall);

    void updateRepository(long repositoryId, Repository updated);

    boolean exists(long repositoryId);

    void deleteRepository(long repositoryId);

    Repository getRepositoryForAdmin(long repositoryId);

    Collection<Language> getLanguages(long repositoryId);

    /**
     * In MTRepositoryBean this returns null when the repository is not visible to the user.
     */
    Repository getRepositoryForUser(long repositoryId, String userId);

    List<Repository> getRepositories();
    
    List<Repository> getTemplates();

    List<RepositoryUser> getUsers(long repositoryId);

    void addUser(long repositoryId, RepositoryUser user);

    void updateUser(long repositoryId, String userId, RepositoryUser user);

    void deleteUser(long repositoryId, String userId);

    RepositoryUser getUser(long repositoryId, String userId);

    boolean userExists(long repositoryId, String userId);
}
