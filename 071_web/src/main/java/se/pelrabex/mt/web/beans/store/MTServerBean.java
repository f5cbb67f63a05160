/*
 * Keeps this server's identity and keys, read lazily from stored server settings, and mirrors the
 * users and groups held by a remote account service into local entities. Calls to that service
 * need an access token. It is obtained by logging in at an identity provider with a public-key
 * challenge: a login name is posted, then a JWT signed with the stored private key answers the
 * challenge. The returned session bearer is cached and exchanged for an access token on each sync.
 * syncUsersAndGroups then reconciles users, subscribers and groups in one transaction, and the
 * cached fields live in the singleton and are shared by all callers.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.security.DeclareRoles;
import jakarta.ejb.EJB;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.io.InputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.EmailSubscriberEntity;
import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.ServerSettingEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.entities.UserSubscriberEntity;
import se.pelrabex.mt.web.injection.AsHost;
import se.pelrabex.mt.web.injection.IdpHost;
import se.pelrabex.security.api.JwtClaims;
import se.pelrabex.security.api.Jwts;
import se.pelrabex.security.api.Security;
import se.pelrabex.security.api.keys.AsymmetricKey;

/**
 * As a singleton with container-managed concurrency, business methods default to a write lock, so
 * one caller at a time fills the cached fields below.
 */
@DeclareRoles({"USER", "ADMIN"})
@Singleton
public class MTServerBean extends ApiConsumer implements MTServerLocal {

  // How long a session bearer from the identity provider is reused before a fresh public-key
  // login; an earlier rejection also forces a new login, see getIdpAccessToken.
  private static final Duration SESSION_TTL = Duration.ofDays(10);

  // Lazily filled caches: each stays null until its getter first loads it, and the two bearer
  // fields are replaced together when the session runs out.
  private String serverId;
  private PublicKey serverPublicKey;
  private String idpUser;
  private PrivateKey idpUserPrivateKey;
  private PublicKey idpUserPublicKey;
  private PublicKey cachedIdpPublicKey;
  private String cachedIdpBearer;
  private Instant cachedIdpBearerTimeout;

  @EJB
  private MTUserLocal userBean;

  @PersistenceContext(unitName = "modeling-tool-PU")
  private EntityManager em;

  @Inject
  private AsHost asHost;

  @Inject
  private IdpHost idpHost;

  @Override
  public String getServerId() {
    // A missing setting leaves the field null, so the lookup is repeated on the next call.
    if (serverId == null) {
      serverId = getSetting("auth.server-id");
    }
    return serverId;
  }

  @Override
  public PublicKey getServerPublicKey(boolean useCachedKey) {
    // Passing false forces a reload from settings; if the setting is absent the previously cached
    // key, possibly null, is returned unchanged.
    if (serverPublicKey == null || 
        !useCachedKey) {
      String keyData =
          getSetting("auth.public-key");
      if (keyData != null) {
        serverPublicKey = Security.getPublicKey(keyData);
      }
    }
    return serverPublicKey;
  }

  @Override
  public String getIdpUser() {
    // The login name used at the identity provider is taken from the auth.server-id setting.
    if (idpUser == null) {
      idpUser = getSetting("auth.server-id");
    }
    return idpUser;
  }

  @Override
  public PrivateKey getIdpUserPrivateKey() {
    if (idpUserPrivateKey == null) {
      idpUserPrivateKey = Security.getPrivateKey(
          getSetting("idp-user.private-key"));
    }
    return idpUserPrivateKey;
  }

  @Override
  public PublicKey getIdpUserPublicKey() {
    if (idpUserPublicKey == null) {
      idpUserPublicKey = Security.getPublicKey(
          getSetting("idp-user.public-key"));
    }
    return idpUserPublicKey;
  }

  @Override
  @Lock(LockType.WRITE)
  public PublicKey getIdpPublicKey(boolean useCachedKey) {
    // Passing false forces a fresh download even when a key is cached; any failure, including a
    // missing public-key field, is rethrown unchecked and the old cached key stays.
    if (cachedIdpPublicKey == null ||
        !useCachedKey) {
      try (InputStream in =
          new URL(idpHost.url() + "/idp-web/ws/api/v1/keys").openStream()) {
        String key = Json.createReader(in).readObject()
            .getString("public-key");
        String start = "-----BEGIN PUBLIC KEY-----";
        String end = "-----END PUBLIC KEY-----";
        // Keeps only the body between the PEM header and footer, e.g. "-----BEGIN PUBLIC
        // KEY-----XYZ-----END PUBLIC KEY-----" yields "XYZ", which is then parsed into a key.
        key = key.substring(start.length(), key.indexOf(end));
        cachedIdpPublicKey = Security.getPublicKey(key);
      } catch (Exception ex) {
        throw new RuntimeException("Failed to fetch IDP public key.", ex);
      }
    }
    return cachedIdpPublicKey;
  }

  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void syncUsersAndGroups() {
    try {
      // A null token means the identity provider login failed, and the whole sync is skipped.
      String accessToken = getIdpAccessToken();
      if (accessToken != null) {
        String url = asHost.url() +
            "/as-web/ws/api/v1/users/me/servers/" +
            getServerId() +
            "/users";
        // Users as reported by the account service, keyed by uuid; a repeated uuid makes toMap
        // throw, which ends the sync in the catch below.
        Map<String, JsonObject> actualUsers = getList(url, accessToken)
            .stream()
            .collect(
                Collectors.toMap(
                    o -> o.getString("uuid"),
                    o -> o));

        List<UserEntity> currentUsers = userBean.getUsers();
        Map<String, UserEntity> usersById = currentUsers.stream()
            .collect(
                Collectors.toMap(u -> u.getUserId(), u -> u));

        // The global id holds the e-mail address; users without one are left out of this index.
        Map<String, UserEntity> usersByMail =
            currentUsers.stream()
                .filter(u -> u.getGlobalID() != null)
                .collect(Collectors.toMap(u -> u.getGlobalID(), u -> u));

        for (JsonObject userData : actualUsers.values()) {
          // Unknown uuids become new, persisted users before their fields are filled.
          UserEntity user = usersById.get(userData.getString("uuid"));
          if (user == null) {
            user = new UserEntity();
            user.setUserId(userData.getString("uuid"));
            em.persist(user);
          }

          String email = userData.getString("email");
          // When the address has moved to this user, any other local user holding it gives up the
          // address and hands over its subscriber, so an address stays on one user and its
          // subscriptions follow it.
          if (!Objects.equals(user.getGlobalID(), email)) {
            UserEntity currentWithEmail = usersByMail.get(email);
            if (currentWithEmail != null) {
              if (currentWithEmail.getSubscriber() != null) {
                UserSubscriberEntity subscriberEntity =
                    currentWithEmail.getSubscriber();
                user.setSubscriber(subscriberEntity);
                subscriberEntity.setUser(user);
                currentWithEmail.setSubscriber(null);
              }
              currentWithEmail.setGlobalID(null);
            }
            user.setGlobalID(email);
          }

          // Captured before setGroups so the loops below compare old and new membership.
          Set<GroupEntity> currentGroups = user.getGroups();
          String groups = userData.getString("groups", null);

          Set<GroupEntity> actualGroups;
          if (groups == null) {
            actualGroups = Collections.emptySet();
          } else {
            // The groups field is a comma-separated list of group ids, e.g. "a,b" looks up groups
            // a and b.
            actualGroups = new HashSet<>(
                userBean.getGroups(
                    Arrays.asList(groups.split(","))));
          }

          // Every user reported by the service is re-enabled, undoing the disabling done for
          // absent users further down.
          user.setDisabled(false);
          user.setAdministrator(userData.getBoolean("admin"));
          user.setFirstName(userData.getString("first-name"));
          user.setLastName(userData.getString("last-name"));
          user.setPrivilege(getPrivilege(userData));
          user.setGroups(actualGroups);

          // Membership is kept on both sides: groups gained get the user added, groups lost get it
          // removed.
          for (GroupEntity group : actualGroups) {
            if (!currentGroups.contains(group)) {
              group.addUserEntity(user);
            }
          }

          for (GroupEntity group : currentGroups) {
            if (!actualGroups.contains(group)) {
              group.removeUserEntity(user);
            }
          }

          // A JSON null leaves the avatar untouched, a blank string clears it, anything else
          // replaces it.
          if (!userData.isNull("avatar24")) {
            String imgData = userData.getString("avatar24");
            if (imgData.isBlank()) {
              user.setAvatar24(null);
            } else {
              user.setAvatar24(userData.getString("avatar24"));
            }
          }

          // Each synced user ends with a subscriber: an existing one matched by e-mail is
          // reattached; otherwise a new one is created and takes over the chart-model
          // subscriptions of an e-mail-only subscriber with the same address.
          if (user.getSubscriber() == null) {
            List<UserSubscriberEntity> userSubscriberList =
                em.createQuery("select s from UserSubscriberEntity s " +
                    "where s.user.globalID = :email",
                    UserSubscriberEntity.class)
                    .setParameter("email", user.getGlobalID())
                    .getResultList();
            if (!userSubscriberList.isEmpty()) {
              UserSubscriberEntity userSubscriber = userSubscriberList.get(0);
              user.setSubscriber(userSubscriber);
              userSubscriber.setUser(user);
            } else {
              UserSubscriberEntity newUserSubscriber =
                  new UserSubscriberEntity(user);
              List<EmailSubscriberEntity> emailSubscriberList =
                  em.createQuery("select s from EmailSubscriberEntity s " +
                      "where s.email = :globalID",
                      EmailSubscriberEntity.class)
                      .setParameter("globalID", user.getGlobalID())
                      .getResultList();
              if (!emailSubscriberList.isEmpty()) {
                EmailSubscriberEntity emailSubscriber =
                    emailSubscriberList.get(0);
                Collection<ChartModelEntity> models =
                    emailSubscriber.getModels();
                // The e-mail subscriber's models are read before it is removed, then each model
                // gets the new subscriber.
                em.remove(emailSubscriber);
                models.stream().forEach(
                    model -> model.addSubscriber(newUserSubscriber));
              }
              em.persist(newUserSubscriber);
            }
          }
        }

        // Local users absent from the service are disabled and lose their address; their
        // subscriber becomes an e-mail subscriber on the same chart models, or is deleted with a
        // warning when there is no address to keep.
        for (UserEntity user : currentUsers) {
          if (!actualUsers.containsKey(user.getUserId())) {
            if (user.getSubscriber() != null) {
              UserSubscriberEntity userSubscriber = user.getSubscriber();
              user.setSubscriber(null);
              if (user.getGlobalID() != null) {
                Collection<ChartModelEntity> models =
                    userSubscriber.getModels();
                EmailSubscriberEntity emailSubscriber =
                    new EmailSubscriberEntity(
                        userSubscriber.getEmail(),
                        userSubscriber.getFirstName(),
                        userSubscriber.getLastName());
                em.persist(emailSubscriber);
                em.remove(userSubscriber);
                models.stream().forEach(
                    model -> model.addSubscriber(emailSubscriber));
              } else {
                LOG.log(Level.WARNING, String.format(
                    "Removing subscriber previously attached to user '%s' " +
                    "since that user is disabled and global_id is NULL",
                    user.getUserId()));
                em.remove(userSubscriber);
              }
            }
            user.setGlobalID(null);
            user.setDisabled(true);
          }
        }

        // Groups are synced after users; ids come from the asset path, see getGroupId.
        url = asHost.url() + "/as-web/ws/api/v1/users/me/groups";
        Map<String, String> actualGroups = getList(url, accessToken)
            .stream()
            .collect(
                Collectors.toMap(
                    g -> getGroupId(g),
                    g -> g.getString("name")));

        Map<String, GroupEntity> currentGroups = userBean.getGroups()
            .stream()
            .collect(Collectors.toMap(GroupEntity::getUuid, Function.identity()));

        // New groups are persisted and every reported group gets its current name.
        actualGroups.forEach((uuid, name) -> {
          GroupEntity group = currentGroups.get(uuid);
          if (group == null) {
            group = new GroupEntity();
            group.setUuid(uuid);
            em.persist(group);
          }
          group.setName(name);
        });

        // A group gone from the service is deleted after references to it are cleared.
        for (GroupEntity group : currentGroups.values()) {
          if (!actualGroups.containsKey(group.getUuid())) {
            List<RepositoryEntity> repositories =
                em.createQuery("select distinct pg.repositoryEntity from PermissionGroupEntity pg " +
                    "where pg.groupEntity = :group",
                    RepositoryEntity.class)
                    .setParameter("group", group)
                    .getResultList();
            for (RepositoryEntity r : repositories) {
              // A repository whose only permission group is this one has permissions switched off.
              if (r.getPermissionGroups().size() == 1) {
                r.setEnablePermissions(false);
              }
            }
            // Group foreign keys in model, symbol and external_doc rows are set to null by native
            // SQL before the group itself is removed.
            em.createNativeQuery("update model set fk_group = null " +
                "where fk_group = " + group.getId())
                .executeUpdate();
            em.createNativeQuery("update symbol set fk_group = null " +
                "where fk_group = " + group.getId())
                .executeUpdate();
            em.createNativeQuery("update external_doc set fk_group = null " +
                "where fk_group = " + group.getId())
                .executeUpdate();
            em.remove(group);
          }
        }
      }
    } catch (Exception ex) {
      // Any exception is only logged, so callers get no exception from a failed sync.
      LOG.log(Level.WARNING, "Failed syncing users from AS.", ex);
    }
  }

  @Override
  public boolean isAdmin(String userId) {
    // An unknown user id gives false rather than an error.
    UserEntity user = em.find(UserEntity.class, userId);
    return Optional.ofNullable(user)
        .map(UserEntity::isAdministrator)
        .orElse(false);
  }

  private String getGroupId(JsonObject group) {
    // Strips the leading path, e.g. asset "/groups/42" gives id "42".
    return group.getString("asset").substring("/groups/".length());
  }

  private int getPrivilege(JsonObject user) {
    // Builds a bit set: manage-repositories adds 1 and accept-drafts adds 2, so a user with both
    // gets 3 and one with neither 0.
    int priv = 0;
    if (user.getBoolean("manage-repositories")) {
      priv++;
    }
    if (user.getBoolean("accept-drafts")) {
      priv += 2;
    }
    return priv;
  }

  private String getSetting(String key) {
    // A missing key returns null; more than one row for the key makes getSingleResult throw
    // NonUniqueResultException, which is not caught here.
    try {
      return em.createNamedQuery(
          "StoreService.getSettingsValue", ServerSettingEntity.class)
          .setParameter("key", key)
          .getSingleResult()
          .getValue();
    } catch (NoResultException ex) {
      return null;
    }
  }

  @Lock(LockType.WRITE)
  private String getIdpAccessToken() throws Exception {
    boolean usedCachedBearer = true;
    // A new session is obtained when none is cached or the TTL has passed; the timeout is set
    // before the login, so it counts from now.
    if (cachedIdpBearer == null ||
        Instant.now().isAfter(cachedIdpBearerTimeout)) {
      usedCachedBearer = false;
      cachedIdpBearerTimeout = Instant.now().plus(SESSION_TTL);
      cachedIdpBearer = getIdpSessionToken();
    }

    // Each call exchanges the session bearer for a fresh access token.
    JsonObject response = getObject(
        idpHost.url() + "/idp-web/ws/api/v1/token",
        cachedIdpBearer);
    if (response != null) {
      return response.getString("bearer");
    } else if (usedCachedBearer) {
      /* Session may be expired, try another time */
      cachedIdpBearer = null;
      // A failure with a cached bearer may mean the session ended early, so the cache is cleared
      // and one retry logs in again; that retry runs with usedCachedBearer false, so recursion
      // stops after one level.
      return getIdpAccessToken();
    }
    // Reached when a freshly obtained session still yields no token.
    return null;
  }

  /**
   * Gets a session bearer from IDP.
   * @return The token.
   */
  private String getIdpSessionToken() throws Exception {
    String path;
    String bearer;
    String challengeType;
    JsonObject challenge;

    String idpUrl =
        idpHost.url() + "/idp-web/ws/api/v1";
    /* Start by retrieving challenge and login path for public key login */
    JsonObject loginName = Json.createObjectBuilder()
        .add("login-name", getIdpUser())
        .build();

    // First step: posting the login name returns the challenge type, the path for the second step
    // and a bearer for it.
    JsonObject response = post(idpUrl + "/login", null, loginName);
    if (response != null) {
      challengeType = response.getString("challenge-type");
      if (!"PUBLIC_KEY".equals(challengeType)) {
        LOG.log(Level.WARNING,
            "Unrecognized challenge-type: " + challengeType);
        return null;
      }

      /* Get JWT, sign with private key and complete login */
      path = response.getString("path");
      bearer = response.getString("bearer");
      challenge = Json.createObjectBuilder()
          .add("challenge", createSignedJwt())
          .add("challenge-type", challengeType)
          .build();

      // Second step: the signed JWT is posted to the returned path; only an AUTHENTICATED reply
      // carries the session bearer.
      response = post(idpUrl + path, bearer, challenge);
      challengeType =
          response == null ? null : response.getString("challenge-type");
      if ("AUTHENTICATED".equals(challengeType)) {
        return response.getString("bearer");
      } else {
        LOG.log(Level.WARNING,
            "Not authenticated with public key, challenge is: " +
            challengeType);
      }
    }

    return null;
  }

  /**
   * Creates and signs a JSON web token. This is intended to be used for
   * public key authentication at the IDP, complete with claims suitable for
   * that.
   */
  private String createSignedJwt() throws Exception {
    AsymmetricKey keyPair = AsymmetricKey.from(
        getIdpUserPrivateKey(), getIdpUserPublicKey());
    Instant now = Instant.now();
    // Issuer and subject are both the login name, and the token is valid for two minutes from
    // issue.
    JwtClaims claims = JwtClaims
        .withIssuer(getIdpUser())
        .subject(getIdpUser())
        .issuedAt(now)
        .expiresAt(now.plus(Duration.ofMinutes(2)))
        .build();
    return Jwts.signRSA(claims, keyPair);
  }
}
