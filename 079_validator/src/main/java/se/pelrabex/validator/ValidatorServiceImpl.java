/*
 * An OSGi declarative-services component that opens the model validator. Bind methods store single
 * service references, and add/remove pairs keep lists of rules, extensions and LAFs up to date as
 * services appear and go. showValidator reads whatever is currently bound and runs a two-step
 * flow: pick models, then open the validation dialog on them.
 */
package se.pelrabex.validator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.validator.ui.ModelSelectionDialog;
import se.pelrabex.validator.ui.ValidationDialog;

public class ValidatorServiceImpl implements ValidatorService {

    /** MT store */
    private final AtomicReference<MTStore> store =
            new AtomicReference<>();
    /** configuration */
    private final AtomicReference<RepositoryConfiguration> configuration =
            new AtomicReference<>();
    /** selector factory */
    private final AtomicReference<ContentSelectorFactory> selectorFactory =
            new AtomicReference<>();
    /** shell */
    private final AtomicReference<Shell> shell =
            new AtomicReference<>();
    /** Binder */
    private final AtomicReference<Binder> binder =
            new AtomicReference<>();
    /** list with rules */
    private final List<ModelingRules> modelingRules =
            new CopyOnWriteArrayList<>();
    /** list with extensions */
    private final List<ModelExtension> modelExtensions =
            new CopyOnWriteArrayList<>();
    /** list with LAFs */
    private final List<ModelingLookAndFeel> lafs =
            new CopyOnWriteArrayList<>();

    /**
     * Empty lifecycle hooks; all setup happens through the bind and add methods.
     */
    protected void activate(ComponentContext ctx) {

    }

    protected void deactivate(ComponentContext ctx) {

    }

    @Override
    public void showValidator() {
        // The dialog flow is passed as a callback to the shell's unsaved-changes check, together
        // with a localized message.
        shell.get().runWithCheckForUnsavedChanges(Babel.getInstance().
                getString("ValidatorServiceImpl.validateAnyway"),
                () -> {
                    final ModelSelectionDialog modelsDialog =
                            new ModelSelectionDialog(shell.get().getShellFrame(),
                                    true, selectorFactory.get());
                    modelsDialog.setLocationRelativeTo(shell.get().getShellFrame());
                    modelsDialog.setVisible(true);
                    // The validation dialog is created only when the model selection ended with
                    // OK.
                    if (modelsDialog.getResult() == JOptionPane.OK_OPTION) {
                        // The live rule, extension and LAF lists are passed, not copies, so later
                        // add or remove calls are visible to the dialog. CopyOnWriteArrayList lets
                        // it iterate them while they change.
                        final ValidationDialog validationDialog =
                                new ValidationDialog(
                                        shell.get().getShellFrame(), true,
                                        store.get(),
                                        modelsDialog.getModels(),
                                        configuration.get(),
                                        modelingRules,
                                        modelExtensions, lafs, shell.get(),
                                        binder.get());
                        validationDialog.setLocationRelativeTo(shell.get().
                                getShellFrame());
                        validationDialog.setVisible(true);
                    }
                }
        );
    }

    /**
     * Each reference is held in an AtomicReference, so showValidator reads the latest bound
     * instance from any thread.
     */
    protected void bindStore(MTStore store) {
        this.store.set(store);
    }

    protected void bindConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(configuration);
    }

    protected void bindContentSelectorFactory(ContentSelectorFactory selectorFactory) {
        this.selectorFactory.set(selectorFactory);
    }

    protected void bindShell(Shell shell) {
        this.shell.set(shell);
    }

    protected void bindBinder(Binder binder) {
        this.binder.set(binder);
    }

    /**
     * Rules, extensions and LAFs can be bound many times, so each has an add and remove pair
     * instead of a single setter.
     */
    protected void addModelingRules(ModelingRules rules) {
        modelingRules.add(rules);
    }

    protected void removeModelingRules(ModelingRules rules) {
        modelingRules.remove(rules);
    }

    protected void addModelExtension(ModelExtension ext) {
        modelExtensions.add(ext);
    }

    protected void removeModelExtension(ModelExtension ext) {
        modelExtensions.remove(ext);
    }

    protected void addLAF(ModelingLookAndFeel laf) {
        lafs.add(laf);
    }

    protected void removeLAF(ModelingLookAndFeel laf) {
        lafs.remove(laf);
    }
}
