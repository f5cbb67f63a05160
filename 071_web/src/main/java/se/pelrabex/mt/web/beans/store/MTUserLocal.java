/*
 * Local EJB view of the user store: creating, updating and checking users, listing users and
 * groups, looking up one user (null when absent), and a user's workflow models grouped by
 * repository and snapshot.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.Local;

import java.util.List;
import java.util.Map;

import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.pojos.User;
import se.pelrabex.mt.web.beans.pojos.UserRepositoryWorkflowModels;

@Local
public interface MTUserLocal {

    String createUser(User user);

    void updateUser(User user);
    
    boolean exists(String userId);

    List<UserEntity> getUsers();

    List<GroupEntity> getGroups();

    List<GroupEntity> getGroups(List<String> uuidList);

    User getUser(String userId);

    Map<Long, Map<Long, UserRepositoryWorkflowModels>> getWorkflow(
            String userId, boolean excludeLocked);

}
