/*
 * Main installer window with a step title, a scrolled area holding the current InstallView's
 * component, and a bottom bar with log, progress, Previous, Next and Exit controls. Exactly one
 * view is current. setView moves a single change listener to it, so only the shown view drives the
 * title, button states and progress bar through viewChanged. Previous asks the view for its
 * predecessor. Next hands the view a callback through prepareNext and switches to the view it
 * delivers.
 */
package se.pelrabex.mt.server.installer.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.LogHandler;
import se.pelrabex.mt.server.installer.ui.install.InstallView;

public class InstallWizard extends JFrame {

    private static final Logger LOG = Logger.getLogger(InstallWizard.class
            .getName());
    private JButton btnExit;
    private JButton btnNext;
    private JButton btnPrevious;
    private JButton btnOpenLog;
    private javax.swing.JScrollPane content;
    private javax.swing.JSeparator separator;
    private javax.swing.JLabel lblLogo;
	private javax.swing.JLabel lblStep;
    private javax.swing.JProgressBar progressBar;
	/**
	 * Kept in a field so that the same listener object can later be removed from the old view; a
	 * new lambda would not match.
	 */
	private final ChangeListener changeHandler = e -> viewChanged();
	private InstallView view;
	
    /**
     * initialView must not be null, because setView reads from it at once.
     */
    public InstallWizard(InstallView initialView) {
        initComponents();
        lblLogo.setIcon(new ImageIcon(getClass().getResource(
                        "/images/logo.png")));
        getContentPane().setBackground(Color.WHITE);
        content.getViewport().setBackground(Color.WHITE);
        content.setBorder(null);
        // Starts hidden; setView then shows the bar when the first view reports work.
        progressBar.setVisible(false);
		setView(initialView);
    }
	
	/**
	 * The old view is detached before the swap, and the controls are refreshed before the listener
	 * is added, so they reflect the new view before its first change event.
	 */
	private void setView(InstallView view) {
		if (this.view != null) {
			this.view.removeChangeListener(changeHandler);
		}
		this.view = view;
		content.setViewportView(view.getComponent());
		viewChanged();
		this.view.addChangeListener(changeHandler);
	}
	
	/**
	 * Every control state is read back from the current view on each change event; nothing is
	 * cached here.
	 */
	private void viewChanged() {
		lblStep.setText(view.getTitle());
		btnPrevious.setEnabled(view.isPreviousEnabled());
		btnNext.setEnabled(view.isNextEnabled());
		if (view.isWorking()) {
			progressBar.setVisible(true);
			progressBar.setIndeterminate(true);
		} else {
			progressBar.setVisible(false);		
		}
	}
	
    private void initComponents() {
        lblStep = new JLabel();
        content = new JScrollPane();
        btnExit = new JButton();
        btnNext = new JButton();
        btnOpenLog = new JButton();
        btnPrevious = new JButton();
        separator = new javax.swing.JSeparator();
        lblLogo = new JLabel();
        progressBar = new JProgressBar();
        // Closing the window ends the whole application.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("2c8 Modeling Tool Server Installer");
        setBackground(new Color(255, 255, 255));
        setResizable(false);

        lblStep.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.BOLD, 24)); // NOI18N
        lblStep.setForeground(new Color(216, 128, 11));
        lblStep.setHorizontalAlignment(SwingConstants.LEFT);
        lblStep.setText("Step description");

        btnExit.setText("Exit");
        btnExit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnExitActionPerformed(evt);
            }
        });

        btnNext.setText("Next");
        // Next and Previous stay disabled until the first viewChanged enables them.
        btnNext.setEnabled(false);
        btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });

        btnPrevious.setText("Previous");
        btnPrevious.setEnabled(false);
        btnPrevious.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnPreviousActionPerformed(evt);
            }
        });
        
        btnOpenLog.setText("Open log...");
        btnOpenLog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOpenLogActionPerformed(evt);
            }
        });

        lblLogo.setText(" ");

        setLayout(new BorderLayout());
        add(createTop(), BorderLayout.NORTH);
        add(createCenter(), BorderLayout.CENTER);
        add(createBottom(), BorderLayout.SOUTH);

        setSize(1000, 680);
    }

    private JPanel createTop() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new FlowLayout(FlowLayout.LEADING));
        panel.add(lblStep);
        return panel;
    }

    private JComponent createCenter() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BorderLayout());
        panel.add(content, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createBottom() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setBackground(Color.YELLOW);
        // The separator spans six cells and wraps, so the six remaining components form the second
        // row. The progress bar takes the spare width, and each navigation button is fixed at 100
        // pixels.
        panel.setLayout(new MigLayout("fill"));
        panel.add(separator, "grow, span 6,wrap");
        panel.add(lblLogo);
        panel.add(btnOpenLog,"");
        panel.add(progressBar, "grow,pushx");
        panel.add(btnPrevious, "width 100!");
        panel.add(btnNext, "width 100!");
        panel.add(btnExit, "width 100!");
        return panel;
    }
    
    private void btnOpenLogActionPerformed(ActionEvent evt) {
    	try {
	    	// After a successful desktop edit the method returns; when editing is unsupported or
	    	// throws, Notepad is tried instead.
	    	if (Desktop.isDesktopSupported()) {
	    		Desktop.getDesktop().edit(LogHandler.LOG_FILE.toFile());
	    		return;
	    	}
    	} catch (Exception ex) {
    		LOG.log(Level.WARNING, "Failed to edit log file", ex);
    	}
    	try {
    		new ProcessBuilder("notepad.exe", LogHandler.LOG_FILE.toAbsolutePath().toString())
    				.start();
    	} catch (Exception ex) {
    		LOG.log(Level.WARNING, "Failed to launch notepad", ex);
    	}
    }

    private void btnExitActionPerformed(ActionEvent evt) {
        // The log handler is shut down before System.exit ends the JVM.
        LogHandler.shutDown();
        System.exit(0);
    }

    private void btnPreviousActionPerformed(ActionEvent evt) {
		InstallView newView = view.getPreviousView();
		// A null previous view keeps the current page.
		if (newView != null) {
			setView(newView);
		}
    }

    private void btnNextActionPerformed(ActionEvent evt) {
		InstallView current = view;
		// The current view is captured first, and the callback ignores the result if the user has
		// navigated away in the meantime or no next view was given.
		current.prepareNext(newView -> {
			if (view == current && newView != null) {
				setView(newView);
			}
		});
    }
}
