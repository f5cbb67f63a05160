/*
 * Shows a warning window about the legacy license, with a button to enter a license and an OK
 * button kept disabled for five seconds. The text is an HTML resource chosen by the default
 * locale's language. In it, {1} becomes the days left and {2} becomes a query string carrying the
 * language and the encoded name and company. Each button schedules its Runnable on the event
 * dispatch thread, then hides and disposes the frame. Closing the window instead ends the
 * application.
 */
package se.pelrabex.mt.activation.impl.legacy;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import se.pelrabex.mt.activation.impl.IconHelper;

public class LegacyWarningFrame extends JFrame {
	
	/**
	 * Loaded when the frame is created; a missing bundle or a missing enter_license key throws
	 * MissingResourceException.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");

	private final Runnable contd;
	
	private final Runnable activate;
	
	private Timer timer;
	
	private int secondsLeft = 5;

	private JButton activateButton;
    private JEditorPane lblWarning;
    private JButton okButton;

    public LegacyWarningFrame(LegacyLicense lic, LegacyTimeLeft timeLeft, Runnable contd, Runnable activate) {
    	this.contd = contd;
    	this.activate = activate;

        // initComponents must run first, because it creates the buttons and the pane configured
        // below; the countdown starts last.
        initComponents();
        IconHelper.setIcons(this);
        
        lblWarning.setContentType("text/html");
        String content = getText(lic, timeLeft);
        lblWarning.setText(content);
        lblWarning.addHyperlinkListener(new HTMLListener());

        startTimer();
    }
    
    /**
     * replace substitutes every occurrence. For example, with language "en" and 12 days left,
     * "{1}" becomes "12" and "{2}" becomes "?lang=en&pageid=" followed by the encoded name and
     * company.
     */
    private String getText(LegacyLicense lic, LegacyTimeLeft left) {
    	String text = loadText().replace("{1}", Integer.toString(left.getNumberOfDaysLeft()));
    	    	
    	StringBuilder param = new StringBuilder();
    	param.append("?lang=").append(Locale.getDefault().getLanguage()).append("&pageid=").append(lic.getEncodedNameAndCompany());
    	
    	return text.replace("{2}", param.toString());
    }
    
    private String loadText() {
    	String file;
    	// Only Swedish has its own text; every other language gets the English file.
    	if (Locale.getDefault().getLanguage().equals("sv")) {
    		file = "/legacy-warning_sv.html";
    	} else {
    		file = "/legacy-warning_en.html";
    	}
    	
    	try {
    		return read(getClass().getResourceAsStream(file));
    	} catch (IOException ex) {
    		throw new RuntimeException(ex);
    	}
    }
    
    /**
     * Opens an activated link in the system browser; any failure, including a desktop without
     * browse support, is ignored.
     */
    private static class HTMLListener implements HyperlinkListener {

        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    }
                } catch (Exception ex) {
                    // do nothing...
                }
            }
        }
    }
    
    /**
     * Decodes the stream as UTF-8 and rejoins lines with the platform line separator, so non-empty
     * output ends with a separator. The stream is closed even when reading fails.
     */
    public static String read(InputStream input) throws IOException {
        String nl = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(nl);
            }
            
        } finally {
            try {
                input.close();
            } catch (Exception ex) {
                // ignore
            }
        }
        
        return builder.toString();
    }
    
    /**
     * A one-second Swing timer, which fires on the event dispatch thread, counts down from 5. The
     * label shows "OK - 5", then "OK - 4" down to "OK - 1". On the fifth tick it becomes "OK", the
     * button is enabled and the timer stops.
     */
    private void startTimer() {
    	 okButton.setText("OK - " + secondsLeft);
    	 
         timer = new Timer(1000, new ActionListener() { 
             public void actionPerformed(ActionEvent e) {
                 secondsLeft--;
                 if (secondsLeft > 0) {
                     okButton.setText("OK - " + secondsLeft);
                 } else {
                     timer.stop();
                     okButton.setText("OK");
                     okButton.setEnabled(true);
                 }
             }
         });
         timer.start();
    }
    
    /**
    * @param args the command line arguments
    */
   public static void main(String args[]) throws Exception {
	   LegacyWarningFrame frame = new LegacyWarningFrame(null, null, null, null);
	   frame.setLocationRelativeTo(null);
	   frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
	   frame.setVisible(true);
   }
    
    private void initComponents() {

        okButton = new JButton();
        activateButton = new JButton();
        lblWarning = new JEditorPane();

        // Closing from the title bar ends the JVM, running neither contd nor activate.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("2c8 Modeling Tool");
        setResizable(false);

        okButton.setText("OK");
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        activateButton.setText(bundle.getString("enter_license"));
        activateButton.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                activateButtonActionPerformed(evt);
            }
        });

        lblWarning.setBorder(null);
        lblWarning.setEditable(false);
        lblWarning.setOpaque(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(activateButton, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 113, GroupLayout.PREFERRED_SIZE))
                    .addComponent(lblWarning, GroupLayout.PREFERRED_SIZE, 317, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Gives both buttons the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {activateButton, okButton});
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblWarning, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(activateButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
    	// invokeLater runs the callback after this handler returns, so the frame is already hidden
    	// and disposed when it starts.
    	SwingUtilities.invokeLater(contd);
        
    	setVisible(false);
        dispose();
    }

    private void activateButtonActionPerformed(ActionEvent evt) {
    	SwingUtilities.invokeLater(activate);
        
        setVisible(false);
        dispose();
    }
    
}
