/*
 * Wraps one query, held as an XML string, for JSON transport. The no-argument constructor lets
 * Jackson build it, and a null query is left out of the output.
 */
package se.pelrabex.mt.dtos.queries;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SRVQueryDto {

    private String queryXML;

    public SRVQueryDto() {
    }
    public SRVQueryDto(String queryXML) {
        this.queryXML = queryXML;
    }

    public String getQueryXML() {
        return queryXML;
    }

    public void setQueryXML(String queryXML) {
        this.queryXML = queryXML;
    }
}
