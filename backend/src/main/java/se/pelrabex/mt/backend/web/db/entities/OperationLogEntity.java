/*
 * Maps one row of operation_log: the operation text, who performed it, when, and a status string.
 * The database assigns the id on insert. The time is filled in just before the first persist if
 * the caller left it unset.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;

/**
 * An operation waiting to be written to the server log. Rows are removed once logged.
 */
@Entity
@Table(name = "operation_log")
public class OperationLogEntity implements Serializable {

    /**
     * With IDENTITY generation the database assigns the value, so getId returns null until the row
     * has been inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Mapped as a large object, so the operation text is not held to an ordinary column length.
     */
    @Lob
    @Column(name = "operation")
    private String operation;

    @Column(name = "performed_by")
    private String performedBy;

    @Column(name = "performed_at")
    private Instant performedAt;

    @Column(name = "status")
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getPerformedBy() {
        return performedBy;
    }

    public void setPerformedBy(String performedBy) {
        this.performedBy = performedBy;
    }

    public Instant getPerformedAt() {
        return performedAt;
    }

    public void setPerformedAt(Instant performedAt) {
        this.performedAt = performedAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @PrePersist
    void beforePersist() {
        // A time set by the caller is kept; only a null time is replaced with the current instant.
        if (performedAt == null) {
            performedAt = Instant.now();
        }
    }
}
