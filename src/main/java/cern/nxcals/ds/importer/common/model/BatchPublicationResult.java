package cern.nxcals.ds.importer.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * The outcome of publishing a batch: the cause is null when it succeeded.
 */
@Data
public class BatchPublicationResult {
    /**
     * Copied from the id of the converted batch that was published.
     */
    private final Serializable batchId;
    private final Throwable cause;
}
