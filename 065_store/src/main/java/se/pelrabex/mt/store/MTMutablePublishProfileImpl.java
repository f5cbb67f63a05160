/*
 * Represents one publish profile that can be created, edited, saved, removed or bulk-saved, and
 * keeps its fields in step with a ValueMap of entity type PublishProfileEntity. A profile built
 * from a partial map holds no profile data until getProfileData or a save fetches the full map
 * from the repository service. Saving loads any missing data, checks that the profile belongs to
 * the current repository, writes every field into the map and keeps the ID the service returns.
 * Access failures become IOException, and connection failures become MTConnectException.
 */
package se.pelrabex.mt.store;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

public class MTMutablePublishProfileImpl extends AbstractMTImpl implements MutablePublishProfile, BulkSaveable
{
    /**
     * Service form of the profile. Whether this map is full decides if profileData has been loaded
     * yet.
     */
    private ValueMap valueMap;
    /**
     * Zero marks a profile that has not been saved yet. remove sets it back to zero.
     */
    private long id = 0;
    private String type = "2conciliate_custom_profile";
    private String title = "new profile";
    private String description = "";
    private byte[] profileData = new byte[0];
    private long repositoryID;

    MTMutablePublishProfileImpl(MTStoreImpl store, String type, long repositoryID)
    {
        super(store);
        type = validate(type);
        // A new profile starts with a full map, so it never tries to fetch data it does not have.
        valueMap = new ValueMap(ValueMap.Type.FULL, "PublishProfileEntity");
        this.type = type;
        this.repositoryID = repositoryID;
    }
    
    MTMutablePublishProfileImpl(MTStoreImpl store, ValueMap valueMap)
    {
        super(store);
        this.valueMap = valueMap;
        // Rejects maps of any other entity type before reading any field.
        if(!"PublishProfileEntity".equals(valueMap.getEntityTypeName()))
            throw new IllegalArgumentException("Wrong entity type name: "+valueMap.getEntityTypeName()+": Expected \"PublishProfileEntity\"");
        this.id = valueMap.getLong("id");
        this.type = valueMap.getString("type");
        this.title = valueMap.getString("name");
        this.description = valueMap.getString("description");
        this.repositoryID = valueMap.getLong("repositoryID");
        // A partial map carries no data, so profileData stays an empty array until loadProfileData
        // replaces the map.
        if(valueMap.isFull())
            this.profileData = valueMap.getByteArray("data");
    }
    
    ValueMap toValueMap()
    {
        // Requires a full map. save and getBulkSaveValueMap run preSave first to load it.
        valueMap.assertFull();
        valueMap.putLong("id", id);
        valueMap.putString("type", type);
        valueMap.putString("name", title);
        valueMap.putString("description", description);
        valueMap.putLong("repositoryID", repositoryID);
        valueMap.putByteArray("data", profileData);
        return valueMap;
    }
    
    long getRepositoryID()
    {
        return repositoryID;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj instanceof MTMutablePublishProfileImpl)
        {
            MTMutablePublishProfileImpl other = (MTMutablePublishProfileImpl) obj;
            // Equality depends only on the ID as compared by equalsID. hashCode uses the same ID,
            // which keeps the two consistent.
            return this == other || equalsID(getID(), other.getID());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return new Long(getID()).hashCode();
    }

    public String getDescription()
    {
        return description;
    }
    
    public long getID()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getType()
    {
        return type;
    }

    public void remove() throws IOException
    {
        try
        {
            service(RepositoryService.class).removePublishProfile(getID());
            // The ID is cleared only after the service call returns, so a failed remove leaves it
            // intact.
            this.id = 0;
        }
        catch(AccessDeniedException t)
        {
            throw new IOException("Error removing publish profile:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }
    
    public byte[] getProfileData() throws IOException
    {
        if(!valueMap.isFull())
            loadProfileData();
        return profileData;
    }
    
    public void save() throws IOException
    {
        preSave();
        try
        {
            postSave(service(RepositoryService.class)
                .savePublishProfile(toValueMap()));
        }
        catch(AccessDeniedException t)
        {
            throw new IOException("Error saving publish profile:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    public void setDescription(String description)
    {
        this.description = validate(description);
    }

    public void setProfileData(byte[] data)
    {
        Objects.requireNonNull(data, "Profile data cannot be null.");
        // Marking the map full stops a later getProfileData or preSave from fetching and
        // overwriting the data set here.
        valueMap.setType(ValueMap.Type.FULL);
        this.profileData = data;
        
    }

    public void setTitle(String title)
    {
        this.title = validate(title);
    }
    
    @Override
    public ValueMap getBulkSaveValueMap()
    {
        try
        {
            // A load failure is only logged, and toValueMap still runs. The repository check in
            // preSave throws IllegalStateException, which is not caught here.
            preSave();
        }
        catch (IOException ex)
        {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
        return toValueMap();
    }
    
    @Override
    public void postBulkSave(BulkOperationResult result)
    {
        // Nothing is updated after a bulk save, and no new ID is taken from the result.
        return;
    }
    
    private void loadProfileData() throws IOException
    {
        if(!valueMap.isFull())
        {
            try
            {
                // Fetches this single profile by ID and keeps only the first map returned. An
                // empty result makes get(0) throw IndexOutOfBoundsException. Only the data is
                // taken from the new map, so locally edited title, type and description are kept.
                List<ValueMap> result = service(RepositoryService.class)
                    .getPublishProfiles(idList(getID()));
                valueMap = result.get(0);
                profileData = valueMap.getByteArray("data");
            }
            catch(AccessDeniedException t)
            {
                throw new IOException("Error expanding profile with id="+getID(), t);
            }
            catch(ServiceConnectException ex)
            {
                throw new MTConnectException(ex);
            }
        }
    }
    
    private void preSave() throws IOException
    {
        if(!valueMap.isFull())
            loadProfileData();
        // Stops a save when the profile's repository differs from the store's current repository.
        if(repositoryID != repoID())
            throw new IllegalStateException("The profile does not belong to the current repository!");
    }
    
    private void postSave(Long newID)
    {
        // A null ID from the service leaves the current ID unchanged. For example, ID 42 stays 42
        // on null, while a returned 57 replaces it.
        if(newID != null)
            this.id = newID;
    }

    
    
}
