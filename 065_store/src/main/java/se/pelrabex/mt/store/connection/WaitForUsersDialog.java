/*
 * Shows a modal dialog that waits until every other online user listed for a repository has left
 * it, then reports success or failure to a Callback. The constructor subscribes to the lock
 * channel and publishes a request-lock message at once, so messages can arrive before start is
 * called. start sets the callback and either finishes at once or schedules the dialog to appear
 * after a short delay. Leave notices from the message service shrink the shared user set, and the
 * wait ends with success when the set becomes empty. Cancel or the service closing ends it with
 * failure. done releases the dialog, executor and subscriptions exactly once, and runCallback
 * reports the outcome once both the callback and the result exist.
 */
package se.pelrabex.mt.store.connection;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.messaging.MessageServiceListener;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

public class WaitForUsersDialog extends javax.swing.JDialog implements MessageListener, MessageServiceListener {
/**
 * Every message this dialog sends or receives goes over this one channel: request-lock, message
 * and throw-out go out, and repository-state and response come in.
 */
private static final String CHANNEL_LOCK = "/mt/repository/lock";
/**
 * Seconds to wait before showing the dialog, so a wait that ends sooner never shows it.
 */
private static final int INITIAL_DELAY = 2;

/**
 * A random id for this dialog's lock request; incoming responses are matched against it so replies
 * meant for other dialogs are ignored.
 */
private final String uuid;
private final ResourceBundle langBundle;
private final MessageService messageService;
private final MTRepository repository;
/**
 * Users still being waited for; it only shrinks, and access to it is synchronized on the set
 * itself.
 */
private final Set<MTUserHeader> users;
/**
 * A single thread used only for the delayed show; done calls shutdownNow, which drops a show that
 * is still pending.
 */
private final ScheduledExecutorService exec;
private final AtomicBoolean result;
/**
 * Counted down once, in done; a count of zero means the wait has ended and result holds its
 * outcome.
 */
private final CountDownLatch completed;
private final DefaultListModel listModel;
/**
 * Lets only the first call to done do the teardown; any later call returns at once.
 */
private final AtomicBoolean finished = new AtomicBoolean(false);
/**
 * Ensures the callback runs at most once, even though both start and done try to run it.
 */
private final AtomicBoolean callbackRun = new AtomicBoolean(false);

/**
 * Volatile because start writes it on the caller's thread, while done may read it on a messaging
 * or worker thread.
 */
private volatile Callback callback;

public WaitForUsersDialog(Window parent, MTStore store, MessageService messageService, 
		MTRepository repository, String reason, List<MTUser> usersInRepo) {
	super(parent, ModalityType.APPLICATION_MODAL);
	initComponents();
	this.uuid = UUID.randomUUID().toString();
	this.messageService = messageService;
	this.repository = repository;
    this.langBundle = ResourceBundle.getBundle("Strings");
    this.exec = Executors.newSingleThreadScheduledExecutor();
    this.result = new AtomicBoolean(false);
    this.completed = new CountDownLatch(1);
    setTitle(reason);
    labelUsers.setText(langBundle.getString("WaitForUsersDialog.usersTitle"));
    labelChat.setText(langBundle.getString("WaitForUsersDialog.chatTitle"));
    buttonSend.setText(langBundle.getString("WaitForUsersDialog.send"));
    buttonThrowOut.setText(langBundle.getString("WaitForUsersDialog.throwOutUsers"));
    buttonCancel.setText(langBundle.getString("Cancel"));
    
    // The wait set is the online users who are also in usersInRepo; the displayed list, filled
    // below, shows every user in usersInRepo.
    this.users = new HashSet<>(messageService.getUsers());
    this.users.retainAll(usersInRepo);
    this.listModel = new DefaultListModel<>();
    for (MTUserHeader user: usersInRepo)
    	listModel.addElement(user);
    // Listeners are registered before the request is published, so replies to the request reach
    // onMessage.
    messageService.addMessageServiceListener(this);
    messageService.subscribe(CHANNEL_LOCK, this);
    
    Map<String, String> msg = new HashMap<>();
    msg.put("op", "request-lock");
    msg.put("uuid", uuid);
    msg.put("repository", Long.toString(repository.getID()));
    messageService.publish(CHANNEL_LOCK, msg);
    
    // A fixed height of 28 pixels gives each row room for the icon that the renderer below sets.
    listUsers.setFixedCellHeight(28);
    listUsers.setModel(listModel);

    // The model holds MTUserHeader values, so each row shows the user's full name and the icon
    // from getAvatar24 in place of toString.
    listUsers.setCellRenderer(new DefaultListCellRenderer() {
    	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            MTUserHeader user = (MTUserHeader)value;
            setText(user.getFullName());
            setIcon(user.getAvatar24());
            return this;
        }
    });
}

/**
 * Must be called once after construction. If the wait already ended before this call, for example
 * because a leave notice emptied the set, the runCallback call below reports that result.
 */
public void start(Callback callback) {
	this.callback = callback;
	// The wait may have ended before the callback was set.
	runCallback();
	// With nobody to wait for, the wait succeeds immediately and the dialog is never shown.
	if (users.isEmpty()) {
		done(true);
	} else if (completed.getCount() > 0) {
		try {
			exec.schedule(new Runnable() {
				public void run() {
					// Checked again after the delay, since the wait may have ended while the show
					// was pending.
					if (completed.getCount() > 0) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setLocationRelativeTo(getParent());
								setVisible(true);
							}
						});
					}
				}
			}, INITIAL_DELAY, TimeUnit.SECONDS);
		} catch (RejectedExecutionException ex) {
			// OK, already done
		}
	}
}
	
@Override
public void onMessage(Message message) {
	// A repository-state message whose repository id matches this one and whose in-repo value is
	// false counts as its sender leaving. A missing or non-numeric repository value makes
	// parseLong throw a NumberFormatException out of this method.
	if ("repository-state".equals(message.getValue("op"))) {
		long repoID = Long.parseLong(message.getValue("repository"));
		boolean inRepo = Boolean.parseBoolean(message.getValue("in-repo"));
		if (repoID == repository.getID() && !inRepo)
			userRemoved(message.getSender());
	}
	// Chat replies are shown only when they carry this dialog's uuid; the text is appended on the
	// event thread because Swing components may only be touched there.
	if ("response".equals(message.getValue("op")) && uuid.equals(message.getValue("uuid"))) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				addMessage(message.getSender(), message.getValue("text"));
			}
		});
	}
}
	
/**
 * Users who join are not added to the wait set, so only the users captured in the constructor are
 * waited for.
 */
@Override
public void userAdded(MTUserHeader user) {
}

@Override
public void userRemoved(MTUserHeader user) {
	// Removing the user and checking for emptiness happen under one lock, so two users leaving at
	// the same time cannot both miss the empty set. The nested lock in checkUsers is reentrant.
	synchronized (users) {
		if (users.remove(user)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					listModel.removeElement(user);
				}
			});
			// Removal from the set is immediate, while removal from the displayed list is queued
			// to the event thread.
			checkUsers();
		}
	}
}

@Override
public void serviceClosing() {
	done(false);
}

/**
 * Returns true, after ending the wait with success, when nobody is left to wait for.
 */
private boolean checkUsers() {
	synchronized (users) {
		if (users.isEmpty()) {
			done(true);
			return true;
		}            
		return false;
	}
}

/**
 * Tears everything down on the first call: it disposes a visible dialog on the event thread, stops
 * the delayed show, and detaches from the message service. It stores the result before counting
 * down the latch, so runCallback reads the final value once it sees a count of zero.
 */
private void done(boolean result) {
	if (!finished.compareAndSet(false, true))
		return;
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
			if (isVisible())
				dispose();
		}
	});
	exec.shutdownNow();
	messageService.unsubscribe(CHANNEL_LOCK, this);
	messageService.removeMessageServiceListener(this);
	this.result.set(result);
	completed.countDown();
	runCallback();
}

/** Runs the callback once, after the wait has ended and the callback is set. */
private void runCallback() {
	// Called from both start and done. Only the later of the two finds both a callback and a zero
	// count, and the compareAndSet then lets exactly one call through.
	Callback c = callback;
	if (c != null && completed.getCount() == 0 && callbackRun.compareAndSet(false, true))
		c.done(result.get());
}
    
private void sendChatMessage(String message) {
    // The message is published on a worker thread. Your own line is added to the chat in done() on
    // the event thread, and only after the publish succeeded; a failure is logged and shows
    // nothing.
    new SwingWorker<Void, Void>() {
        protected Void doInBackground() throws Exception {
            Map<String, String> msg = new HashMap<>();
            msg.put("op", "message");
            msg.put("uuid", uuid);
            msg.put("repository", Long.toString(repository.getID()));
            msg.put("text", message);
            messageService.publish(CHANNEL_LOCK, msg);
            return null;
        }

        protected void done() {
            try {
                get();
                addMessage(messageService.me(), message);
            } catch (Throwable t) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
            } 
        }
    }.execute();
}

/**
 * Must run on the event thread. It appends a line such as "Full Name: text", then scrolls to a
 * 10-pixel strip at the bottom of the text area so the newest line is visible.
 */
private void addMessage(MTUserHeader user, String message) {
	String text = textChat.getText();
	text += user.getFullName() + ": " + message + "\n";
	textChat.setText(text);
	textChat.scrollRectToVisible(new Rectangle(
			0, textChat.getHeight() - 10, textChat.getWidth(), 10));
}
    
/**
 * Publishes a throw-out request for this repository. On success the button is disabled, so the
 * request is sent at most once; on failure it stays enabled and the error is logged.
 */
private void throwOutUsers() {
    new SwingWorker<Void, Void>() {
        protected Void doInBackground() throws Exception {
        	Map<String, String> msg = new HashMap<>();
        	msg.put("op", "throw-out");
        	msg.put("uuid", uuid);
        	msg.put("repository", Long.toString(repository.getID()));
        	messageService.publish(CHANNEL_LOCK, msg);
            return null;
        }

        protected void done() {
            try {
                get();
                buttonThrowOut.setEnabled(false);
            } catch (Throwable t) {
            	Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
            }
        }
    }.execute();
}
    
 /** This method is called from within the constructor to
     * initialise the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The placeholder model and texts set here are replaced in the constructor with the user
        // list and localized strings.
        scrollPaneUsers = new JScrollPane();
        listUsers = new JList<>();
        panelButtons = new JPanel();
        buttonThrowOut = new JButton();
        buttonCancel = new JButton();
        labelUsers = new JLabel();
        labelChat = new JLabel();
        separator = new JSeparator();
        textFieldMessage = new JTextField();
        buttonSend = new JButton();
        scrollPaneChat = new JScrollPane();
        textChat = new JTextArea();

        // Closing the window does nothing; the wait ends only through Cancel, the set becoming
        // empty, or the service closing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        listUsers.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        scrollPaneUsers.setViewportView(listUsers);

        buttonThrowOut.setText("jButton1");
        buttonThrowOut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonThrowOutActionPerformed(evt);
            }
        });
        panelButtons.add(buttonThrowOut);

        buttonCancel.setText("jButton2");
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonCancelActionPerformed(evt);
            }
        });
        panelButtons.add(buttonCancel);

        labelUsers.setText("jLabel1");

        labelChat.setText("jLabel1");

        buttonSend.setText("jButton1");
        buttonSend.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSendActionPerformed(evt);
            }
        });

        textChat.setEditable(false);
        textChat.setColumns(20);
        textChat.setRows(5);
        scrollPaneChat.setViewportView(textChat);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(scrollPaneUsers)
                    .addComponent(labelUsers, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(labelChat, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(separator)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(textFieldMessage)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonSend))
                    .addComponent(scrollPaneChat, GroupLayout.DEFAULT_SIZE, 493, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelUsers)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPaneUsers, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(labelChat)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPaneChat, GroupLayout.DEFAULT_SIZE, 141, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(textFieldMessage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(buttonSend))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(separator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void buttonSendActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonSendActionPerformed
        String text = textFieldMessage.getText();
        // Input that is blank after trimming is ignored. Otherwise the field is cleared and the
        // original, untrimmed text is sent.
        if (!text.trim().isEmpty()) {
            textFieldMessage.setText("");
            sendChatMessage(text);
        }
    }//GEN-LAST:event_buttonSendActionPerformed

    private void buttonThrowOutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonThrowOutActionPerformed
        int answer = JOptionPane.showConfirmDialog(this, 
                langBundle.getString("WaitForUsersDialog.throwOutMessage"), 
                langBundle.getString("WaitForUsersDialog.throwOutUsers"),
                JOptionPane.YES_NO_OPTION);
        // Asks for confirmation first; any answer other than Yes, including closing the
        // confirmation dialog, sends nothing.
        if (answer == JOptionPane.YES_OPTION) 
        	throwOutUsers();
    }//GEN-LAST:event_buttonThrowOutActionPerformed

    private void buttonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonCancelActionPerformed
        // done(false) runs on a worker thread, not the event thread, so the unsubscribe and the
        // callback run off the event thread too.
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
            	WaitForUsersDialog.this.done(false);
                return null;
            }
        }.execute();
    }//GEN-LAST:event_buttonCancelActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonCancel;
    private JButton buttonSend;
    private JButton buttonThrowOut;
    private JPanel panelButtons;
    private JScrollPane scrollPaneUsers;
    private JScrollPane scrollPaneChat;
    private JSeparator separator;
    private JLabel labelChat;
    private JLabel labelUsers;
    private JList listUsers;
    private JTextArea textChat;
    private JTextField textFieldMessage;
    // End of variables declaration//GEN-END:variables

    /**
     * A callback interface for receiving notification when the operation
     * is done.
     */
    public static interface Callback {
    	
    	/**
    	 * Called when the operation is done.
    	 * 
    	 * @param success true if the operation succeed
    	 */
    	public void done(boolean success);
    }
}
