/*
 * Holds the version parts as nullable Integers that Jackson binds by name. NON_NULL drops any part
 * left null, so version 1.2 is written with only first and second.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A plug-in version of up to four numbers; the third and fourth may be left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbPluginVersionDto {

    private Integer first;
    private Integer second;
    /**
     * The setters accept any value, including null or negatives, and nothing checks the order
     * between the parts.
     */
    private Integer third;
    private Integer fourth;

    public Integer getFirst() {
        return first;
    }

    public void setFirst(Integer first) {
        this.first = first;
    }

    public Integer getSecond() {
        return second;
    }

    public void setSecond(Integer second) {
        this.second = second;
    }

    public Integer getThird() {
        return third;
    }

    public void setThird(Integer third) {
        this.third = third;
    }

    public Integer getFourth() {
        return fourth;
    }

    public void setFourth(Integer fourth) {
        this.fourth = fourth;
    }
}
