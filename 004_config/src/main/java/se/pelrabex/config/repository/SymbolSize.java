/*
 * Holds the width, height and editable flag for one symbol, together with a snapshot of default
 * values and a flag saying whether the current values still count as default. Changing width,
 * height or editability clears that flag, but renaming the symbol does not.
 */
package se.pelrabex.config.repository;

public class SymbolSize implements ISymbolSize {
    private String symbol;
    private int w;
    private int h;
    private boolean change;
    private boolean defaultSetting = false;
    private Integer defaultW;
    private Integer defaultH;
    private Boolean defaultChange;

    public SymbolSize(String symbol, int width, int height, boolean change) {
        this.w = width;
        this.h = height;
        this.change = change;
        this.symbol = symbol;
    }

    /**
     * Copies the values, the default flag and the default snapshot under a new symbol name.
     */
    SymbolSize(String symbol, SymbolSize other) {
        this.symbol = symbol;
        this.w = other.getWidth();
        this.h = other.getHeight();
        this.change = other.isEditable();
        this.defaultSetting = other.isDefaultSetting();
        this.defaultW = other.defaultW;
        this.defaultH = other.defaultH;
        this.defaultChange = other.defaultChange;
    }

    @Override
    public int getHeight() {
        return this.h;
    }

    public void setHeight(int height) {
        this.h = height;
        defaultSetting = false;
    }

    @Override
    public int getWidth() {
        return this.w;
    }

    public void setWidth(int width) {
        this.w = width;
        defaultSetting = false;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public boolean isEditable() {
        return this.change;
    }

    public void setEditable(boolean editable) {
        this.change = editable;
        defaultSetting = false;
    }

    /**
     * Passing true snapshots the current values as defaults. Passing false only clears the flag
     * and keeps any earlier snapshot.
     */
    void setDefaultSetting(boolean defaultSetting) {
        this.defaultSetting = defaultSetting;
        if (defaultSetting) {
            defaultW = w;
            defaultH = h;
            defaultChange = change;
        }
    }

    /**
     * Needs an existing snapshot, made by setDefaultSetting(true) or copied from an instance that
     * had one, because null defaults cannot be unboxed into the primitive fields.
     */
    public void resetToDefault() {
        this.w = defaultW;
        this.h = defaultH;
        this.change = defaultChange;
        defaultSetting = true;
    }

    public boolean isDefaultSetting() {
        return defaultSetting;
    }

    /**
     * Equality and hash use only the symbol, so two sizes for the same symbol with different
     * dimensions are equal. For example, a null symbol hashes to 97 * 7 = 679.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SymbolSize) {
            return this.symbol.equals(((SymbolSize) obj).symbol);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + (this.symbol != null ? this.symbol.hashCode() : 0);
        return hash;
    }
}
