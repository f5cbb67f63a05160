package se.pelrabex.mt.queries.ui.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;

/**
 * Translation view of a query result: one row per result row of the default model, one column per
 * language, each cell the value (usually the title) in that language. Edited cells are saved in
 * the background. Subclasses read, test and write the value of one language.
 *
 * @param <T> result type
 * @param <S> id type
 */
public abstract class TranslationModel<T, S> extends UIDefaultTableSearchModel {

    private final QueryResultModel<T, S> defaultModel;
    private final List<MTLanguage> languages = new ArrayList<>();

    public TranslationModel(QueryResultModel<T, S> defaultModel, List<MTLanguage> languages) {
        this.defaultModel = defaultModel;
        this.languages.addAll(languages);
        // Rows follow the default model, so any change there is a change of all rows here.
        defaultModel.addTableModelListener(evt -> fireTableDataChanged());
    }

    /**
     * @return the value of the entity in the language
     */
    public abstract String getValue(T entity, MTLanguage language);

    /**
     * @return whether the value of the entity has been translated to the language
     */
    public abstract boolean isTranslated(T entity, MTLanguage language);

    public abstract void setValue(T entity, MTLanguage language, String value) throws Exception;

    /**
     * By default the rule of the default model applies.
     */
    protected boolean isEditable(T value) {
        return defaultModel.isEditable(value);
    }

    public QueryResultModel<T, S> getDefaultModel() {
        return defaultModel;
    }

    /**
     * Shows one column per given language, in the given order.
     */
    public void setLanguages(List<MTLanguage> languages) {
        this.languages.clear();
        this.languages.addAll(languages);
        fireTableStructureChanged();
    }

    public List<MTLanguage> getLanguages() {
        return new ArrayList<>(languages);
    }

    public MTLanguage getLanguage(int column) {
        return languages.get(column);
    }

    public T getEntity(int row) {
        return defaultModel.getValueAt(row);
    }

    public boolean isTranslated(int row, int column) {
        return isTranslated(getEntity(row), getLanguage(column));
    }

    @Override
    public int getRowCount() {
        return defaultModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return languages.size();
    }

    @Override
    public String getColumnName(int column) {
        return languages.get(column).getTitle();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    /**
     * The default language is marked with its own icon.
     */
    public Icon getColumnIcon(int column) {
        return new HiDpiIcon(URLS.createURL(languages.get(column).isDefaultLanguage()
                ? "icon:t16/environment.png" : "icon:t16/environment_edit.png"));
    }

    @Override
    public Object getValueAt(int row, int column) {
        return getValue(getEntity(row), getLanguage(column));
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        MTWorkspace ws = defaultModel.getStore().getCurrentWorkspace();
        return ws != null && !ws.isLocked() && isEditable(getEntity(row));
    }

    /**
     * Saves the value in the background. A change made by someone else is passed to the error
     * handler of the default model; other failures are logged. The row is updated either way.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        final T entity = getEntity(row);
        final MTLanguage language = getLanguage(column);
        final String text = Objects.toString(value, "");
        if (text.equals(getValue(entity, language))) {
            return;
        }
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                setValue(entity, language, text);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (ExecutionException ex) {
                    if (ex.getCause() instanceof MTRemoteChangeException
                            && defaultModel.getErrorHandler() != null) {
                        defaultModel.getErrorHandler().remoteChangeException((MTRemoteChangeException) ex.getCause());
                    } else {
                        Logger.getLogger(TranslationModel.class.getName()).log(Level.WARNING, null, ex);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                int index = defaultModel.indexOf(entity);
                if (index >= 0 && index < getRowCount()) {
                    fireTableRowsUpdated(index, index);
                }
            }
        }.execute();
    }

    /**
     * Tab-separated text: the language titles, then one line per requested row.
     */
    public Optional<String> exportAsText(int[] rows) {
        if (rows == null || rows.length == 0 || getColumnCount() == 0) {
            return Optional.empty();
        }
        StringBuilder data = new StringBuilder();
        for (int column = 0; column < getColumnCount(); column++) {
            data.append(getColumnName(column)).append(column < getColumnCount() - 1 ? "\t" : "\n");
        }
        for (int row : rows) {
            for (int column = 0; column < getColumnCount(); column++) {
                data.append(StringUtil.removeTags(Objects.toString(getValueAt(row, column))));
                data.append(column < getColumnCount() - 1 ? "\t" : "\n");
            }
        }
        return Optional.of(data.toString());
    }
}
