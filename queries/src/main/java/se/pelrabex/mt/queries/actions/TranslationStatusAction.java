/*
 * Lets the user mark, per language, whether selected models, objects or documents are translated.
 * getCompatible offers the action only when the store has more than one current language, and
 * performAction builds a MultiUpdateUI whose values are the non-default languages. Its set and
 * unset calls change the translated flag of each value in memory only. persist hands the values it
 * is given to save, which saves each one in a background worker, routes refused revisions to a
 * shared revision handler and remote conflicts to the error handler. On the event thread it then
 * reports the saved values and shows the locked revisions.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Marks the selected models, objects or documents as translated, or not, to each language other
 * than the default one.
 */
public class TranslationStatusAction extends AbstractQueryAction<Object> {

    private final MTStore store;

    public static List<TranslationStatusAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<TranslationStatusAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL:
                case SYMBOL:
                case DOCUMENT:
                    // With one current language or none the action is not offered.
                    if (store.getCurrentLanguages().size() > 1) {
                        result.add(new TranslationStatusAction(store, shell, support, values));
                    }
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private TranslationStatusAction(MTStore store, Shell shell, MTQueryActionProvider.Support support,
            List<Object> values) {
        super(shell, Babel.getInstance().getString("TranslationStatusAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/environment_edit.png")), support, values);
        this.store = store;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString(getValues().isEmpty()
                ? "AbstractQueryAction.noSelection" : "TranslationStatusAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Every selected value must be a model, symbol or document; a single value of another type
        // disables the action, and so does an empty selection.
        return !getValues().isEmpty() && getValues().stream().allMatch(TranslationStatusAction::isSupported);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The default language is left out, so its state can't be edited here.
        List<MTLanguage> languages = store.getCurrentLanguages().stream()
                .filter(lang -> !lang.isDefaultLanguage())
                .collect(Collectors.toList());
        // Created once per popup, so every save started from it collects locked revisions into the
        // same handler.
        MTQueryActionProvider.RevisionHandler revisionHandler = getSupport().createRevisionHandler(invoker, p);
        MultiUpdateUI<Object, MTLanguage> ui = new MultiUpdateUI<>(getValues(), languages,
                new MultiUpdateUI.MultiUpdateModel<Object, MTLanguage>() {
                    @Override
                    public Icon getValueIcon(MTLanguage language) {
                        return new HiDpiIcon(URLS.createURL("icon:t24/environment.png"));
                    }

                    @Override
                    public String getValueTitle(MTLanguage language) {
                        return language.getTitle();
                    }

                    @Override
                    public boolean isSet(Object value, MTLanguage language) {
                        return isTranslated(value, language);
                    }

                    @Override
                    public boolean set(Object value, MTLanguage language) {
                        // Already translated: returns false without touching the value.
                        if (isTranslated(value, language)) {
                            return false;
                        }
                        // Only the in-memory flag changes here; the value is written when persist
                        // calls save.
                        setTranslated(value, language, true);
                        return true;
                    }

                    @Override
                    public boolean unset(Object value, MTLanguage language) {
                        // Mirror of set: an untranslated value is left alone and false is
                        // returned.
                        if (!isTranslated(value, language)) {
                            return false;
                        }
                        setTranslated(value, language, false);
                        return true;
                    }

                    @Override
                    public void persist(Collection<Object> values) {
                        save(values, revisionHandler, errorHandler);
                    }
                }, Optional.empty());
        getSupport().showPopup(ui, Optional.of(Babel.getInstance().getString("TranslationStatusAction.description")),
                ui::save, () -> {
                }, ui::isInputValid, invoker, p, false);
    }

    private void save(Collection<Object> values, MTQueryActionProvider.RevisionHandler revisionHandler,
            MTRemoteChangeHandler errorHandler) {
        // An empty collection starts no worker and shows no locked revisions.
        if (values.isEmpty()) {
            return;
        }
        new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() {
                List<Object> saved = new ArrayList<>();
                for (Object value : values) {
                    try {
                        // Each value is saved in its own try, so a locked or conflicting value
                        // does not stop the rest.
                        if (value instanceof MTModel) {
                            ((MTModel) value).save();
                        } else if (value instanceof MTSymbol) {
                            ((MTSymbol) value).save();
                        } else if (value instanceof MTDocument) {
                            ((MTDocument) value).save();
                        }
                        // Skipped when either exception below is thrown.
                        saved.add(value);
                    } catch (MTRevisionException ex) {
                        // A save refused for revision reasons is collected as a locked revision
                        // and shown with the others after the loop.
                        revisionHandler.addLockedRevision(value);
                    } catch (MTRemoteChangeException ex) {
                        // Remote conflicts are reported one by one, and the value is left out of
                        // the returned list.
                        errorHandler.remoteChangeException(ex);
                    }
                }
                return saved;
            }

            @Override
            protected void done() {
                try {
                    // get rethrows any background failure; then unknownError runs and the locked
                    // revisions are not shown.
                    getSupport().valuesUpdated(get());
                    revisionHandler.showLockedRevisions();
                } catch (Exception ex) {
                    errorHandler.unknownError(ex);
                }
            }
        }.execute();
    }

    private static boolean isSupported(Object value) {
        return value instanceof MTModel || value instanceof MTSymbol || value instanceof MTDocument;
    }

    /**
     * Values of any other type count as not translated.
     */
    private static boolean isTranslated(Object value, MTLanguage language) {
        if (value instanceof MTModel) {
            return ((MTModel) value).isTranslated(language);
        } else if (value instanceof MTSymbol) {
            return ((MTSymbol) value).isTranslated(language);
        } else if (value instanceof MTDocument) {
            return ((MTDocument) value).isTranslated(language);
        }
        return false;
    }

    /**
     * Values of any other type are left unchanged.
     */
    private static void setTranslated(Object value, MTLanguage language, boolean translated) {
        if (value instanceof MTModel) {
            ((MTModel) value).setTranslated(language, translated);
        } else if (value instanceof MTSymbol) {
            ((MTSymbol) value).setTranslated(language, translated);
        } else if (value instanceof MTDocument) {
            ((MTDocument) value).setTranslated(language, translated);
        }
    }
}
