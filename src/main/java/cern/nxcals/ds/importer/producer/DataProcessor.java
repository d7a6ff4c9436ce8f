/*
 * Publishes a batch's records on CompletableFuture's default async pool and turns the outcome into
 * a result that carries the batch id and either the thrown error or null. Callers can then match
 * each outcome to its batch.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.common.model.ConvertedBatchData;
import cern.nxcals.ingestion.NxcalsPublisher;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Publishes batches to NXCALS; the returned future never completes exceptionally.
 */
@Component
public class DataProcessor {
    private final NxcalsPublisher publisher;

    public DataProcessor(NxcalsPublisher publisher) {
        this.publisher = publisher;
    }

    public CompletableFuture<BatchPublicationResult> process(ConvertedBatchData batch) {
        // Because of handle, the returned future always completes normally; a failure from publish
        // arrives as the cause, wrapped in a CompletionException.
        return CompletableFuture.runAsync(() -> publisher.publish(batch.getData()))
                .handle((ignored, cause) -> new BatchPublicationResult(batch.getId(), cause));
    }
}
