/*
 * Pairs a tab component with its content and its index in the tabbed pane. The index can change
 * later through setIndex, while the tab and content stay fixed.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Component;
import java.util.Objects;

public final class NiceTabPage {

    private int index;
    private final Component content;
    private final Component tab;

    /**
     * The index must be non-negative and the tab non-null; the content may be null.
     */
    public NiceTabPage(int index, Component tab, Component content) {
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        this.index = index;
        this.tab = Objects.requireNonNull(tab);
        this.content = content;
    }

    public int tabPaneIndex() {
        return index;
    }

    public Component tab() {
        return tab;
    }

    public Component content() {
        return content;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /**
     * Equality and hash use the content alone and ignore index and tab, so all pages with null
     * content are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(content);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NiceTabPage) {
            return Objects.equals(((NiceTabPage) obj).content, this.content);
        }
        return false;
    }

    @Override
    public String toString() {
        return tab.toString() + " @ " + index;
    }
}
