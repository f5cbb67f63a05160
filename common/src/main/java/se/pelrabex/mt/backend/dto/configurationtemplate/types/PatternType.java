/*
 * Holds the four pattern gaps as XML attributes of one element, for example pattern top="2"
 * left="0" bottom="2" right="0". An absent attribute leaves its field null.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * PatternType class for the element pattern: the pattern gaps as the attributes top, left, bottom
 * and right.
 */
public class PatternType {

    /**
     * Since localName is given explicitly, renaming the field does not change the XML attribute
     * name.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "top")
    private Integer top;

    @JacksonXmlProperty(isAttribute = true, localName = "left")
    private Integer left;

    @JacksonXmlProperty(isAttribute = true, localName = "bottom")
    private Integer bottom;

    /**
     * All four sides are nullable Integers, and none is checked against the others.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "right")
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
