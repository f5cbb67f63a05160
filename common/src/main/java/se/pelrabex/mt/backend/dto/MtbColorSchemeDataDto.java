package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * The content of a color scheme, bound from its stored colorProfile XML: the transforms of symbol
 * colors, the label colors of symbols and relations, and the border and relation stroke styles, each
 * keyed by symbol or relation type. Colors are stored as signed RGB integers. Elements of the old
 * format are ignored.
 */
@JacksonXmlRootElement(localName = "colorProfile")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbColorSchemeDataDto {

    /**
     * How the fill color of a symbol type is changed: type "fill" with a color, or type "hsb" with
     * hue, saturation and brightness differences.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class SymbolTransform {

        @JacksonXmlProperty(isAttribute = true)
        private String key;

        @JacksonXmlProperty(isAttribute = true)
        private String type;

        @JacksonXmlProperty(isAttribute = true)
        private Integer color;

        private Float hueDiff;
        private Float saturationDiff;
        private Float brightnessDiff;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Integer getColor() {
            return color;
        }

        public void setColor(Integer color) {
            this.color = color;
        }

        public Float getHueDiff() {
            return hueDiff;
        }

        public void setHueDiff(Float hueDiff) {
            this.hueDiff = hueDiff;
        }

        public Float getSaturationDiff() {
            return saturationDiff;
        }

        public void setSaturationDiff(Float saturationDiff) {
            this.saturationDiff = saturationDiff;
        }

        public Float getBrightnessDiff() {
            return brightnessDiff;
        }

        public void setBrightnessDiff(Float brightnessDiff) {
            this.brightnessDiff = brightnessDiff;
        }
    }

    /**
     * The label color of a symbol or relation type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LabelColor {

        @JacksonXmlProperty(isAttribute = true)
        private String key;

        @JacksonXmlProperty(isAttribute = true)
        private Integer color;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Integer getColor() {
            return color;
        }

        public void setColor(Integer color) {
            this.color = color;
        }
    }

    /**
     * The border of a symbol type or the stroke of a relation type, as a style string of stroke
     * and color.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StrokeStyle {

        @JacksonXmlProperty(isAttribute = true)
        private String key;

        @JacksonXmlProperty(isAttribute = true)
        private String style;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }
    }

    @JacksonXmlProperty(isAttribute = true, localName = "plugin-friendly")
    @JsonProperty("plugin-friendly")
    private Boolean pluginFriendly;

    @JacksonXmlElementWrapper(useWrapping = false)
    private List<SymbolTransform> symbol;

    @JacksonXmlElementWrapper(useWrapping = false)
    @JsonProperty("symbol-label")
    private List<LabelColor> symbolLabel;

    @JacksonXmlElementWrapper(useWrapping = false)
    @JsonProperty("relation-label")
    private List<LabelColor> relationLabel;

    @JacksonXmlElementWrapper(useWrapping = false)
    private List<StrokeStyle> border;

    @JacksonXmlElementWrapper(useWrapping = false)
    @JsonProperty("relation-stroke")
    private List<StrokeStyle> relationStroke;

    public Boolean getPluginFriendly() {
        return pluginFriendly;
    }

    public void setPluginFriendly(Boolean pluginFriendly) {
        this.pluginFriendly = pluginFriendly;
    }

    public List<SymbolTransform> getSymbol() {
        return symbol;
    }

    public void setSymbol(List<SymbolTransform> symbol) {
        this.symbol = symbol;
    }

    public List<LabelColor> getSymbolLabel() {
        return symbolLabel;
    }

    public void setSymbolLabel(List<LabelColor> symbolLabel) {
        this.symbolLabel = symbolLabel;
    }

    public List<LabelColor> getRelationLabel() {
        return relationLabel;
    }

    public void setRelationLabel(List<LabelColor> relationLabel) {
        this.relationLabel = relationLabel;
    }

    public List<StrokeStyle> getBorder() {
        return border;
    }

    public void setBorder(List<StrokeStyle> border) {
        this.border = border;
    }

    public List<StrokeStyle> getRelationStroke() {
        return relationStroke;
    }

    public void setRelationStroke(List<StrokeStyle> relationStroke) {
        this.relationStroke = relationStroke;
    }
}
