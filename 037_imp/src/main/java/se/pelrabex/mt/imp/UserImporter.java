/*
 * Imports users keyed by their user name, trimmed and lower-cased, so keys from XML attributes,
 * entry names and stored user IDs compare equal. Existing users are matched against an in-memory
 * map that the first fetchBatch fills from the server and later batches reuse. An element whose
 * key matches the UUID pattern creates a new server user. Any other key is registered in the
 * entity resolver as the current user and yields null. filterXmlEntries keeps one entry per key,
 * and the importer reports no updates, no writes and no callback notifications.
 */
package se.pelrabex.mt.imp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.xml.ElementInfo;

/**
 * Entity importer for users. Only users whose user name is a UUID are created;
 * any other user reference is resolved to the current user.
 */
public class UserImporter extends EntityImporter<MTUser>
{
    // Every user, cached in memory
    private Map<String, MTUser> allUsers;
    
    // UUID regex
    private Pattern uuidPattern = Pattern.compile(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    
    public UserImporter(MTImporter importer, ImportCallback callback)
    {
        super(importer, callback);
    }

    @Override
    public boolean isUpdateExistingPossible()
    {
        return false;
    }

    @Override
    public boolean isNotifyCallback()
    {
        return false;
    }

    @Override
    public boolean canWrite(MTUser entity)
    {
        return false;
    }

    // Not relevant for users
    @Override
    public void setLastModifiedDate(MTUser entity, Date date)
    {
    }

    @Override
    public String getEntityKey(ElementInfo elementInfo)
    {
        String username = elementInfo.getAttribute("user-name");
        // The same normalisation in getEntityKey(MTUser) and getEntityKeyFromEntry makes " Alice "
        // and "alice" one key.
        return username.trim().toLowerCase();
    }

    // The ID is the same as the key
    @Override
    public Object getEntityID(MTUser entity)
    {
        return entity.getUserId().trim().toLowerCase();
    }

    @Override
    public MTUser createNewEntity(XMLEventReader reader, ElementInfo info)
        throws Exception
    {
        // If it's a UUID, we create a user and read the entity. Otherwise the
        // key is mapped to the current user and nothing is created.
        String userId = getEntityKey(info);
        // The pattern is anchored and needs the 8-4-4-4-12 hex grouping. For example,
        // "123e4567-e89b-12d3-a456-426614174000" creates a user, while "admin" maps to the current
        // user.
        if (uuidPattern.matcher(userId).matches())
        {
            // getEntityKey(info) is computed again here and gives the same normalised value as
            // userId.
            MTUser user = getImporter().getStore().getServer()
                .createUser(getEntityKey(info));
            getImporter().getXMLReader().readEntity(reader, MTUser.class, user);
            // Registers the new user under its key so later references to that key resolve to it.
            getImporter().getEntityResolver().putEntity(
                getEntityType(), getEntityKey(info), user);
            return user;
        }
        else
        {
            MTUser currentUser = getImporter().getStore().getCurrentUser();
            getImporter().getEntityResolver().putEntity(
                getEntityType(), getEntityKey(info), currentUser);
            // Null means nothing was created; the key still resolves to the current user through
            // the entity resolver.
            return null;
        }
    }

    @Override
    public MTIterator<MTUser> fetchBatch(List<String> entityKeys)
        throws Exception
    {
        // Built once per importer, and nothing is added to it afterwards, so users created after
        // the first call are not in the map.
        if (allUsers == null)
        {
            allUsers = new HashMap<>();
            // Each header is cast to MTUser, so a header that is not an MTUser fails with
            // ClassCastException.
            for (MTUserHeader user : getImporter().getStore().getServer().findUserHeaders(true))
                allUsers.put(getEntityKey((MTUser)user), (MTUser)user);
            // The "_removed_" user is added separately when the server has it, so references to it
            // match too.
            MTUser removed = (MTUser)getImporter().getStore().getServer()
                .findUser("_removed_");
            if (removed != null)
                allUsers.put(getEntityKey(removed), removed);
        }
        List<MTUser> result = new ArrayList<>();
        // Keys are normalised again so raw keys still match; keys with no user are skipped, so the
        // result can be shorter than entityKeys.
        for (String key : entityKeys)
            if (allUsers.containsKey(key.trim().toLowerCase()))
                result.add(allUsers.get(key.trim().toLowerCase()));
        return new ListIterator(result);
    }

    @Override
    public Class<MTUser> getEntityType()
    {
        return MTUser.class;
    }

    // Not applicable for users
    @Override
    public Date getLastModifiedDate(MTUser entity)
    {
        throw new IllegalStateException("Users have no last modified date");
    }

    // Key is the entity's ID
    @Override
    public String getEntityKey(MTUser entity)
    {
        return entity.getUserId().trim().toLowerCase();
    }

    @Override
    public void saveEntity(MTUser entity, MTBulkOperations ops)
    {
        ops.saveUser(entity);
    }
    
    @Override
    String getEntityKeyFromEntry(String entryName)
    {
        // Applies the same trim and lower-casing as the other key methods, so entry names match
        // element keys.
        return super.getEntityKeyFromEntry(entryName).trim().toLowerCase();
    }
    
    @Override
    Set<String> filterXmlEntries(Set<String> allEntries)
    {   
        // Only import each user once, even if the import file has more than
        // one entry for it
        Set<String> keys = new HashSet<>();
        Set<String> result = new HashSet<>();
        // Of several entries that give the same key, whichever allEntries yields first is kept.
        allEntries.forEach(entry ->
        {
            if (!keys.contains(getEntityKeyFromEntry(entry)))
            {
                result.add(entry);
                keys.add(getEntityKeyFromEntry(entry));
            }
        });
        return result;
    }
    
    /**
     * A raw MTIterator over a fixed list: pos counts the elements next has returned, and dispose
     * and remove do nothing. iterator() returns a fresh list iterator that ignores pos. Calling
     * next past the end throws IndexOutOfBoundsException from List.get.
     */
    private class ListIterator implements MTIterator
    {
        private List list;
        private int pos = 0;

        public ListIterator(List list)
        {
            this.list = list;
        }
        @Override
        public void dispose()
        {
        }

        @Override
        public int getPosition()
        {
            return pos;
        }

        @Override
        public int getSize()
        {
            return list.size();
        }

        @Override
        public boolean hasNext()
        {
            return (pos < list.size());
        }

        @Override
        public Object next()
        {
            return list.get(pos++);
        }

        @Override
        public void remove()
        {
        }

        @Override
        public java.util.Iterator iterator()
        {
            return list.iterator();
        }
    }
}
