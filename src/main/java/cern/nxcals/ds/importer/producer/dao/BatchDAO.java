/*
 * Declares reading one metadata's archive rows for a time window and recording the batches that
 * were published. A Batch carries a window's rows, its start, its PublicationTime end and the read
 * duration. Its log start and end are filled through setters, and WinCCOABatchDAO converts both
 * when recording, so they must be set by then.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import java.time.Duration;
import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

public interface BatchDAO {

    Batch getBatchFor(Metadata md, Instant from, Instant to);

    void updateBatchInfo(PublicationStatus status);

    /**
     * The data of one time window of a metadata; without data when it could not be read.
     */
    @Getter
    @Setter
    @RequiredArgsConstructor
    class Batch {
        private final Instant from;
        private final PublicationTime publicationTime;
        private final BatchData batchData;
        /**
         * Null when the read failed, like batchData.
         */
        private final Duration queryTime;
        private Instant logStartTime;
        private Instant logEndTime;

        public boolean inError() {
            return batchData == null;
        }
    }

    /**
     * The end of a published window, ordered and compared by that time alone.
     */
    @Getter
    @ToString
    @RequiredArgsConstructor
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class PublicationTime implements Comparable<PublicationTime> {
        /**
         * Equality and hash use until alone, matching compareTo, so two objects for the same end
         * are equal whatever their done flags.
         */
        @EqualsAndHashCode.Include
        private final Instant until;
        /**
         * Volatile so that a flag set through done() on one thread is seen by other threads.
         */
        private volatile boolean done;

        public void done() {
            done = true;
        }

        @Override
        public int compareTo(PublicationTime other) {
            return until.compareTo(other.until);
        }
    }
}
