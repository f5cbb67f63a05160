/*
 * Gives read access to publications, notification models, receipts and subscribers. Each lookup is
 * forwarded to the notification service, and every returned ValueMap is wrapped in the matching
 * implementation object bound to the same store. Most methods turn AccessDeniedException into
 * MTAccessException and ServiceConnectException into MTConnectException. Single-object lookups by
 * two keys return null when the service finds nothing, while those by one ID pass the service
 * result straight to the constructor. createPublication is the only method that builds an object
 * without calling the service.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.extensions.store.MTNotificationReceipt;
import se.pelrabex.extensions.store.MTNotificationStore;
import se.pelrabex.extensions.store.MTPublication;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

public class MTNotificationStoreImpl extends AbstractMTImpl implements MTNotificationStore
{

    /**
     * Every wrapper object created here is bound to this same store.
     */
    public MTNotificationStoreImpl(MTStoreImpl storeImpl)
    {
        super(storeImpl);
    }

    public MTPublication createPublication(String profileId, long snapshotID, String baseUrl)
    {
        // Builds the publication in memory, stamped with the current time. Nothing is sent to the
        // notification service here.
        return new MTPublicationImpl(getStore(), profileId, snapshotID, new Date(), baseUrl);
    }
    
    public MTPublication findPublication(String profileId, long snapshotID)
    {
        try
        {
            final ValueMap vm = service(NotificationService.class)
                .getPublication(profileId, snapshotID);
            // A null map means the service has no publication for this profile and snapshot. That
            // case is returned as null rather than thrown.
            if(vm == null)
                return null;
            return new MTPublicationImpl(getStore(), vm);
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading publication:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    public MTPublication findPublication(long publicationID)
    {
        try
        {
            final ValueMap vm = service(NotificationService.class).getPublicationByID(publicationID);
            // The result is not checked for null and goes straight to the constructor.
            return new MTPublicationImpl(getStore(), vm);
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading publication:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    public List<MTNotificationModel> findNotificationModels(long publicationID)
    {
        try
        {
            final List<ValueMap> vmList = service(NotificationService.class).getNotificationModels(publicationID);
            // Wraps each map in turn, so the list keeps the service's order. It is empty when the
            // service returns no maps.
            return vmList.stream()
                .map(vm -> new MTNotificationModelImpl(getStore(), vm))
                .collect(Collectors.toList());            
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading notification model:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }
    
    public List<MTNotificationModel> findNotificationModels(String modelUUID,
        int revision)
    {
        try
        {
            // Limits the lookup to one revision of the given model UUID.
            final List<ValueMap> vmList = service(NotificationService.class)
                .getNotificationModelsByRevision(modelUUID, revision);
            return vmList.stream()
                .map(vm -> new MTNotificationModelImpl(getStore(), vm))
                .collect(Collectors.toList());
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading notification model:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }
    
    public List<MTNotificationModel> findNotificationModels(String modelUUID)
    {
        try
        {
            // Returns models for the UUID across revisions, as the service reports them.
            final List<ValueMap> vmList = service(NotificationService.class)
                .getNotificationModelsByUUID(modelUUID);
            return vmList.stream()
                .map(vm -> new MTNotificationModelImpl(getStore(), vm))
                .collect(Collectors.toList());
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading notification model:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    public MTNotificationModel findNotificationModel(long publicationID,
        String modelUUID)
    {
        try
        {
            final ValueMap vm = service(NotificationService.class)
                .getNotificationModel(publicationID, modelUUID);
            // A null map is reported as null, the same as in the publication lookup by profile and
            // snapshot.
            if(vm == null)
                return null;
            return new MTNotificationModelImpl(getStore(), vm);
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading notification model:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    public MTNotificationModel findNotificationModel(long notificationModelID)
    {
        try
        {
            final ValueMap vm = service(NotificationService.class)
                .getNotificationModelByID(notificationModelID);
            // As with findPublication by ID, the service result is passed to the constructor
            // without a null check.
            return new MTNotificationModelImpl(getStore(), vm);
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading notification model:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    public List<MTNotificationReceipt> findNotificationReceipts(long notificationModelID)
    {
        try
        {
            final List<ValueMap> vmList = service(NotificationService.class)
                .getNotificationReceipts(notificationModelID);
            return vmList.stream()
                .map(vm -> new MTNotificationReceiptImpl(getStore(), vm))
                .collect(Collectors.toList());
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading notification receipt:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    public MTNotificationReceipt findNotificationReceipt(long notificationModelID,
        long subscriberID)
    {
        try
        {
            final ValueMap vm = service(NotificationService.class)
                .getNotificationReceipt(notificationModelID, subscriberID);
            // Returns null when the service has no receipt for this model and subscriber pair.
            if(vm == null)
                return null;
            return new MTNotificationReceiptImpl(getStore(), vm);
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading notification receipt:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<MTSubscriber> findSubscribers(List<Long> ids) throws MTAccessException
    {
        try
        {
            // The result is a new ArrayList filled in the service's order, which the caller may
            // modify.
            final List<MTSubscriber> result = new ArrayList<>();
            final List<ValueMap> vmList = service(NotificationService.class).getSubscribersByIds(ids);
            for(ValueMap vm: vmList)
            {
                result.add(new MTSubscriberImpl(getStore(), vm));
            }
            return result;
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading subscribers:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    public List<MTSubscriber> findSubscribersByEmails(List<String> emails) throws MTAccessException
    {
        try
        {
            final List<MTSubscriber> result = new ArrayList<>();
            final List<ValueMap> vmList = service(NotificationService.class).getSubscribersByEmails(emails);
            for(ValueMap vm: vmList)
            {
                result.add(new MTSubscriberImpl(getStore(), vm));
            }
            return result;
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading subscribers:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }
    
    public MTIterator<MTSubscriber> findSubscribers() throws MTAccessException
    {
        // Fetches every subscriber ID up front and hands the list to MTBatchIterator.Subscribers.
        // There is no exception translation on this path.
        return new MTBatchIterator.Subscribers(getStore(), findSubscriberIds());
    }

    public List<String> findSubscriberEmails()
    {
        // No try block here, so whatever the service throws reaches the caller unchanged.
        return service(NotificationService.class).getSubscriberEmails();
        
    }

    public List<Long> findSubscriberIds()
    {
        // Like findSubscriberEmails, this passes service exceptions through untranslated.
        return service(NotificationService.class).getSubscriberIds();
    }
    
    public List<MTSubscriber> findSubscribersInModel(long modelID)
    {
        try
        {
            final List<MTSubscriber> result = new ArrayList<>();
            // Collects subscribers of one model, wrapping each map as the ID and email lookups do.
            final List<ValueMap> vmList = service(NotificationService.class).getSubscribersFromModel(modelID);
            for(ValueMap vm: vmList)
            {
                result.add(new MTSubscriberImpl(getStore(), vm));
            }
            return result;
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading subscribers:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

    public List<MTSubscriber> findSubscribersInModels(Long... modelIDs)
    {
        try
        {
            final List<MTSubscriber> result = new ArrayList<>();
            // Passes the varargs array straight to the service. A call with no arguments passes an
            // empty array.
            final List<ValueMap> vmList = service(NotificationService.class).getSubscribersFromModels(modelIDs);
            for(ValueMap vm: vmList)
            {
                result.add(new MTSubscriberImpl(getStore(), vm));
            }
            return result;
        }
        catch(AccessDeniedException t)
        {
            throw new MTAccessException("Error loading subscribers:", t);
        }
        catch(ServiceConnectException ex)
        {
            throw new MTConnectException(ex);
        }
    }

}
