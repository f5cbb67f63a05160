/*
 * Manages this server's identity and activation state, storing each value as a key/value setting
 * row through getSetting and writeSetting. getServerInfo collects counts, versions and a base64
 * JSON registration payload, and building that payload creates and stores a key pair on first use.
 * activate takes the portal's base64 JSON answer, checks that it names this server's id, stores
 * its public key and runs the user and group migrations once each, remembered by flag settings.
 * getUpgradeHistory pages through the version_history table.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonParsingException;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import se.pelrabex.mt.server.RepositoryStatus;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.web.beans.entities.ServerSettingEntity;
import se.pelrabex.mt.web.beans.pojos.MTServerException;
import se.pelrabex.mt.web.beans.pojos.PaginationResponse;
import se.pelrabex.mt.web.beans.pojos.ServerInfo;
import se.pelrabex.mt.web.beans.pojos.ServerUpgrade;
import se.pelrabex.mt.web.injection.IdpHost;
import se.pelrabex.security.api.JWTException;
import se.pelrabex.security.api.keys.AsymmetricKey;

@DeclareRoles({"CONFIG", "ADMIN"})
@Singleton
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class MTConfigBean implements MTConfigLocal
{
	private String serverId;
	@Inject
	private Logger LOG;
	@Inject
	private IdpHost idpHost;
	@EJB
	private MTUserLocal userBean;

	@PersistenceContext(unitName = "modeling-tool-PU")
	private EntityManager em;
	@Resource(name = "jdbc/mt-server")
	private DataSource dataSource;


	@Override
	public String getServerId()
	{
		// Cached after the first call; when no setting exists a random UUID is generated and
		// saved, so later calls and restarts reuse it once committed.
		if (serverId == null)
		{
			serverId = getSetting("auth.server-id");
			if (serverId == null)
			{
				serverId = UUID.randomUUID().toString();
				writeSetting("auth.server-id", serverId);
			}
		}
		return serverId;
	}

	/**
	 * Get info about this server
	 *
	 * @return DTO with server info
	 * @throws MTServerException when database is unavailable
	 */
	@Override
	@RolesAllowed({"CONFIG", "ADMIN"})
	public ServerInfo getServerInfo() throws MTServerException
	{
		try
		{
			// Counts only enabled users that have a global id.
			long userCount = (long) em.createQuery("select count(u) from UserEntity u "
					+ "where u.disabled = false and u.globalID is not null")
					.getSingleResult();
			ServerInfo info = new ServerInfo();
			// getServerId and getRegistrationData may write settings, so reading server info can
			// persist a new server id and key pair.
			info.setServerId(getServerId());
			// The server counts as activated once activate has stored a public key.
			info.setActivated(getSetting("auth.public-key") != null);
			info.setVersion(StoreService.SERVER_VERSION.toString());
			info.setDbVersion(getDbVersion());
			info.setActiveUsers(userCount);
			info.setRepositories(getRepositoryCount());
			info.setIdpHost(idpHost.url());
			info.setRegistration(getRegistrationData());
			return info;
		}
		catch (SQLException ex)
		{
			throw new MTServerException("Error occurred while fetching server related details "
					+ "form the database", ex);
		}
	}

	@Override
	@RolesAllowed({"CONFIG", "ADMIN"})
	public PaginationResponse getUpgradeHistory(int startAt, int maxResults)
	{
		// The total is counted separately so callers get the full row count while the second query
		// returns one page.
		Query query = em.createNativeQuery("select count(*) from version_history");
		long total = ((Number) query.getSingleResult()).longValue();

		query = em.createNativeQuery("select from_version, to_version,"
				+ "updated_time, message, success from version_history order by to_version desc");
		// startAt is a zero-based row offset and maxResults the page length, applied to the
		// newest-first ordering by to_version.
		query.setFirstResult(startAt);
		query.setMaxResults(maxResults);

		PaginationResponse result = new PaginationResponse();
		result.setTotal(total);
		result.setStartAt(startAt);
		result.setMaxResults(maxResults);
		// Columns are read by position: from and to version, update time formatted as date only,
		// message, and success, where any value above 0 means true.
		result.setData((List) query.getResultStream().map(r -> {
				Object[] row = (Object[]) r;
				return new ServerUpgrade(
				((Number) row[0]).intValue(),
				((Number) row[1]).intValue(),
				formatDate(row[2]),
				(String) row[3],
				((Number) row[4]).intValue() > 0);
			})
				.collect(Collectors.toUnmodifiableList()));

		return result;
	}

	/**
	 * Handle activation data from portal. When storing and reading, the data is expected to be enveloped in base64
	 */
	@Override
	@RolesAllowed({"CONFIG", "ADMIN"})
	public void activate(String activationData) throws MTServerException
	{
		// A malformed base64 string makes the decoder throw IllegalArgumentException and bad JSON
		// a JsonParsingException, both reported as decoding errors; the id check reads the stored
		// setting directly, so it fails when no server id has been stored yet.
		try
		{
			// Decode base64
			String json = new String(Base64.getDecoder().decode(activationData), Charset.forName("UTF-8"));

			// Parse json
			JsonObject activation = Json.createReader(new StringReader(json)).readObject();

			// Check that serverId matches
			if (!activation.getString("serverId").equals(getSetting("auth.server-id")))
				throw new MTServerException("Activation data is not meant for this server");

			// Store public key
			writeSetting("auth.public-key", activation.getString("publicKey"));

			PortalMigration migrator = new PortalMigration(em, dataSource);

			if (!isUsersMerged())
			{
				migrator.migrateUsers(activation);
				// The flag is written only after migrateUsers returns, so a failed migration
				// leaves it unset and a later activation tries again; once set, activation skips
				// this step and registration data stops listing users.
				writeSetting("auth.users-merged", "true");
			}

			// Guarded by its own flag, so groups migrate independently of users, once.
			if (!isGroupsMerged())
			{
				migrator.migrateGroups(activation);
				writeSetting("auth.groups-merged", "true");
			}
		}
		catch (SQLException ex)
		{
			throw new MTServerException("Database error occurred while activating server", ex);
		}
		catch (JsonParsingException | IllegalArgumentException ex)
		{
			throw new MTServerException("Error occurred while decoding activation data", ex);
		}
	}

	private int getDbVersion() throws SQLException
	{
		// Reads the first column of the version table's first row; try-with-resources closes
		// result set, statement and connection.
		try (Connection connection = dataSource.getConnection();
				Statement stat = connection.createStatement();
				ResultSet rs = stat.executeQuery("select database_version from version"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	private long getRepositoryCount()
	{
		// Excludes drafts and repositories in DELETED status.
		return (long) em.createQuery("select count(r) from RepositoryEntity r "
				+ "where r.status <> :deletedStatus and r.draft = false")
				.setParameter("deletedStatus", RepositoryStatus.DELETED)
				.getSingleResult();
	}

	/**
	 * Prepare data for registration in portal. When storing and reading, the data is expected
	 * to be enveloped in base64
	 *
	 * @return base64-encoded registration data for sending to idp
	 * @throws MTServerException when database is unavailable
	 */
	private String getRegistrationData() throws MTServerException
	{
		try
		{
			String privateKey = getSetting("idp-user.private-key");
			String publicKey = getSetting("idp-user.public-key");
			// If either half is missing a fresh pair replaces both, so the two stored halves come
			// from one pair.
			if (privateKey == null || publicKey == null)
			{
				AsymmetricKey keyPair = AsymmetricKey.create();
				// Keys are stored as base64 of their getEncoded form.
				privateKey = privateKeyString(keyPair.privateKey());
				writeSetting("idp-user.private-key", privateKey);
				publicKey = publicKeyString(keyPair.publicKey());
				writeSetting("idp-user.public-key", publicKey);
			}
			String serverVersion = StoreService.SERVER_VERSION.toString();
			int dbVersion = getDbVersion();
			PortalMigration migrator = new PortalMigration(em, dataSource);

			JsonArrayBuilder userArray = Json.createArrayBuilder();
			// Existing users and groups are listed only until their migration flag is set;
			// afterwards the arrays are sent empty.
			if (!isUsersMerged())
				migrator.getExistingUsers().forEach(userArray::add);
			JsonArrayBuilder groupArray = Json.createArrayBuilder();
			if (!isGroupsMerged())
				migrator.getExistingGroups().forEach(groupArray::add);

			// The JSON object is written as text, then turned into UTF-8 bytes and base64, the
			// same envelope activate decodes on the way back.
			StringWriter sw = new StringWriter();
			Json.createWriter(sw)
					.writeObject(Json.createObjectBuilder()
							.add("serverId", getServerId())
							.add("publicKey", publicKey)
							.add("serverVersion", serverVersion)
							.add("dbVersion", dbVersion)
							.add("users", userArray)
							.add("groups", groupArray)
							.build());

			// Encode to base64
			return Base64.getEncoder().encodeToString(sw.toString().getBytes("UTF-8"));
		}
		catch (SQLException ex)
		{
			throw new MTServerException("Database error occurred while creating server "
					+ "registration data", ex);
		}
		catch (UnsupportedEncodingException | JWTException ex)
		{
			throw new MTServerException("Error occurred while generating keys", ex);
		}
	}

	private boolean isUsersMerged() throws SQLException
	{
		// Any stored value other than the exact string "true", or no setting at all, means not
		// merged.
		return "true".equals(getSetting("auth.users-merged"));
	}


	private boolean isGroupsMerged() throws SQLException
	{
		return "true".equals(getSetting("auth.groups-merged"));
	}

	private String getSetting(String key)
	{
		return getSettingImpl(key).map(ServerSettingEntity::getValue).orElse(null);
	}

	private void writeSetting(String key, String value)
	{
		// Upsert: an existing row is updated; otherwise a new entity with the key is persisted
		// first and its value set afterwards, which the managed entity still carries at flush.
		ServerSettingEntity s = getSettingImpl(key).orElseGet(() ->
		{
			ServerSettingEntity newSetting = new ServerSettingEntity();
			newSetting.setKey(key);
			em.persist(newSetting);
			return newSetting;
		});
		s.setValue(value);
	}

	private Optional<ServerSettingEntity> getSettingImpl(String key)
	{
		try
		{
			// NoResultException signals an absent key and becomes an empty Optional.
			return Optional.of(em.createNamedQuery("StoreService.getSettingsValue",
					ServerSettingEntity.class).setParameter("key", key)
					.getSingleResult());
		}
		catch (NoResultException ex)
		{
			return Optional.empty();
		}
	}

	private String publicKeyString(PublicKey publicKey)
	{
		return Base64.getEncoder().encodeToString(publicKey.getEncoded());
	}

	private String privateKeyString(PrivateKey privateKey)
	{
		return Base64.getEncoder().encodeToString(privateKey.getEncoded());
	}

	private String formatDate(Object date)
	{
		// ISO_DATE on a date-time without offset keeps only the date part, so the time of day is
		// dropped; any other type, null included, throws IllegalArgumentException.
		if (date instanceof LocalDateTime)
			return ((LocalDateTime) date).format(DateTimeFormatter.ISO_DATE);
		else if (date instanceof java.sql.Timestamp)
			return ((Timestamp)date).toLocalDateTime().format(DateTimeFormatter.ISO_DATE);
		else
			throw new IllegalArgumentException("Invalid date: " + date);
	}
}
