/*
 * JPA entity granting a user or a group access to a repository, with the rights packed as bit
 * flags in one long privilege column. Each foreign key is mapped twice: a written scalar field and
 * a read-only lazy association on the same column, kept in step by the setters and by updateIDs
 * before each insert or update. Every boolean getter and setter goes through isFlag and setFlag,
 * and four rights are stored inverted.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "repository_access")
public class RepositoryAccessEntity implements Serializable
{
	@Id
	@Column(name = "id")
	@TableGenerator(name = "RepositoryAccess", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "REPOSITORY_ACCESS", initialValue = 0)
	@GeneratedValue(generator = "RepositoryAccess")
	private Long id;

	@Column(name = "uuid")
	private String uuid;
	
	@Column(name = "fk_repository")
	private long repositoryID;

	@Column(name = "fk_user")
	private String userID;

	@Column(name = "fk_group")
	private Long groupID;

	/**
	 * The three associations are read-only; what is stored comes from the scalar fk fields, so
	 * changing only an association is written once updateIDs copies its id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_user", insertable = false, updatable = false)
	private UserEntity userEntity;// can be null

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_group", insertable = false, updatable = false)
	private GroupEntity groupEntity;// can be null

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_repository", insertable = false, updatable = false)
	private RepositoryEntity repositoryEntity;

	/**
	 * One bit per right; a new row starts at 0, which grants export, publish, manage fields and
	 * manage workflow and denies the rest, because those four bits mean denied.
	 */
	@Column(name = "privilege")
	private long privilege = 0;

	private static final long THROW_OUT = 1;
	private static final long SNAPSHOT_LOCK = 1 << 1;
	private static final long LANGUAGE_EDIT = 1 << 2;
	private static final long SNAPSHOT_CREATE = 1 << 3;
	private static final long MANAGE_USERS = 1 << 4;
	private static final long MANAGE_LAYERS = 1 << 5;
	private static final long MANAGE_LISTS = 1 << 6;
	private static final long EXPORT_DATA = 1 << 7;
	private static final long PUBLISH = 1 << 8;
	private static final long MANAGE_FIELDS = 1 << 9;
	private static final long LOCK_PREFIX = 1 << 10;
	private static final long MANAGE_WORKFLOW = 1 << 11;
	private static final long EDIT_APPROVED = 1 << 12;

	public RepositoryAccessEntity()
	{
		userEntity = null;
		groupEntity = null;
		this.uuid = UUID.randomUUID().toString();
	}

	public RepositoryAccessEntity(UserEntity user, RepositoryEntity repository)
	{
		this();
		// setUserEntity and setRepositoryEntity read ids at once, so user and repository must be
		// non-null here.
		setUserEntity(user);
		setRepositoryEntity(repository);
	}

	public RepositoryAccessEntity(GroupEntity group, RepositoryEntity repository)
	{
		this();
		// setGroupEntity does not copy the id, so groupID stays unset until updateIDs runs on
		// persist or update.
		setGroupEntity(group);
		setRepositoryEntity(repository);
	}

	@PrePersist
	@PreUpdate
	void updateIDs()
	{
		// Precondition: repositoryEntity is non-null at persist or update time. A null user or
		// group writes a null key into fk_user or fk_group.
		this.repositoryID = repositoryEntity.getId();
		this.userID = userEntity == null ? null : userEntity.getUserId();
		this.groupID = groupEntity == null ? null : groupEntity.getId();
	}

	public GroupEntity getGroupEntity()
	{
		return groupEntity;
	}

	public void setGroupEntity(GroupEntity group)
	{
		groupEntity = group;
	}

	public long getPrivilege()
	{
		return privilege;
	}

	public void setPrivilege(long privilege)
	{
		this.privilege = privilege;
	}

	public boolean isThrowOut()
	{
		return isFlag(THROW_OUT);
	}

	public boolean isSnaptshotLock()
	{
		return isFlag(SNAPSHOT_LOCK);
	}

	public boolean isLanguageEdit()
	{
		return isFlag(LANGUAGE_EDIT);
	}

	public boolean isSnapshotCreate()
	{
		return isFlag(SNAPSHOT_CREATE);
	}

	public boolean isManageUsers()
	{
		return isFlag(MANAGE_USERS);
	}

	public boolean isManageLayers()
	{
		return isFlag(MANAGE_LAYERS);
	}

	public boolean isManageLists()
	{
		return isFlag(MANAGE_LISTS);
	}

	public boolean isExportData()
	{
		// Inverted: a set EXPORT_DATA bit means denied, so this is true when the bit is clear;
		// isPublish, isManageFields and isManageWorkflow follow the same rule.
		return !isFlag(EXPORT_DATA);
	}

	public boolean isPublish()
	{
		return !isFlag(PUBLISH);
	}

	public boolean isManageFields()
	{
		return !isFlag(MANAGE_FIELDS);
	}

	public boolean isLockPrefix()
	{
		return isFlag(LOCK_PREFIX);
	}

	public boolean isManageWorkflow()
	{
		return !isFlag(MANAGE_WORKFLOW);
	}

	public boolean isEditApproved()
	{
		return isFlag(EDIT_APPROVED);
	}

	public void setThrowOut(boolean enabled)
	{
		setFlag(THROW_OUT, enabled);
	}

	public void setSnapshotLock(boolean enabled)
	{
		setFlag(SNAPSHOT_LOCK, enabled);
	}

	public void setLanguageEdit(boolean enabled)
	{
		setFlag(LANGUAGE_EDIT, enabled);
	}

	public void setSnapshotCreate(boolean enabled)
	{
		setFlag(SNAPSHOT_CREATE, enabled);
	}

	public void setManageUsers(boolean enabled)
	{
		setFlag(MANAGE_USERS, enabled);
	}

	public void setManageLayers(boolean enabled)
	{
		setFlag(MANAGE_LAYERS, enabled);
	}

	public void setManageLists(boolean enabled)
	{
		setFlag(MANAGE_LISTS, enabled);
	}

	public void setExportData(boolean enabled)
	{
		// Stores the negation, so setExportData(false) sets bit 7 (value 128); setPublish,
		// setManageFields and setManageWorkflow mirror this.
		setFlag(EXPORT_DATA, !enabled);
	}

	public void setPublish(boolean enabled)
	{
		setFlag(PUBLISH, !enabled);
	}

	public void setManageFields(boolean enabled)
	{
		setFlag(MANAGE_FIELDS, !enabled);
	}

	public void setLockPrefix(boolean enabled)
	{
		setFlag(LOCK_PREFIX, enabled);
	}

	public void setManageWorkflow(boolean enabled)
	{
		setFlag(MANAGE_WORKFLOW, !enabled);
	}

	public void setEditApproved(boolean enabled)
	{
		setFlag(EDIT_APPROVED, enabled);
	}

	public long getRepositoryID()
	{
		return repositoryID;
	}

	public RepositoryEntity getRepositoryEntity()
	{
		return repositoryEntity;
	}

	final public void setRepositoryEntity(RepositoryEntity repositoryEntity)
	{
		this.repositoryEntity = repositoryEntity;
		this.repositoryID = repositoryEntity.getId();
	}

	public UserEntity getUserEntity()
	{
		return userEntity;
	}

	final public void setUserEntity(UserEntity userEntity)
	{
		this.userEntity = userEntity;
		this.userID = userEntity.getUserId();
	}

	private void setFlag(long flag, boolean enabled)
	{
		// Example: privilege 0 with setFlag(PUBLISH, true) gives 256; setFlag(PUBLISH, false) then
		// clears it back to 0, leaving other bits untouched.
		if (enabled)
		{
			privilege |= flag;
		}
		else
		{
			privilege &= ~flag;
		}
	}

	private boolean isFlag(long flag)
	{
		// Requires every bit of the mask; each mask here has one bit, so this is a plain bit test.
		// Example: 261 (1 + 4 + 256) makes isThrowOut and isLanguageEdit true and isPublish false.
		return (privilege & flag) == flag;
	}
	
	public String getUuid()
	{
		return this.uuid;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		RepositoryAccessEntity that = (RepositoryAccessEntity)o;
		return Objects.equals(id, that.id);
	}

	@Override
	public int hashCode()
	{
		// Objects.hash wraps id in an array: id 5 gives 31 * 1 + 5 = 36, a null id gives 31.
		return Objects.hash(id);
	}
}
