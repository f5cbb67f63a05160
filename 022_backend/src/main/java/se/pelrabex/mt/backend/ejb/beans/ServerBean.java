/*
 * Serves server-wide settings read by key through a named query, plus two public keys. The
 * server's key is parsed from a setting, and the identity provider's key is fetched over HTTP from
 * the injected IdP host. Results are cached in fields of this singleton and live as long as it
 * does. Passing useCachedKey=false forces a fresh read.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.io.InputStream;
import java.net.URL;
import java.security.PublicKey;
import java.util.Optional;

import se.pelrabex.mt.backend.web.db.entities.ServerSettingEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.injection.AsHost;
import se.pelrabex.mt.backend.web.injection.IdpHost;
import se.pelrabex.security.api.Security;

@Singleton
public class ServerBean extends ApiConsumer {

  /**
   * Cached after the first non-null read. While the setting is absent, every call queries again.
   */
  private String serverId;

  private PublicKey serverPublicKey;
  private PublicKey cachedIdpPublicKey;

  @PersistenceContext(unitName = "mt-backend")
  private EntityManager em;

  @Inject
  private AsHost asHost;

  @Inject
  private IdpHost idpHost;

  public String getServerId() {
    if (serverId == null) {
      serverId = getSetting("auth.server-id");
    }
    return serverId;
  }

  /**
   * If the setting is missing, the previously cached key (possibly null) is returned unchanged.
   */
  public PublicKey getServerPublicKey(boolean useCachedKey) {
    if (serverPublicKey == null || !useCachedKey) {
      String keyData = getSetting("auth.public-key");
      if (keyData != null) {
        serverPublicKey = Security.getPublicKey(keyData);
      }
    }
    return serverPublicKey;
  }

  /**
   * A write lock lets only one caller at a time fetch the key and replace the cached value.
   */
  @Lock(LockType.WRITE)
  public PublicKey getIdpPublicKey(boolean useCachedKey) {
    if (cachedIdpPublicKey == null || !useCachedKey) {
      try (
          InputStream in = new URL(idpHost.url() + "/idp-web/ws/api/v1/keys").openStream()) {
        String key = Json.createReader(in).readObject().getString("public-key");
        final String start = "-----BEGIN PUBLIC KEY-----";
        final String end = "-----END PUBLIC KEY-----";

        // Takes the text between the PEM header and footer. This assumes the string begins exactly
        // with the header; a missing footer gives indexOf -1 and substring throws.
        key = key.substring(start.length(), key.indexOf(end));
        cachedIdpPublicKey = Security.getPublicKey(key);
      } catch (Exception ex) {
        throw new RuntimeException("Failed to fetch IDP public key.", ex);
      }
    }
    return cachedIdpPublicKey;
  }

  /**
   * An unknown user id counts as not an administrator.
   */
  public boolean isAdmin(String userId) {
    UserEntity user = em.find(UserEntity.class, userId);
    return Optional.ofNullable(user)
        .map(UserEntity::isAdministrator)
        .orElse(false);
  }

  /**
   * An absent setting gives false, and any value other than "true" (case-insensitive) also gives
   * false.
   */
  public boolean useRepositoryTemplates() {
    boolean useRepositoryTemplates = false;
    if (getSetting("repository.templates") != null)
      useRepositoryTemplates = Boolean.parseBoolean(getSetting("repository.templates"));
    return useRepositoryTemplates;
  }

  /**
   * Drops the length of "/groups/" from the front, for example "/groups/abc" gives "abc".
   */
  private String getGroupId(JsonObject group) {
    return group.getString("asset").substring("/groups/".length());
  }

  /**
   * Builds a bit mask in which manage-repositories adds 1 and accept-drafts adds 2, so a user with
   * both gets 3.
   */
  private int getPrivilege(JsonObject user) {
    int priv = 0;
    if (user.getBoolean("manage-repositories")) {
      priv++;
    }
    if (user.getBoolean("accept-drafts")) {
      priv += 2;
    }
    return priv;
  }

  /**
   * A missing row yields null instead of propagating NoResultException.
   */
  private String getSetting(String key) {
    try {
      return em.createNamedQuery("ServerBean.getSettingsValue", ServerSettingEntity.class)
        .setParameter("key", key).getSingleResult().getValue();
    } catch (NoResultException ex) {
      return null;
    }
  }

}
