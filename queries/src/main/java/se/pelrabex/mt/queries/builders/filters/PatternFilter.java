/*
 * Holds a text field whose contents narrow pattern-capable queries by title. Typing restarts a
 * one-shot timer, and the pattern is taken when it fires or at once on Enter. A change event is
 * fired only when the trimmed text differs from the stored pattern. Loading a query strips the
 * flags the store appended to its pattern and fills the field with the loading flag set, so the
 * fill does not count as typing. apply skips the query when the pattern is empty or the query does
 * not support patterns.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.Dimension;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Narrows a query to what has a text in its title, in the current language and ignoring case. The
 * text is taken a moment after the user stops typing, or at once on Enter.
 */
public class PatternFilter extends AbstractQueryFilter {

    /**
     * Milliseconds between the last edit and taking the pattern.
     */
    private static final int TYPING_DELAY_MS = 600;

    private final JTextField field;
    private final Timer timer;
    private String pattern = "";
    /**
     * Set while the field is filled from a query, so that filling it is not taken as typing.
     */
    private boolean loading;

    public PatternFilter(Context context) {
        super(context);
        field = new JTextField(15);
        field.setFont(QueryBuilderImpl.CONTROL_FONT);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, UIColorScheme.PELRABEX_GRAY_MEDIUM),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        field.setToolTipText(Babel.getInstance().getString("PatternFilter.description"));
        field.putClientProperty("JTextField.placeholderText", Babel.getInstance().getString("PatternFilter.placeholder"));
        field.setPreferredSize(new Dimension(200, field.getPreferredSize().height));
        timer = new Timer(TYPING_DELAY_MS, evt -> takePattern());
        // A single shot, restarted on every edit, so the pattern is taken once, 600 ms after the
        // last keystroke.
        timer.setRepeats(false);
        // Every kind of document change counts as typing, including the removal and insertion that
        // setText causes.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                typed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                typed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                typed();
            }
        });
        // Enter stops any pending timer first, so the pattern is not taken a second time when the
        // timer would have fired.
        field.addActionListener(evt -> {
            timer.stop();
            takePattern();
        });
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("PatternFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("PatternFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/magnifying_glass.png"));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.HIGH;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        return query instanceof MTPatternQuery;
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithPattern();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        pattern = query.getState().isWithPattern() ? stripFlags(query.getState().getPattern()) : "";
        // Raised around setText so the document events it raises do not start the timer. Otherwise
        // a loaded pattern could be taken back and fire a change, for instance when it differs
        // from its trimmed form.
        loading = true;
        try {
            field.setText(pattern);
        } finally {
            loading = false;
        }
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // An empty pattern means no narrowing; other query kinds pass through unchanged.
        if (pattern.isEmpty() || !(query instanceof MTPatternQuery)) {
            return query;
        }
        return ((MTPatternQuery) query).withPattern(pattern, getContext().getStore().getCurrentLanguage(), false, true);
    }

    @Override
    public JComponent getFilterComponent() {
        return field;
    }

    private void typed() {
        if (!loading) {
            timer.restart();
        }
    }

    private void takePattern() {
        String text = field.getText().trim();
        // Fires only on a real change, so trailing spaces alone do not fire: "abc " trims to "abc"
        // and matches a stored "abc".
        if (!text.equals(pattern)) {
            pattern = text;
            fireChange();
        }
    }

    /**
     * Undoes MTPatternQuery.addFlags: removes a trailing "/i", "/=" or "/=i" and turns "//" back
     * into "/". A pattern without flags is returned with only the slashes restored.
     */
    static String stripFlags(String stored) {
        if (stored == null) {
            return "";
        }
        String s = stored;
        // The break means at most one flag suffix is removed: "a/i/i" becomes "a/i".
        for (String flags : new String[] {"/=i", "/=", "/i"}) {
            // A suffix whose slash is preceded by an odd run of slashes belongs to an escaped pair
            // and is kept. "a//i" keeps "/i" and ends as "a/i", while "a/i" becomes "a".
            if (s.endsWith(flags) && !escapedSlashBefore(s, s.length() - flags.length())) {
                s = s.substring(0, s.length() - flags.length());
                break;
            }
        }
        // Replacing is left to right without overlap, so "a////b" becomes "a//b".
        return s.replace("//", "/");
    }

    /**
     * @return whether the slash at the index is the second of an escaped pair
     */
    private static boolean escapedSlashBefore(String s, int slashIndex) {
        int count = 0;
        // Counts the run of slashes directly before the index. Scanning stops at the first other
        // character or at the start of the string.
        for (int i = slashIndex - 1; i >= 0 && s.charAt(i) == '/'; i--) {
            count++;
        }
        // An odd count means the slash at the index closes an escaped pair. "a///i" has two
        // slashes before index 3, so the "/i" there is a real flag and "a///i" strips to "a//",
        // then "a/".
        return count % 2 == 1;
    }
}
