/*
 * Holds four gaps as nullable Integers bound from child elements of the same names, since none is
 * marked as an attribute. An absent child leaves its field null.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

/**
 * DistanceType class for the element distance-to-new-symbol (quick-draw): the gaps on each side
 * as child values.
 */
public class DistanceType {

    /**
     * PatternType holds the same four sides, but as XML attributes rather than child elements.
     */
    private Integer top;
    private Integer left;
    private Integer bottom;
    private Integer right;

    public Integer getTop() {
        return this.top;
    }

    public void setTop(Integer v) {
        this.top = v;
    }

    public Integer getLeft() {
        return this.left;
    }

    public void setLeft(Integer v) {
        this.left = v;
    }

    public Integer getBottom() {
        return this.bottom;
    }

    public void setBottom(Integer v) {
        this.bottom = v;
    }

    public Integer getRight() {
        return this.right;
    }

    public void setRight(Integer v) {
        this.right = v;
    }
}
