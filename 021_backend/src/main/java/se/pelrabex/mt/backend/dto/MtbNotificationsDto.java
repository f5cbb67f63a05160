/*
 * Holds a notification entry for JSON output: its UUID, a publication UUID, a workflow state
 * string and a publish date kept as text.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbNotificationsDto {

    private UUID uuid;

    private UUID publication;

    private String workflowState;

    private String publishDate;

    /**
     * Converts the Instant with toString, which gives ISO-8601 text in UTC. A null publishDate
     * throws NullPointerException here.
     */
    public MtbNotificationsDto(UUID uuid, UUID publication, String workflowState, Instant publishDate) {
        this.uuid = uuid;
        this.publication = publication;
        this.workflowState = workflowState;
        this.publishDate = publishDate.toString();
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getPublication() {
        return publication;
    }

    public void setPublication(UUID publication) {
        this.publication = publication;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(String workflowState) {
        this.workflowState = workflowState;
    }

    public String getPublishDate() {
        return publishDate;
    }

    /**
     * Takes an Instant, while getPublishDate returns the stored String. The same toString
     * conversion applies, and a null argument again throws NullPointerException.
     */
    public void setPublishDate(Instant publishDate) {
        this.publishDate = publishDate.toString();
    }
}
