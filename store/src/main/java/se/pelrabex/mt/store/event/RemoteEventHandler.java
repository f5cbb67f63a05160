/*
 * Bridges this client and the server's message service for change notifications. The constructor
 * subscribes four handler methods to their channels, and dispose unsubscribes those same handler
 * objects and clears the listener list, so after dispose no incoming message reaches any listener.
 * modelRemoved, revisionLocked, revisionCreated, revisionChanged, workflowRoleChanged and
 * subscribersChanged build string maps and publish them. The on...Message methods parse the same
 * keys back into events and hand them to every registered RemoteChangeListener. IDs and event
 * numbers travel as decimal text, ID maps as JSON objects and workflow role data as XML text.
 */
package se.pelrabex.mt.store.event;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.mt.store.connection.WsMessageService;

/**
 * Tells the other clients of the server about model and revision changes made here, and passes
 * the changes they make to the registered RemoteChangeListeners. The changes travel as messages
 * of the message service; a client does not receive its own messages.
 */
public class RemoteEventHandler {

    private static final Logger LOG = Logger.getLogger(RemoteEventHandler.class.getName());

    static final String CHANNEL_MODEL = "/mt/events/model";
    static final String CHANNEL_REVISION = "/mt/events/revision";
    static final String CHANNEL_REVISION_CHANGE = "/mt/events/revision-change";
    static final String CHANNEL_WORKFLOW_ROLE = "/mt/events/workflow-role";
    static final String CHANNEL_SUBSCRIBERS = "/mt/events/subscribers";

    /**
     * Event numbers share values across channels: a 0 on the model channel is a removal, while on
     * the revision channel it is a lock, so a number is read only together with the channel it
     * arrived on.
     */
    private static final int MODEL_REMOVED = 0;
    private static final int REVISION_LOCKED = 0;
    private static final int REVISION_CREATED = 1;

    private final WsMessageService messageService;
    /**
     * A copy-on-write list lets listeners be added or removed while a message is being delivered
     * on another thread, and each delivery loop walks a snapshot.
     */
    private final List<RemoteChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Each method reference is kept in a field because evaluating this::onModelMessage again
     * yields a new object, and unsubscribe needs the one given to subscribe.
     */
    private final MessageListener modelListener = this::onModelMessage;
    private final MessageListener revisionListener = this::onRevisionMessage;
    private final MessageListener revisionChangeListener = this::onRevisionChangeMessage;
    private final MessageListener workflowRoleListener = this::onWorkflowRoleMessage;

    public RemoteEventHandler(WsMessageService messageService) {
        this.messageService = messageService;
        // Subscribing in the constructor means messages can arrive before any listener is added;
        // those are still parsed and then delivered to an empty list.
        messageService.subscribe(CHANNEL_MODEL, modelListener);
        messageService.subscribe(CHANNEL_REVISION, revisionListener);
        messageService.subscribe(CHANNEL_REVISION_CHANGE, revisionChangeListener);
        messageService.subscribe(CHANNEL_WORKFLOW_ROLE, workflowRoleListener);
    }

    public void addRemoteEventListener(RemoteChangeListener l) {
        listeners.add(l);
    }

    public void removeRemoteEventListener(RemoteChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Stops listening to the other clients and drops every listener.
     */
    public void dispose() {
        messageService.unsubscribe(CHANNEL_MODEL, modelListener);
        messageService.unsubscribe(CHANNEL_REVISION, revisionListener);
        messageService.unsubscribe(CHANNEL_REVISION_CHANGE, revisionChangeListener);
        messageService.unsubscribe(CHANNEL_WORKFLOW_ROLE, workflowRoleListener);
        listeners.clear();
    }

    public void modelRemoved(String uuid, String modelType, long repositoryID, long workspaceID) {
        Map<String, String> message = new HashMap<>();
        // Every value is a string; for example, repositoryID 7 and workspaceID 12 travel as "7"
        // and "12", and onModelMessage parses them back with Long.valueOf.
        message.put("event", Integer.toString(MODEL_REMOVED));
        message.put("uuid", uuid);
        message.put("modelType", modelType);
        message.put("repositoryID", Long.toString(repositoryID));
        message.put("workspaceID", Long.toString(workspaceID));
        messageService.publish(CHANNEL_MODEL, message);
    }

    /**
     * @param models the IDs of the locked models, by UUID
     * @param symbols the IDs of the locked symbols, by UUID
     */
    public void revisionLocked(Map<String, Long> models, Map<String, Long> symbols, long repositoryID,
            long workspaceID) {
        publishRevision(REVISION_LOCKED, models, symbols, repositoryID, workspaceID);
    }

    /**
     * @param models the IDs of the new model revisions, by UUID
     * @param symbols the IDs of the new symbol revisions, by UUID
     */
    public void revisionCreated(Map<String, Long> models, Map<String, Long> symbols, long repositoryID,
            long workspaceID) {
        publishRevision(REVISION_CREATED, models, symbols, repositoryID, workspaceID);
    }

    public void revisionChanged(long modelID, long repositoryID, long workspaceID) {
        Map<String, String> message = new HashMap<>();
        message.put("modelID", Long.toString(modelID));
        message.put("repositoryID", Long.toString(repositoryID));
        message.put("workspaceID", Long.toString(workspaceID));
        messageService.publish(CHANNEL_REVISION_CHANGE, message);
    }

    /**
     * @param modelUsers the user IDs holding the role, by model ID
     */
    public void workflowRoleChanged(Map<Long, Set<String>> modelUsers, String role) {
        try {
            Map<String, String> message = new HashMap<>();
            // WorkflowRoleChangeEvent builds the role data as a DOM document, which is sent as XML
            // text without a declaration under the key xml, where onWorkflowRoleMessage reads it
            // back.
            message.put("xml", toString(WorkflowRoleChangeEvent.serialize(modelUsers, role)));
            messageService.publish(CHANNEL_WORKFLOW_ROLE, message);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to send workflow role change", ex);
        }
    }

    /**
     * @param modelSubscribers the subscriber IDs, by model ID
     */
    public void subscribersChanged(Map<Long, Set<String>> modelSubscribers) {
        try {
            Map<String, String> message = new HashMap<>();
            message.put("xml", toString(SubscriberChangeEvent.serialize(modelSubscribers)));
            messageService.publish(CHANNEL_SUBSCRIBERS, message);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to send subscriber change", ex);
        }
    }

    private void publishRevision(int eventID, Map<String, Long> models, Map<String, Long> symbols,
            long repositoryID, long workspaceID) {
        Map<String, String> message = new HashMap<>();
        message.put("event", Integer.toString(eventID));
        // Each ID map becomes a JSON object; for example, a model with UUID a and ID 5 gives
        // {"a":5}, which parseIDs reads back into a map.
        message.put("models", JSONObject.toJSONString(models));
        message.put("symbols", JSONObject.toJSONString(symbols));
        message.put("repositoryID", Long.toString(repositoryID));
        message.put("workspaceID", Long.toString(workspaceID));
        messageService.publish(CHANNEL_REVISION, message);
    }

    private void onModelMessage(Message message) {
        // A missing or non-numeric event, repositoryID or workspaceID value makes parsing throw
        // here, before any listener is called.
        final int eventID = Integer.parseInt(message.getValue("event"));
        final String uuid = message.getValue("uuid");
        final String modelType = message.getValue("modelType");
        final Long repositoryID = Long.valueOf(message.getValue("repositoryID"));
        final Long workspaceID = Long.valueOf(message.getValue("workspaceID"));
        // The event captures the parsed values in final locals, so every listener sees the same
        // values.
        ModelEvent event = new ModelEvent() {
            @Override public int getEventID() { return eventID; }
            @Override public String getUUID() { return uuid; }
            @Override public String getModelType() { return modelType; }
            @Override public Long getRepositoryID() { return repositoryID; }
            @Override public Long getWorkspaceID() { return workspaceID; }
        };
        for (RemoteChangeListener l : listeners) {
            // Each listener is called in its own try block, so one listener's exception is logged
            // and the rest are still called.
            try {
                l.modelEvent(event);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "RemoteChangeListener threw exception", ex);
            }
        }
    }

    private void onRevisionMessage(Message message) {
        final int eventID = Integer.parseInt(message.getValue("event"));
        // Missing or unreadable ID lists arrive as empty maps rather than failing the whole
        // message.
        final Map<String, Long> models = parseIDs(message.getValue("models"));
        final Map<String, Long> symbols = parseIDs(message.getValue("symbols"));
        final Long repositoryID = Long.valueOf(message.getValue("repositoryID"));
        final Long workspaceID = Long.valueOf(message.getValue("workspaceID"));
        RevisionEvent event = new RevisionEvent() {
            @Override public int getEventID() { return eventID; }
            @Override public Map<String, Long> getModelIDs() { return models; }
            @Override public Map<String, Long> getSymbolIDs() { return symbols; }
            @Override public Long getRepositoryID() { return repositoryID; }
            @Override public Long getWorkspaceID() { return workspaceID; }
        };
        for (RemoteChangeListener l : listeners) {
            try {
                l.revisionEvent(event);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "RemoteChangeListener threw exception", ex);
            }
        }
    }

    private void onRevisionChangeMessage(Message message) {
        // Parsed as primitives here because revisionChangeEvent takes long arguments.
        long modelID = Long.parseLong(message.getValue("modelID"));
        long repositoryID = Long.parseLong(message.getValue("repositoryID"));
        long workspaceID = Long.parseLong(message.getValue("workspaceID"));
        for (RemoteChangeListener l : listeners) {
            try {
                l.revisionChangeEvent(modelID, repositoryID, workspaceID);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "RemoteChangeListener threw exception", ex);
            }
        }
    }

    private void onWorkflowRoleMessage(Message message) {
        WorkflowRoleChangeEvent event;
        // A message whose XML cannot be parsed or deserialized is logged and dropped without
        // calling any listener.
        try {
            event = WorkflowRoleChangeEvent.deserialize(toDocument(message.getValue("xml")));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to read workflow role change", ex);
            return;
        }
        for (RemoteChangeListener l : listeners) {
            try {
                l.workflowRoleChangeEvent(event.getModelUsers(), event.getRole());
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "RemoteChangeListener threw exception", ex);
            }
        }
    }

    /**
     * Reads a JSON object of UUIDs to IDs, as written by publishRevision.
     */
    private static Map<String, Long> parseIDs(String json) {
        Map<String, Long> result = new HashMap<>();
        // Null or empty text yields an empty, modifiable map.
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            // The parser gives a JSON object as a JSONObject and integers as Long, and each key is
            // taken as a String.
            JSONObject object = (JSONObject) new JSONParser().parse(json);
            for (Object key : object.keySet()) {
                Object value = object.get(key);
                // Values that are not numbers are skipped, and longValue truncates any decimal
                // number.
                if (value instanceof Number) {
                    result.put((String) key, ((Number) value).longValue());
                }
            }
        } catch (Exception ex) {
            // On an error the failure is logged and the map gathered so far is returned; a failure
            // in parse itself leaves it empty.
            LOG.log(Level.WARNING, "Failed to read revision IDs", ex);
        }
        return result;
    }

    private static String toString(Document doc) throws Exception {
        // A transformer with no stylesheet copies the DOM unchanged into text.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * The text comes from other clients, so external entities and DTDs are not loaded.
     */
    private static Document toDocument(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The text is read through a StringReader, so no byte encoding is involved.
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
