/*
 * Dialog that mails one file as an attachment to the addresses the user types. The constructor
 * fills in the attachment name and any saved recipient list, then puts focus on the recipient
 * field. Pressing Send checks the recipients and the subject on the event thread, locks the
 * inputs, and passes the entered values to a SwingWorker. That worker builds the message and sends
 * it over SMTP in the background. Its done method then closes the dialog on success, or shows the
 * error and unlocks the inputs so the user can try again.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.ApplicationProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.mt.ui.buttons.UILoadButton;

public class MailForm extends javax.swing.JDialog {

    private final Services services;
    /**
     * The file sent as the single attachment; its name is shown in lblAttachment.
     */
    private final File file;

    public MailForm(java.awt.Frame parent, boolean modal, Services services, File file) {
        super(parent, modal);
        this.services = services;
        this.file = file;
        // Components must exist before the lines below set their text.
        initComponents();
        lblAttachment.setText(file.getName());
        // Runs after initComponents so a saved recipient list replaces the designer's default
        // text; if none is saved, that default stays.
        loadProperties();
        
        // Deferred to the event queue so focus is requested after the constructor returns;
        // selecting all lets the first keystroke replace the prefilled recipients.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                textRecipients.selectAll();
                textRecipients.requestFocusInWindow();
            }
        });
    }
    
    /**
     * A missing property leaves the recipient field unchanged.
     */
    private void loadProperties() {
        String recipients = ApplicationProperties.getProperty("drawing-board.recipients");
        if (recipients != null) textRecipients.setText(recipients);
    }
    
    /**
     * Case-insensitive check for one whole address: a local part, "@", a domain and a final part
     * of 2 to 6 letters; the ^ and $ anchors make find() require the whole token to match.
     */
    Pattern mailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    
    /**
     * Returns the tokens that match mailPattern, in the order typed; invalid tokens are dropped
     * silently and duplicates are kept.
     */
    private List<String> parseRecipients() {
        List<String> result = new ArrayList<String>();
        for (String s : textRecipients.getText().trim().replace(",", " ").split("\\s")) {
            Matcher m = mailPattern.matcher(s);
            if (m.find()) result.add(s);
        }
        return result;
    }
    
    /**
     * Validates on the event thread, then starts the background send; when validation stops it,
     * the method returns with the form unchanged.
     */
    private void send() {
        List<String> recipients = parseRecipients();
        // If no token survives parsing, nothing is sent and the form stays editable.
        if (recipients.isEmpty()) {
            JOptionPane.showMessageDialog(this, "The recipients must be valid addresses separated by \",\" or \" \"", "Could not send model", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String subject = textSubject.getText().trim();
        if (subject.isEmpty()){
            int result = JOptionPane.showConfirmDialog(this, "Do you want to send the message with an empty subject?", "Empty subject", JOptionPane.YES_NO_OPTION);
            // YES_OPTION and OK_OPTION share the value 0, so only Yes continues; No, or closing
            // the prompt, returns without sending.
            if (result != JOptionPane.OK_OPTION) return;
        }
        
        // Inputs and Cancel stay disabled until done either closes the dialog or calls
        // unlockInputs.
        textRecipients.setEnabled(false);
        textSubject.setEnabled(false);
        textBody.setEnabled(false);
        btnCancel.setEnabled(false);
        ((UILoadButton)btnSend).setLoading(true);
        
        // The worker gets the values read here, so the background thread never reads the Swing
        // components.
        new SendWorker(recipients, subject, textBody.getText(), this.file).execute();
    }

    /**
     * Builds and sends the message off the event thread; done then runs on the event thread to
     * report the outcome.
     */
    private class SendWorker extends SwingWorker<Void, Void> {

        private final List<String> recipients;
        private final String subject;
        private final String body;
        private final File attachment;
        
        public SendWorker(List<String> recipients, String subject, String body, File attachment) {
            this.recipients = recipients;
            this.subject = subject;
            this.body = body;
            this.attachment = attachment;
        }

        /**
         * Any exception thrown here is kept by SwingWorker and comes back in done through get().
         */
        @Override
        protected Void doInBackground() throws Exception {
            // The mail account comes from the application settings, like the recipients.
            final String username = ApplicationProperties.getProperty("drawing-board.mail.username", "sender@mail.example");
            final String password = ApplicationProperties.getProperty("drawing-board.mail.password", "<PASSWORD>");

            // Authenticated SMTP on port 587 with STARTTLS enabled; the authenticator below
            // supplies the account read above whenever the session asks for credentials.
            Properties props = new Properties();
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.host", "smtp.gmail.com");
            props.put("mail.smtp.port", "587");

            Session session = Session.getInstance(props,
                    new javax.mail.Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password);
                        }
                    });

            Message message = new MimeMessage(session);
            // The From header is a fixed address, set apart from the account used to log in.
            message.setFrom(new InternetAddress("info@mail.example"));

            // Each recipient is parsed again; one that fails, or yields no address, is logged as a
            // warning and left out, while the others are still sent.
            List<Address> to = new ArrayList<Address>();
            for (String s : recipients) {
                try {
                    to.add(InternetAddress.parse(s)[0]);
                } catch (AddressException | ArrayIndexOutOfBoundsException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
            }
            
            message.setRecipients(Message.RecipientType.TO, to.toArray(new Address[0]));
            message.setSubject(subject);

            // The message has two parts in this order: the plain-text body, then the file as an
            // attachment.
            Multipart multipart = new MimeMultipart();
            MimeBodyPart part;
            
            part = new MimeBodyPart();
            part.setText(body);
            multipart.addBodyPart(part);
            part = new MimeBodyPart();
            part.attachFile(attachment);
            multipart.addBodyPart(part);
            message.setContent(multipart);
            
            // Blocks this worker thread until the SMTP exchange finishes or throws.
            Transport.send(message);
            
            // Keeps the worker running one more second after a successful send, so the loading
            // state lasts that long before done closes the dialog.
            Thread.sleep(1000);
            
            return null;
        }
        
        /**
         * get() rethrows a failure from doInBackground as an ExecutionException; on success the
         * dialog is disposed.
         */
        @Override
        protected void done() {
            try {
                get();
                dispose();
            } catch (ExecutionException ex) {
                Throwable t = ex.getCause();
                // Messaging failures show only their message text. Any other cause is also logged
                // as SEVERE and shown in its toString form. Both paths unlock the inputs so the
                // form can be sent again.
                if (t instanceof MessagingException) failedMessage((MessagingException) t);
                else {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(MailForm.this, String.valueOf(t), "Failed to send message.", JOptionPane.ERROR_MESSAGE );
                    unlockInputs();
                }
            } catch (InterruptedException ex) {
                // An interrupted wait is logged and the dialog is closed without unlocking
                // anything.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                dispose();
            }
        }

        private void failedMessage(MessagingException ex) {
            JOptionPane.showMessageDialog(MailForm.this, ex.getMessage(), "Failed to send message.", JOptionPane.ERROR_MESSAGE );
            unlockInputs();
        }

        /**
         * Undoes the locking done in send, including the loading state of the send button.
         */
        private void unlockInputs() {
            textRecipients.setEnabled(true);
            textSubject.setEnabled(true);
            textBody.setEnabled(true);
            btnCancel.setEnabled(true);
            ((UILoadButton)btnSend).setLoading(false);
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblRecipients = new javax.swing.JLabel();
        textRecipients = new javax.swing.JTextField();
        lblSubject = new javax.swing.JLabel();
        textSubject = new javax.swing.JTextField();
        lblBody = new javax.swing.JLabel();
        spBody = new javax.swing.JScrollPane();
        textBody = new javax.swing.JTextArea();
        pnlButtons = new javax.swing.JPanel();
        // btnSend is declared as JButton but created as a UILoadButton, which the casts in send
        // and unlockInputs rely on.
        btnSend = new UILoadButton();
        btnCancel = new javax.swing.JButton();
        lblAttachmentCaption = new javax.swing.JLabel();
        lblAttachment = new javax.swing.JLabel();

        // Closing the window disposes it, as Cancel and a successful send also do.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Share model");

        lblRecipients.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        lblRecipients.setText("Recipients:");

        // Designer default; the constructor replaces it when a saved recipient list exists, and
        // always replaces the attachment name below.
        textRecipients.setText("test@example.com");

        lblSubject.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        lblSubject.setText("Subject:");

        textSubject.setText("Please have a look at this model.");

        lblBody.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        lblBody.setText("Body:");

        textBody.setColumns(20);
        textBody.setRows(5);
        spBody.setViewportView(textBody);

        btnSend.setText("Send");
        btnSend.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSendActionPerformed(evt);
            }
        });
        pnlButtons.add(btnSend);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        pnlButtons.add(btnCancel);

        lblAttachmentCaption.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        lblAttachmentCaption.setText("Attachment:");

        lblAttachment.setText("file-name.bmt");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(lblBody, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblSubject, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblRecipients, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblAttachmentCaption, javax.swing.GroupLayout.DEFAULT_SIZE, 73, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(lblAttachment, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(textSubject)
                            .addComponent(textRecipients, javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(spBody, javax.swing.GroupLayout.DEFAULT_SIZE, 328, Short.MAX_VALUE)))
                    .addComponent(pnlButtons, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblRecipients)
                    .addComponent(textRecipients, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSubject)
                    .addComponent(textSubject, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblBody)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(spBody, javax.swing.GroupLayout.DEFAULT_SIZE, 187, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblAttachmentCaption)
                    .addComponent(lblAttachment))
                .addGap(18, 18, 18)
                .addComponent(pnlButtons, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs on the event thread, where send shows its prompts and starts the worker.
     */
    private void btnSendActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSendActionPerformed
        send();
    }//GEN-LAST:event_btnSendActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Cancel is disabled during a send, so this only runs when no send is in progress.
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnSend;
    private javax.swing.JLabel lblRecipients;
    private javax.swing.JLabel lblSubject;
    private javax.swing.JLabel lblBody;
    private javax.swing.JLabel lblAttachmentCaption;
    private javax.swing.JPanel pnlButtons;
    private javax.swing.JScrollPane spBody;
    private javax.swing.JLabel lblAttachment;
    private javax.swing.JTextArea textBody;
    private javax.swing.JTextField textRecipients;
    private javax.swing.JTextField textSubject;
    // End of variables declaration//GEN-END:variables
}
