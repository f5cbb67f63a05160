/*
 * Drives the application's top-level Swing UI through a state machine of UIState values by
 * swapping the single DisposablePanel held in the shell frame's content pane. Public entry points
 * check the event dispatch thread. They then ask the current panel to dispose itself through a
 * WorkChain, and only on a true answer call the private per-state method. Each per-state method
 * checks the allowed previous states, updates current and installs the new panel. The field
 * current is read by every step and by the window listener; serverSource and localSource are
 * created by start and localDrawing and reused by logout, dashboard and exit. start must run
 * first, since it builds the frame that getFrame returns and sets current to Start.
 */
package se.pelrabex.mt.drawingboard.uistate;

import galvovan.ApplicationProfileDudemeister;
import galvovan.about.AboutDialog;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.RootPaneUI;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.messaging.MessageServiceListener;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.MainFrame;
import se.pelrabex.mt.drawingboard.ServerSelectionPanel;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoard;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoardDataSource;
import se.pelrabex.mt.drawingboard.server.LiteDashboard;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoard;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoardDataSource;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;

public class UIStateDriver {

	private final Services services;
	/**
	 * The state last entered; null until start runs, and read by every transition guard and by the
	 * window-closing handler.
	 */
	private UIState current;
	/**
	 * Created in start only when services.isServer() is true; used for logout, closing models and
	 * building dashboards.
	 */
	private ServerDrawingBoardDataSource serverSource;
	/**
	 * Set by localDrawing once a local data source is built, and closed before moving from a local
	 * drawing to server selection.
	 */
	private LocalDrawingBoardDataSource localSource;
	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	
	/**
	 * Must be called on the Swing event dispatch thread.
	 * @param services The application services
	 * @return An instance of the state driver
	 */
	public final static UIStateDriver create(final Services services) {
		// The constructor is private, so this check makes every driver instance come into being on
		// the event dispatch thread.
		if(!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalThreadStateException("Only transition on the event dispatch thread.");
		}

		return new UIStateDriver(services);
	}

	/**
	 * Separate entry point for opening a server model, because transition refuses ServerDrawing
	 * for lacking a model; outside Dashboard it throws before any disposal starts.
	 */
	public final void transitionServerDrawing(final MTModel model) {
		if(UIState.Dashboard == current) {
			WorkChain.start().make(() -> true).sendBack(foo -> { // dispose the current server ui if it's disposable, disabling actions.
				// The dashboard panel's own future decides whether the switch may go ahead;
				// findDisposablePanel throws if the content pane holds anything other than one
				// DisposablePanel.
				return findDisposablePanel(getFrame()).disposePanel();
			}).thenMake(result -> { // make sure that's done
				// result is the dispose future; get waits for it, and the default attribute type
				// is refreshed only when the panel agreed to close.
				final boolean closed = result.get();
				if(closed) {
					updateDefaultAttributeType();
				}
				return closed;
			}).send(closed -> { // if all's well, transition.
				if(closed) {
					current = UIState.ServerDrawing;
					// The shell receives the new drawing board before open is called with the
					// model.
					final ServerDrawingBoard gr = new ServerDrawingBoard(this, services, serverSource, model);
					((DrawingBoardShell) services.getShell()).setDrawingBoard(gr);
					this.services.getShell().open(model);
				}
			}).done();
		} else {
			throw new IllegalArgumentException("Cannot transition to a server drawing from current state: " + current.name());
		}
	}

	@SuppressWarnings("unchecked")
	public final void transition(UIState state) {
		if(!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalThreadStateException("Only transition on the event dispatch thread: " + current.name());
		} else {
			Logger.getLogger(getClass().getName()).log(Level.INFO, String.format("Transition from state '%s' to '%s'",
					(this.current != null ? this.current.name(): "null"),
					state.name()));
			
			// The start state is a special case since its guaranteed not to have any executing states.
			if(state == UIState.Start) {
				start();
				return;
			}
			
			
			// The dispose future's boolean is unwrapped in thenMake; when it is false the
			// transition is only logged as aborted and current is left unchanged.
			WorkChain.start().make(() -> true).sendBack(foo -> { // dispose the current ui if it's disposable
				return findDisposablePanel(getFrame()).disposePanel();
			}).thenMake(result -> { // make sure that's done
				final boolean closed = result.get();
				return closed;
			}).send(closed -> { // if all's well, transition.
				if(closed) {
					if(services.isServer()) {
						// this can be null, since possibly hasn't been set. But if on a server, 
						// the drawing board will be non-null in any other state than start or select.
						((DrawingBoardShell) services.getShell()).setDrawingBoard(null); 
					}
					// Each target method re-checks which states it may be entered from and throws
					// otherwise; a ServerDrawing request always throws here because a model is
					// needed.
					switch(state) {
					case Dashboard: dashboard(); break;
					case ServerDrawing: throw new IllegalArgumentException("Cannot transition to a server drawing without a model. Current state: " 
							+ current.name());
					case LocalDrawing: localDrawing(); break;
					case SelectServer: selectServer(); break;
					case Exit: exit(); break;
					case LogoutFromServer: logout(); break;
					default: throw new IllegalArgumentException("Unknown state");
					}
				} else {
					Logger.getLogger(getClass().getName()).log(Level.INFO, "Transition aborted!");
				}
			}).done();
			
		}
	}

	/**
	 * Builds the 1200x800 main frame with a StartPanel as its one content component, registers it
	 * with the shell, then hands off at once to SelectServer, LocalDrawing or Exit.
	 */
	private void start() {
		// Start can be entered only once; any later attempt throws because current is no longer
		// null.
		if(current != null) {
			throw new IllegalArgumentException("Cannot transition back to the start state. Current state is: " 
					+ current.name());
		}
		this.current = UIState.Start;

		final MainFrame mainFrame = new MainFrame();
		mainFrame.setSize(1200, 800);
		mainFrame.setLocationRelativeTo(null);
		// The StartPanel lets findDisposablePanel succeed for the follow-up transition, and its
		// dispose always answers true.
		mainFrame.getContentPane().add(new StartPanel());
		attachWindowListener(mainFrame);

		((DrawingBoardShell) services.getShell()).setFrame(mainFrame);
		if(this.services.isServer()) {
			// The server data source exists only in server mode; selectServer, dashboard, logout
			// and exit read this field later.
			this.serverSource = ServerDrawingBoardDataSource.createServerDataSource(services.getConnectionFactory(), 
					services.getImportService(), services.getExportService(), services.getStore(), 
					services.getModelExtensions());
			// This nested transition call runs before the frame is made visible below.
			transition(UIState.SelectServer);
		} else {
			if(isLocalRepositoryEnabled()) {
				// @TODO: should this really be like this? It causes the frame to show independent of future states. 
				transition(UIState.LocalDrawing);
			} else {
				final String message = langBundle.getString("lite.no.servers.local.repo.not.allowed.msg"), 
						title = langBundle.getString("lite.no.servers.local.repo.not.allowed.title");
				// When not in server mode and local repositories are not enabled, no state can be
				// used, so the user is told and the application exits.
				JOptionPane.showMessageDialog(mainFrame, message, title, JOptionPane.ERROR_MESSAGE);
				transition(UIState.Exit);
			}
		}
	
		getFrame().setVisible(true);
		
		final RootPaneUI uiH = mainFrame.getRootPane().getUI();
		// The About action is wired only when the installed root pane UI is a
		// PelrabexRootPaneUI.
		if(uiH instanceof PelrabexRootPaneUI) {
			final PelrabexRootPaneUI ui = (PelrabexRootPaneUI) uiH;
			ui.setIconAction(
				new AbstractAction() {
	
					@Override
					public void actionPerformed(ActionEvent e) {
						final AboutDialog aboutDialog = new AboutDialog(mainFrame, true);
						aboutDialog.setLocationRelativeTo(mainFrame);
						aboutDialog.setVisible(true);
					}
				}
			);
		}
	}

	/**
	 * Allowed from Start, LogoutFromServer and LocalDrawing; replaces the content with a
	 * ServerSelectionPanel.
	 */
	private void selectServer() {
		if(!((current == UIState.Start) || (current == UIState.LogoutFromServer) || (current == UIState.LocalDrawing))) {
			throw new IllegalStateException("Cannot transition to server selection from state: " + current.name());
		}
		final UIState whenCalled = current;
		// current is set only inside the runnable, so when coming from LocalDrawing the state
		// changes after the local connection has been closed.
		final Runnable serverSelectRunnable = () -> {
			this.current = UIState.SelectServer;
			final ServerSelectionPanel selPanel = new ServerSelectionPanel(getFrame(), services.getShell(), services.getServers(), serverSource, 
					services.getAuthService(), isLocalRepositoryEnabled(), this);
			getFrame().getContentPane().removeAll();
			getFrame().getContentPane().add(selPanel);
			getFrame().revalidate();
		};
		
		if(current == UIState.LocalDrawing) { // close the local repository store first
			WorkChain.start().make(() -> {
				localSource.closeConnection();
				return true;
			}).send(ignored -> serverSelectRunnable.run()).done();
		} else {
			serverSelectRunnable.run();
		}
	}

	private void logout() {
		// From Dashboard it logs out directly; from ServerDrawing it first closes the open model,
		// and only then flags LogoutFromServer and logs out. Both paths end in selectServer, which
		// accepts LogoutFromServer as its previous state.
		switch(current) {
		case Dashboard: {
			this.current = UIState.LogoutFromServer;
			serverSource.logout().send(Unit -> {
				selectServer();
			}).done();
		} break;
		case ServerDrawing: {
			// thenFlatten chains the logout chain after closeCurrentModel, so selectServer runs
			// only once the logout step is reached.
			serverSource.closeCurrentModel().thenFlatten(closed -> {
				this.current = UIState.LogoutFromServer;
				return serverSource.logout().done();
			}).send(Unit -> {
				selectServer();
			}).done();
		} break;
		default: throw new IllegalStateException("Cannot transition to logout from state: " + current.name());
		}
	}

	private void localDrawing() {
		// Works in two phases: from Dashboard it logs out of the server, sets current to
		// SelectServer and calls itself again, which then takes the second branch to build the
		// local board.
		if(current == UIState.Dashboard) {		
			WorkChain.start().send(() -> {
				this.services.getShell().setBusy(true);
				return true;
			}).thenFlatten(isBusy -> {
				return this.serverSource.logout().done();
			}).send(aVoid -> {
				// Setting SelectServer here is what lets the recursive call pass the guard below.
				this.current = UIState.SelectServer;
				this.localDrawing();
			}).send(isBusy -> {
				this.services.getShell().setBusy(false);
			}).done(); 
		} else if(current == UIState.SelectServer || current == UIState.Start) {
			// current is set before the data source is built, so a window close during loading
			// sees LocalDrawing while the content pane still holds the previous panel.
			this.current = UIState.LocalDrawing;
			WorkChain.start().make(() -> {
				this.services.getShell().setBusy(true);
				final LocalDrawingBoardDataSource dsTmp = new LocalDrawingBoardDataSource(services.getUserIdentity(), 
						services.getFactory(), services.getConnectionFactory(), services.getShell(), services.getImportService(), 
						services.getExportService(), services.getStore(), services.getModelExtensions());
				updateDefaultAttributeType();
				return dsTmp;
			}).send(dataSource -> {
				this.localSource = dataSource;
				final LocalDrawingBoard ldb = new LocalDrawingBoard(services, this, dataSource, this.services.isServer());
				getFrame().getContentPane().removeAll();
				getFrame().getContentPane().add(ldb);
				getFrame().revalidate();
				// The board is added and the frame revalidated before a new model is opened in it,
				// and the busy flag is cleared last.
				ldb.openNewModel();
				this.services.getShell().setBusy(false);
			}).done();
		} else {
			throw new IllegalArgumentException("Cannot transition to a local drawing from state: " + current.name());
		}
	}

	private void dashboard() {
		// Only SelectServer and ServerDrawing may lead here; current becomes Dashboard at once,
		// while whenCalled keeps the previous state to pick the branch below.
		if(current != UIState.SelectServer && current != UIState.ServerDrawing) {
			throw new IllegalArgumentException("Cannot transition to a dashboard from state: " + current.name());
		} else {
			services.getShell().setBusy(true);
			final UIState whenCalled = current;
			this.current = UIState.Dashboard;
			
			// The listener is registered only when arriving from SelectServer, so returning from a
			// drawing adds no duplicate; it removes itself when the service closes.
			if(whenCalled == UIState.SelectServer) {
				// The service is unbound from services before it tells its listeners that it closes.
				final MessageService messageService = this.services.getMessageService();
				messageService.addMessageServiceListener(new MessageServiceListener() {
					
					@Override
					public void userRemoved(final MTUserHeader user) {}
					
					@Override
					public void userAdded(final MTUserHeader user) {}
					
					@Override
					public void serviceClosing() {
						messageService.removeMessageServiceListener(this);
					}
					
					@Override
					public void remoteLogin() {
						JOptionPane.showMessageDialog(null, langBundle.getString("UIStateDriver.remoteLoginDescription"), 
								langBundle.getString("UIStateDriver.remoteLoginTitle"), JOptionPane.WARNING_MESSAGE);
						// logout handles Dashboard and ServerDrawing and throws in any other
						// current state.
						logout();
					}
				});
			}
			
			// Emptying the pane before adding the dashboard keeps it at exactly one component, as
			// findDisposablePanel requires.
			getFrame().getContentPane().removeAll();
			
			if(whenCalled == UIState.ServerDrawing) {
				// The dashboard is built even when closing the model failed; the error is rethrown
				// only after the panel is in place.
				serverSource.closeCurrentModel().send((nothing, ex) -> {
					this.services.getShell().setBusy(false);
					final LiteDashboard ld = new LiteDashboard(getFrame(), services, services.getShell(), serverSource, this);
					getFrame().getContentPane().add(ld);
					getFrame().revalidate();
					if(ex.isPresent()) {
						throw new RuntimeException(ex.get());
					}
				}).done();
			} else {
				this.services.getShell().setBusy(false);
				final LiteDashboard ld = new LiteDashboard(getFrame(), services, services.getShell(), serverSource, this);
				getFrame().getContentPane().add(ld);
				getFrame().revalidate();
			}
			
		}
	}

	private void exit() {
		// Dashboard logs out and closes the extension framework before shutdown, LocalDrawing only
		// closes the framework, and SelectServer and Start shut down at once. Each path sets
		// current to Exit first, which the window listener checks to refuse a second close.
		switch(current) {
		case Dashboard: {
			services.getShell().setBusy(true);
			this.current = UIState.Exit;
			serverSource.logout()
			.thenMake(voidResult -> {
				ExtensionFramework.close();
				return 0;
			}).send(this::shutdown).done();
		} break;
		case LocalDrawing: {
			services.getShell().setBusy(true);
			this.current = UIState.Exit;
			WorkChain.start().make(() -> { // cleanup on the background to not do ui ops there
				ExtensionFramework.close();
				return 0;
			}).send(this::shutdown).done();
		} break;
		case SelectServer: {
			this.current = UIState.Exit;
			shutdown(0, Optional.empty());
		} break;
		case Start: {
			this.current = UIState.Exit;
			shutdown(0, Optional.empty());
		} break;
		default: throw new IllegalArgumentException("Cannot transition into exit state from state: " + current.name());
		}
	}
	
	/**
	 * Disposes the frame, logs any error at SEVERE, then ends the JVM with exitCode, or with -1
	 * when it is null.
	 */
	private void shutdown(final Integer exitCode, final Optional<Throwable> ex) {
		services.getShell().setBusy(false);
		getFrame().dispose();
		ex.ifPresent(error -> {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", error);
		});
		if(exitCode != null) { // we just leave the app no matter what
			System.exit(exitCode);
		} else {
			System.exit(-1);
		}
	}

	/**
	 * True only when both the application profile and the services' product setting allow local
	 * repositories.
	 */
	private boolean isLocalRepositoryEnabled() {
		if(ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled()) {
			return services.getProductTicket().isLocalRepositoriesEnabled();
		} else {
			return false;
		}
	}
	
	/**
	 * Resets the default to null, then scans the current repository's attribute types for the
	 * fixed UUID; if several match, the last one wins, and if none match the default stays null.
	 */
	private void updateDefaultAttributeType() {
		services.setDefaultAttributeType(null);
		for(MTAttributeType attributeType : services.getStore().getCurrentRepository().findAttributeTypes()) {
			if("f21aef69-9772-49bd-b6c1-4f3e55fc3887".equals(attributeType.getUUID())) {
				services.setDefaultAttributeType(attributeType);
			}
		}
	}
	
	/**
	 * The frame comes from the shell, so it is the one start registered through setFrame.
	 */
	private JFrame getFrame() {
		return ((DrawingBoardShell) services.getShell()).getShellFrame();
	}

	private UIStateDriver(final Services services) {
		this.services = services;
	}

	/**
	 * Maps the window close request onto a state transition chosen by current.
	 */
	private void attachWindowListener(final JFrame frame) {
		frame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				if(current == UIState.Exit) {
					throw new RuntimeException("Already exiting, someone must have added a window listener and tried to transition to the exit state.");
				}

				if(current == UIState.ServerDrawing) { // no close dialog for now
					transition(UIState.Dashboard);
				} else if(current == UIState.LocalDrawing && services.isServer()) {
					// While the local drawing board is still loading, the close request is ignored.
					if(findDisposablePanel(frame) instanceof LocalDrawingBoard) {
						transition(UIState.SelectServer);
					}
				} else {
					// In any other state the current panel is asked to dispose and, if it agrees,
					// exit runs.
					dispose(findDisposablePanel(frame));
				}
			}
		});
	}
	
	/**
	 * Requires the content pane to hold exactly one component implementing DisposablePanel; zero,
	 * several, or a non-disposable component all throw.
	 */
	private DisposablePanel findDisposablePanel(final JFrame frame) {
		final Container contentPane = frame.getContentPane();
		if(contentPane.getComponents().length != 1) {
			throw new RuntimeException("Don't change the main frame manually.");
		}
		final Component c = contentPane.getComponent(0);
		if(c instanceof DisposablePanel) {
			return (DisposablePanel) c;
		} else {
			throw new RuntimeException("Don't change the main frame manually.");
		}
	}
	
	private static <L, R> Tuple<L, R> tuple(final L left, final R right) {
		return new Tuple<L, R>(left, right);
	}

	private static class Tuple<L, R> {
		
		public final L left;
		public final R right;
		
		private Tuple(final L left, final R right) {
			this.left = left;
			this.right = right;
		}
	}
	
	/**
	 * The first handle runs exit when the panel agreed and rethrows any disposal error. The second
	 * handle catches that error, or one thrown by exit, logs it and forces exit with -1. A false
	 * answer without an error leaves the application running.
	 */
	private void dispose(final DisposablePanel p) {
		p.disposePanel().
		handle((canClose, error) -> {
			if(error == null && canClose) {
				exit();
			} else if(error != null) {
				throw new RuntimeException(error);
			}
			return canClose;
		}).handle((canClose, error) -> {
			if(error != null) {
				// somehow, be desperate
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, 
						"Trying to exit the application, but failing. Forcing exit. Last seen error: ", error);
				System.exit(-1);
			}
			return canClose; // chained
		});
	}

	public enum UIState {
		/**
		 * LogoutFromServer is a passing state held while logging out, and it is followed by server
		 * selection.
		 */
		Start, Exit, LocalDrawing, ServerDrawing, SelectServer, Dashboard, LogoutFromServer
	}
	
	/**
	 * Placeholder content for the Start state; disposal always completes at once with true.
	 */
	private static class StartPanel extends JComponent implements DisposablePanel {
		
		@Override
		public CompletableFuture<Boolean> disposePanel() {
			return CompletableFuture.completedFuture(true);
		}
	}
}
