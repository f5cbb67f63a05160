/*
 * JPA entity for a publication: it records when, under which profile id and to which base URL a
 * snapshot was published. It links lazily to its SnapshotEntity and lists the
 * NotificationModelEntity rows that point back to it. Each new instance gets a random UUID in the
 * no-arg constructor, and equality rests on the database id alone.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "publication")
public class PublicationEntity implements Serializable
{
	@Id
	@Column(name = "id")
	@TableGenerator(name = "Publication", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "PUBLICATION", initialValue = 0)
	@GeneratedValue(generator = "Publication")
	private Long id = 0L;

	@Column(name = "uuid")
	private String uuid;

	@Column(name = "publish_date")
	private Instant publishDate;

	@Column(name = "base_url")
	private String baseUrl;

	@Column(name = "profile_id")
	private String profileId;
	
	/**
	 * Lazy: the snapshot is loaded only when first accessed, which needs an open persistence
	 * context.
	 */
	@JoinColumn(name = "fk_snapshot")
	@ManyToOne(fetch = FetchType.LAZY)
	private SnapshotEntity snapshot;

	/**
	 * Inverse side of the relation owned by NotificationModelEntity.publication; adding to this
	 * list alone does not write the foreign key.
	 */
	@OneToMany(mappedBy = "publication")
	protected List<NotificationModelEntity> notificationModels = new ArrayList<>();

	public PublicationEntity()
	{
		super();
		uuid = UUID.randomUUID().toString();
	}

	public PublicationEntity(Instant publishDate, String profileId, SnapshotEntity snapshot, String baseUrl)
	{
		// Runs the no-arg constructor first so this instance still gets its random uuid.
		this();
		this.publishDate = publishDate;
		this.profileId = profileId;
		this.snapshot = snapshot;
		this.baseUrl = baseUrl;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public Instant getPublishDate()
	{
		return publishDate;
	}
	
	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public void setPublishDate(Instant publishDate)
	{
		this.publishDate = publishDate;
	}

	public String getProfileId()
	{
		return profileId;
	}

	public void setProfileId(String profileId)
	{
		this.profileId = profileId;
	}

	public List<NotificationModelEntity> getNotificationModels()
	{
		return notificationModels;
	}

	public void setNotificationModels(List<NotificationModelEntity> notificationModels)
	{
		this.notificationModels = notificationModels;
	}

	public SnapshotEntity getSnapshot()
	{
		return snapshot;
	}

	public void setSnapshot(SnapshotEntity snapshot)
	{
		this.snapshot = snapshot;
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		// Example: id 5 gives 97 * 7 + 5 = 684; a null id hashes as 0 and gives 679.
		hash = 97 * hash + Objects.hashCode(this.id);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Exact class match, not instanceof, so a subclass instance is never equal to a plain
		// PublicationEntity.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final PublicationEntity other = (PublicationEntity)obj;
		return Objects.equals(this.id, other.id);
	}

}
