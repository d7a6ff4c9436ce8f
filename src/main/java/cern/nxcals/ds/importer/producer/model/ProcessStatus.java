/*
 * Mutable status of one job of a group: its host, state, last and next start stamps and last run
 * duration.
 */
package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.ProcessState;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ProcessStatus {
    private int jobId;
    private int groupId;
    private String hostname;
    private String enabled;
    private ProcessState state;
    private Instant lastStartUtcStamp;
    private Instant nextStartUtcStamp;
    private double lastRunDuration;
}
