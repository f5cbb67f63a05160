/*
 * Carries one notification mail: the addresses to reach, a map of receivers that cannot be
 * reached, and the model ID, subject and body. The constructor and both getters copy the
 * collections, so neither the caller's list and map nor the returned ones can change a descriptor
 * after it is built.
 */
package se.pelrabex.mt.web.beans.store.event;

import jakarta.mail.internet.InternetAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailDescriptor{

    private final List<InternetAddress> receivers;
    private final Map<String, String> guaranteedFailingReceivers;

    public final String modelID;
    public final String subject;
    public final String body;
    
    public EmailDescriptor(List<InternetAddress> receivers, 
            Map<String, String> guaranteedFailingReceivers, String modelID, String subject, String body) {
        // Copying a null list or map throws here, so a descriptor always holds both collections.
        this.receivers = new ArrayList<>(receivers);
        this.subject = subject;
        this.body = body;
        this.guaranteedFailingReceivers = new HashMap<>(guaranteedFailingReceivers);
        this.modelID = modelID;
    }
    
    public InternetAddress[] getReceiversArray() {
        return receivers.toArray(new InternetAddress[receivers.size()]);
    }
    
    public Map<String, String> getGuaranteedFailingReceivers() {
        return new HashMap<>(guaranteedFailingReceivers);
    }
    
}
