/*
 * Contract for one wizard step: it supplies its component, title and neighbouring steps, says
 * whether Back and Next are allowed and whether it is busy, and notifies change listeners. The
 * default prepareNext passes getNextView's result to the callback at once.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

public interface InstallView {

    public JComponent getComponent();

    public InstallView getNextView();

    public default void prepareNext(Consumer<InstallView> proceed) {
        proceed.accept(getNextView());
    }

    public InstallView getPreviousView();

    public String getTitle();

    public boolean isPreviousEnabled();

    public boolean isNextEnabled();

    public boolean isWorking();

    public void addChangeListener(ChangeListener listener);

    public void removeChangeListener(ChangeListener listener);
}
