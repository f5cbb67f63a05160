/*
 * A centered card where a signed-in user picks a server and an interface language and, if a local
 * repository is enabled, can choose to work offline. The Next button runs openLocally or
 * openServer. openServer logs in to the chosen server in a WorkChain and moves to the Dashboard
 * state on success; otherwise it undoes the login state and shows a red error label. The card
 * draws itself with a blurred drop shadow built by applyShadow, generateShadow and generateBlur.
 * With exactly one server and no local repository, the constructor starts the login itself.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.ApplicationProperties;
import galvovan.language.ApplicationLanguageIcon;
import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.auth.ui.GaussianFilter;
import se.pelrabex.auth.ui.GraphicsUtil;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoardDataSource;
import se.pelrabex.mt.drawingboard.uistate.DisposablePanel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.buttons.UILinkButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;

public class ServerSelectionPanel extends JPanel
		implements DisposablePanel {


	private final Shell shell;
	private final List<Server> servers;
	private final ServerDrawingBoardDataSource model;
	private final UIStateDriver uiStateDriver;
	private final AuthService authenticationService;
	private final JComboBox<Server> serverSelector;
	private final JComboBox<Babel.ApplicationLanguage> languageSelector;
	private final JCheckBox workOffline;
	private final UILinkButton next;
	private final JFrame frame;
	private final JLabel failedToConnect;
	/**
	 * Reloaded by setLanguage after each language change.
	 */
	private ResourceBundle langBundle;

	public ServerSelectionPanel(
			JFrame frame, Shell shell,
			List<Server> servers,
			ServerDrawingBoardDataSource serverSource,
			AuthService authenticationService,
			boolean isLocalRepositoryEnabled,
			UIStateDriver uiStateDriver) {
		Objects.requireNonNull(shell);
		Objects.requireNonNull(servers);
		Objects.requireNonNull(serverSource);
		Objects.requireNonNull(authenticationService);
		Objects.requireNonNull(uiStateDriver);
		Objects.requireNonNull(frame);
		this.frame = frame;
		this.shell = shell;
		// The list is copied so that the alphabetical sort in initForServer does not reorder the
		// caller's list.
		this.servers = new ArrayList<>(servers);
		this.model = serverSource;
		this.authenticationService = authenticationService;
		this.uiStateDriver = uiStateDriver;
		serverSelector = new JComboBox<>();
		languageSelector = new JComboBox<>();
		// The labels and buttons are created before initForServer, which adds them to the content
		// panel.
		langBundle = Babel.getInstance().getLanguageBundle();
		failedToConnect = new JLabel(
				langBundle.getString("galvovan.repository.viewer.failedToConnect"));
		failedToConnect.setForeground(Color.RED);
		failedToConnect.setVisible(false);
		workOffline = new JCheckBox(langBundle.getString("LiteDashboard.workOffline"));
		next = new UILinkButton(langBundle.getString("Next"));
		// The panel is set up in either case, so a failed sign-in has its message to show.
		initForServer(isLocalRepositoryEnabled);
		// a single server without local repository is opened directly
		if (servers.size() == 1 && !isLocalRepositoryEnabled) {
			openServer();
		}
	}

	/**
	 * invokeLater runs the transition after the current event has been handled on the event
	 * dispatch thread.
	 */
	private void openLocally() {
		SwingUtilities.invokeLater(
				() -> uiStateDriver.transition(UIStateDriver.UIState.LocalDrawing));
	}
	
	/**
	 * When called from the constructor, the selector has no items yet, so the first server in the
	 * given list is used. Only a signed-in user moves on to the dashboard.
	 */
	private void openServer() {
		// The server is read before the chain starts, so the work step and the result step both
		// see the same choice.
		final Server selectedServer = getSelectedServer();
		shell.setBusy(true);
		// The make step sets the server and logs in; send receives the login result or an error as
		// an Optional. The busy flag is cleared on both outcomes.
		WorkChain
				.start()
				.make(() -> {
					model.setServer(selectedServer);
					return model.login();
				})
				.send((result, err) ->
				{
					// The default server is saved before the login result is checked, except for
					// the training server. UUID.fromString throws IllegalArgumentException for an
					// ID that is not in UUID form.
					if (selectedServer != null &&
							!Services.TRAINING_SERVER_UUID.equals(UUID.fromString(selectedServer.getID()))) {
						ApplicationProperties
								.setProperty("defaultServer",
										selectedServer.getID());
						ApplicationProperties
								.storeProperties();
					}
					// Unless the user is signed in, the login state is rolled back and the panel
					// stays put, showing the error label instead of transitioning.
					if (err.isPresent()
							|| (result.getMessage() != ServerDrawingBoardDataSource.LoginResult.Message.LOGGED_ON
							&& result.getMessage() != ServerDrawingBoardDataSource.LoginResult.Message.ALREADY_LOGGED_ON)) {
						// Rollback order: clear busy, close the current model, log out, reload,
						// then reveal the error label.
						shell.setBusy(false);
						this.model.closeCurrentModel();
						this.model.logout();
						this.model.reload();
						showFailedToConnectError();
						return;
					}
					// Reached only for LOGGED_ON or ALREADY_LOGGED_ON.
					uiStateDriver.transition(UIStateDriver.UIState.Dashboard);
					shell.setBusy(false);
				})
				.done();
	}
	
	private void showErrorAndExit() {
		// The frame is hidden before the transition to Exit.
		frame.setVisible(false);
		uiStateDriver.transition(UIStateDriver.UIState.Exit);
	}
		
	private void showFailedToConnectError() {
		failedToConnect.setVisible(true);
	}

	private void initForServer(boolean isLocalRepositoryEnabled) {
		
		// Outer layout: one centered column 395 px wide, which holds the card.
		this.setLayout(new MigLayout("align center center",
				"[395, fill]",
				"[fill]"));
		
		// The card paints its rounded background into an offscreen image and turns that image into
		// a blurred shadow. It then draws the shadow offset up and left, and paints the background
		// again on top of it.
		JPanel contentPanel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				// paint the component into an offscreen image
				// used as the source of the drop shadow.
				BufferedImage componentImg =
						new BufferedImage(getWidth(), getHeight(),
								BufferedImage.TYPE_INT_ARGB);
				Graphics2D componentGraphics =
						componentImg.createGraphics();
				paintComponent(componentGraphics);
				componentGraphics.dispose();
				
				// shadow size and offset in pixels
				int shadowSize = 5;
				int shadowOffsetX = -5;
				int shadowOffsetY = -5;
				
				Graphics2D g2 = (Graphics2D)g;
				Rectangle clip = g2.getClipBounds();
				Shape clipRestore = g2.getClip();
				// The clip is widened so the shadow can reach beyond the card's own clip: a clip
				// of 0,0,100,50 becomes -5,-5,110,60.
				g2.setClip(clip.x + shadowOffsetX,
						   clip.y + shadowOffsetY,
						   clip.width + 2 * shadowSize,
						   clip.height + 2 * shadowSize);
				
				// render shadow
				BufferedImage img = applyShadow(
						shadowSize,
						componentImg,
						getGraphicsConfiguration());
				// The shadow image is 10 px wider and taller than the card, so drawing it at -5,-5
				// lets it spread 5 px beyond each edge.
				g2.drawImage(img, shadowOffsetX, shadowOffsetY, this);
				
				// render component
				paintComponent(g2);
				
				// restore clipping
				g2.setClip(clipRestore);
			}
			
			// This overload takes Graphics2D, so it never calls the Swing paintComponent(Graphics)
			// and cannot recurse into it; it fills the whole card with 5 px corner arcs.
			private void paintComponent(Graphics2D g2) {
				g2.setPaint(getBackground());
				g2.setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2.fillRoundRect(0, 0, getWidth(), getHeight(), 5, 5);
			}
		};
		
		add(contentPanel, "cell 0 0");
		
		String userName =
				authenticationService.getUserIdentity().getFirstName()
				+ " "
				+ authenticationService.getUserIdentity().getLastName();
		Icon avatar =
				authenticationService
						.getUserAvatar()
						.icon(UserAvatar.AvatarSize.SIZE_64);
		JLabel avatarLabel =
				new JLabel();
		avatarLabel.setText(userName);
		avatarLabel.setIcon(avatar);
		avatarLabel.setHorizontalTextPosition(JLabel.CENTER);
		avatarLabel.setVerticalTextPosition(JLabel.BOTTOM);
		
		// The sort is case-insensitive and index 0 is selected, so the alphabetically first server
		// is the default. setSelectedIndex(0) fails on an empty list, so at least one server is
		// required.
		servers.sort((o1, o2) ->
				o1.getName().compareToIgnoreCase(o2.getName()));
		ComboBoxModel<Server> serverSelectorModel =
				new DefaultComboBoxModel<>(servers.toArray(new Server[0]));
		serverSelector.setModel(serverSelectorModel);
		serverSelector.setSelectedIndex(0);
		
		// Every server entry is shown with the same cloud icon.
		serverSelector.setRenderer(new UIComboBoxRenderer() {
			@Override
			public void updateRendererComponent(JLabel label,
												Object value) {
				Server server = (Server) value;
				label.setText(server.getName());
				label.setIcon(
						new HiDpiIcon(
								"icon:t24/server_cloud.png"));
			}
		});
		
		Babel.ApplicationLanguage[] languages =
				Babel.getInstance().getInstalledLanguages();
		ComboBoxModel<Babel.ApplicationLanguage> languageSelectorModel =
				new DefaultComboBoxModel<>(languages);
		languageSelector.setModel(languageSelectorModel);
		languageSelector.setSelectedItem(
				Babel.getInstance().getCurrentLanguage());
		languageSelector.setRenderer(new UIComboBoxRenderer() {
			
			@Override
			public void updateRendererComponent(JLabel label,
												Object value) {
				Babel.ApplicationLanguage language = (Babel.ApplicationLanguage)value;
				label.setText(language.getRepresentative());
				// The 24 px flag icon comes from the locale that matches the language.
				MTLocale locale = ApplicationLanguageIcon.create(language).getLocale();
				URL iconURL = locale.getIconURL(24);
				Icon icon = new HiDpiIcon(iconURL);
				label.setIcon(icon);
			}
		});
		// Picking an entry changes the application-wide language through Babel, not just this
		// panel's.
		languageSelector.addActionListener(evt -> 
				setLanguage((Babel.ApplicationLanguage)
						languageSelector.getSelectedItem()));
		
		// While offline is ticked, the server selector is disabled because Next will not use it.
		workOffline.addItemListener(evt ->
				serverSelector.setEnabled(!workOffline.isSelected()));

		// The row spec puts gaps of 50, 75, 25 and 75 px around the avatar, selectors, error label
		// and button row.
		contentPanel.setLayout(new MigLayout("",
				"[grow][grow]",
				"50[]75[][]25[]75[]"));
		next.addActionListener(evt -> {
			if (workOffline.isSelected()) {
				openLocally();
				return;
			}
			openServer();
		});
		next.setBorder(new EmptyBorder(4, 0, 4, 0));
		
		contentPanel.add(avatarLabel,
				"cell 0 0, center, span 2");
		contentPanel.add(serverSelector,
				"cell 0 1, w 250!, center, span 2");
		contentPanel.add(languageSelector,
				"cell 0 2, w 250!, center, span 2");
		contentPanel.add(failedToConnect,
				"cell 0 3, h 25!, center, span 2");
		// Without a local repository the checkbox is never added, so Next always goes to
		// openServer.
		if (isLocalRepositoryEnabled) {
			contentPanel.add(workOffline,
					"cell 0 4");
		}
		contentPanel.add(next,
				"cell 1 4, align right");
	}
	
	/**
	 * Falls back to the first entry of the sorted list when nothing is selected.
	 */
	private Server getSelectedServer() {
		if (serverSelector.getSelectedItem() instanceof Server) {
			Server result = (Server) serverSelector.getSelectedItem();
			return result != null ? result : servers.get(0);
		}
		return servers.get(0);
	}

	@Override
	public CompletableFuture<Boolean> disposePanel() {
		// noop
		return CompletableFuture.completedFuture(true);
	}

	/**
	 * Switches the global language, reloads the bundle and relabels the checkbox and the Next
	 * button.
	 */
	private void setLanguage(Babel.ApplicationLanguage language) {
		Babel.getInstance().setCurrentLanguage(language);
		langBundle = Babel.getInstance().getLanguageBundle();
		workOffline.setText(langBundle.getString("LiteDashboard.workOffline"));
		next.setText(langBundle.getString("Next"));
	}

	/**
	 * The result is larger than the source by twice the shadow size, so a 395x300 card gives
	 * 405x310, with the blurred shadow drawn at its origin.
	 */
	private static BufferedImage applyShadow(
			int shadowSize,
			BufferedImage source,
			GraphicsConfiguration configuration) {
		
		BufferedImage result = GraphicsUtil.createCompatibleImage(configuration,
				source,
				source.getWidth() + shadowSize * 2,
				source.getHeight() + shadowSize * 2);
		
		Graphics2D g2d = result.createGraphics();		
		g2d.drawImage(
				generateShadow(shadowSize, source,
								configuration),
				0, 0, null);
		g2d.dispose();
		
		return result;
	}

	/**
	 * The source is centered on a padded canvas: x = round((width - sourceWidth) / 2) =
	 * shadowSize, so the blur has room to spread without being cut at the edges.
	 */
	private static BufferedImage generateShadow(int shadowSize,
			BufferedImage source,
			GraphicsConfiguration configuration) {
		int width = source.getWidth() + shadowSize * 2;
		int height = source.getHeight() + shadowSize * 2;
		BufferedImage imgMask = GraphicsUtil.createCompatibleImage(
				configuration,
				width, height);
		Graphics2D g2 = imgMask.createGraphics();
		GraphicsUtil.applyRenderingHints(g2);
		
		int x = Math.round((width - source.getWidth()) / 2.0f);
		int y = Math.round((height - source.getHeight()) / 2.0f);
		g2.drawImage(source, x, y, null);
		g2.dispose();
		
		return generateBlur(shadowSize, imgMask, configuration);
	}
	
	/**
	 * SRC_IN with black at 0.2 alpha keeps only the pixels the source covered, giving a 20 percent
	 * black silhouette. That silhouette is then run through a GaussianFilter built with shadowSize
	 * * 2, which is 10 for the 5 px shadow.
	 */
	private static BufferedImage generateBlur(int shadowSize, 
			BufferedImage imgSource,
			GraphicsConfiguration configuration) {
		GaussianFilter filter = new GaussianFilter(shadowSize * 2);
		int imgWidth = imgSource.getWidth();
		int imgHeight = imgSource.getHeight();
		
		BufferedImage imgBlur = GraphicsUtil
									.createCompatibleImage(
											configuration,
											imgWidth,
											imgHeight);
		Graphics2D g2 = imgBlur.createGraphics();
		GraphicsUtil.applyRenderingHints(g2);
		g2.drawImage(imgSource, 0, 0, null);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 0.2f));
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, imgSource.getWidth(), imgSource.getHeight());
		g2.dispose();
		imgBlur = filter.filter(imgBlur, null);
		return imgBlur;
	}
}
