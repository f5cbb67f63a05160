/*
 * Local business view of the server bean: server identity and keys, identity-provider credentials,
 * user and group sync, and an admin lookup.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.Local;

import java.security.PrivateKey;
import java.security.PublicKey;

@Local
public interface MTServerLocal {
  String getServerId();
  PublicKey getServerPublicKey(boolean useCachedKey);
  String getIdpUser();
  PrivateKey getIdpUserPrivateKey();
  PublicKey getIdpUserPublicKey();
  PublicKey getIdpPublicKey(boolean useCachedKey);
  void syncUsersAndGroups();
  boolean isAdmin(String userId);
}
