/*
 * Takes a server-side lock on one repository and then makes sure no other user with access is
 * still connected before handing the lock ID back. lock asks RepositoryService for a lock ID and
 * shows a Swing message if none is granted. Otherwise it runs waitForUsers, which opens a
 * WaitForUsersDialog on the event thread and blocks the caller on a latch until the dialog calls
 * back. If users remain or the wait fails, the lock is released and null is returned. The caller
 * blocks while Swing work runs, so lock must be called off the Swing event thread.
 */
package se.pelrabex.mt.store.connection;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * Attempts to lock a repository.
 *
 */
public class RepositoryLocker {

    /**
     * Localized texts for the lock-failed dialog, loaded from the "Strings" bundle when the locker
     * is built.
     */
    private final ResourceBundle langBundle;

    private final MTStoreImpl store;

    private final MTRepository repository;

    private final MessageService messageService;

    public RepositoryLocker(MTStoreImpl store, MTRepository repository, MessageService messageService) {
        this.store = store;
        this.repository = repository;
        this.messageService = messageService;
        langBundle = ResourceBundle.getBundle("Strings");
    }

    /**
     * Locks the repository.
     *
     * @param reason message reason
     * @return ID of lock
     */
    public Short lock(String reason) {
        Short lockID = null;
        try {
            // Any failure from the service, errors included, is logged and treated like a refused
            // lock, so lockID stays null.
            lockID = store.service(RepositoryService.class).lockRepository(repository.getID());
        } catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
        }
        if (lockID == null) {
            lockFailed();
            return null;
        }
        if (waitForUsers(reason)) {
            return lockID;
        }
        // other users are still connected, release the lock again
        try {
            repository.unlock(lockID);
        } catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
        }
        return null;
    }

    private void lockFailed() {
        try {
            // invokeAndWait keeps the calling thread waiting until the user has dismissed the
            // message.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("RepositoryLocker.lockFailedMessage"),
                            langBundle.getString("RepositoryLocker.lockFailedTitle"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
        } catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
        }
    }

    private boolean waitForUsers(String reason) {
        final List<MTUser> users = repository.findAllUsersWithAccess();
        // The current user is left out so the lock holder never waits for itself; removal goes by
        // equals and takes only the first match.
        users.remove(store.getCurrentUser());
        if (users.isEmpty()) {
            return true;
        }
        // A one-element array lets the anonymous callback hand its answer back to this thread.
        final boolean[] result = new boolean[1];
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    new WaitForUsersDialog(
                            null,
                            store,
                            messageService,
                            repository,
                            reason,
                            users).start(new WaitForUsersDialog.Callback() {
                        @Override
                        public void done(boolean repositoryEmpty) {
                            result[0] = repositoryEmpty;
                            latch.countDown();
                        }
                    });
                }
            });
            // Blocks until the dialog's callback counts down. An interruption or any other failure
            // lands in the catch and yields false, and lock then releases the lock.
            latch.await();
        } catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
            result[0] = false;
        }
        return result[0];
    }
}
