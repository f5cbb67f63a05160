/*
 * Listens on the repository lock channel and reacts only to messages for the repository the store
 * currently has open. A lock request shows an information dialog, and an administrator's text
 * opens an input dialog whose non-blank answer is published back on the same channel. A throw-out
 * closes the repository connection, publishes that this user is no longer in the repository, and
 * then warns the user. Subscription starts in the constructor and lasts until dispose.
 */
package se.pelrabex.mt.osgi;

import galvovan.language.Babel;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

/**
 * Answers an administrator who locks the repository that the user works in: the user is told that
 * a lock is asked for and sees the administrator's messages, may answer them, and is taken out of
 * the repository when the administrator throws the users out.
 */
public class RepositoryLockListener implements MessageListener {

    private static final Logger LOG = Logger.getLogger(RepositoryLockListener.class.getName());

    /**
     * The single channel carries requests, messages, answers and state reports, told apart by
     * their "op" value.
     */
    private static final String CHANNEL_LOCK = "/mt/repository/lock";

    private final MTStore store;
    private final MessageService messageService;

    public RepositoryLockListener(MTStore store, MessageService messageService) {
        this.store = store;
        this.messageService = messageService;
        // Subscribes from the constructor, so the listener receives messages as soon as it exists;
        // dispose undoes this.
        messageService.subscribe(CHANNEL_LOCK, this);
    }

    /**
     * Stops listening.
     */
    public void dispose() {
        messageService.unsubscribe(CHANNEL_LOCK, this);
    }

    @Override
    public void onMessage(Message message) {
        // The uuid is read here so an answer can carry it back to the message it answers.
        String op = message.getValue("op");
        String uuid = message.getValue("uuid");
        // Drops messages without an op, and messages whose repository is not the one open now.
        if (op == null || !isCurrentRepository(message.getValue("repository"))) {
            return;
        }
        // Reads the language bundle once, when the message arrives, and the dialog lambdas use
        // that same bundle.
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        switch (op) {
            case "request-lock":
                // Dialogs go to the event thread because onMessage may be called on another
                // thread.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                        bundle.getString("RepositoryLockListener.requestMessage"),
                        bundle.getString("RepositoryLockListener.title"), JOptionPane.INFORMATION_MESSAGE));
                break;
            case "message":
                SwingUtilities.invokeLater(() -> {
                    // Blocks inside the queued task until the user answers, so the answer is
                    // published from the event thread; cancelling gives null.
                    String answer = JOptionPane.showInputDialog(null, message.getValue("text"),
                            bundle.getString("RepositoryLockListener.title"), JOptionPane.QUESTION_MESSAGE);
                    // A cancelled or blank answer publishes nothing.
                    if (answer != null && !answer.isBlank()) {
                        Map<String, String> response = new HashMap<>();
                        // The response names the same repository and uuid, so the side that sent
                        // the message can match the answer to it.
                        response.put("op", "response");
                        response.put("uuid", uuid);
                        response.put("repository", message.getValue("repository"));
                        response.put("text", answer);
                        messageService.publish(CHANNEL_LOCK, response);
                    }
                });
                break;
            case "throw-out":
                // The repository is left before the warning is queued, so the connection is closed
                // even if the dialog is shown later.
                leaveRepository(message.getValue("repository"));
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                        bundle.getString("RepositoryLockListener.thrownOutMessage"),
                        bundle.getString("RepositoryLockListener.title"), JOptionPane.WARNING_MESSAGE));
                break;
            // Any other op, including this listener's own "response" and "repository-state"
            // messages, is ignored.
            default:
                break;
        }
    }

    private boolean isCurrentRepository(String repository) {
        try {
            // A missing store or no open repository counts as not current.
            MTRepository current = store == null ? null : store.getCurrentRepository();
            // Compares the message's repository as a decimal ID, for example "42" against an open
            // repository with ID 42.
            return current != null && repository != null && Long.parseLong(repository) == current.getID();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Closes the repository connection and tells the other users that this user has left.
     */
    private void leaveRepository(String repository) {
        try {
            // A failure to close is logged and does not stop the state report below.
            store.getRepositoryConnection().close();
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Cannot close the repository connection", ex);
        }
        Map<String, String> state = new HashMap<>();
        // Reports "in-repo" as false so the other users learn that this user has left.
        state.put("op", "repository-state");
        state.put("repository", repository);
        state.put("in-repo", Boolean.FALSE.toString());
        messageService.publish(CHANNEL_LOCK, state);
    }
}
