package se.pelrabex.mt.backend.dto.configurationtemplate.types;

/**
 * CustomPaperSizeType class for the element custom (papersize): width and height as child values,
 * in the unit of the paper layout.
 */
public class CustomPaperSizeType {

    private Float width;
    private Float height;

    public Float getWidth() {
        return this.width;
    }

    public void setWidth(Float v) {
        this.width = v;
    }

    public Float getHeight() {
        return this.height;
    }

    public void setHeight(Float v) {
        this.height = v;
    }
}
