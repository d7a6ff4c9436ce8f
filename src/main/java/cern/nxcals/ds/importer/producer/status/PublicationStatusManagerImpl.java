/*
 * Stores a copy-on-write list per metadata in a concurrent map, so adds from completion threads
 * and status reads can overlap without locking. Metadata keys compare by id alone, so a copy made
 * by checkedAt with a new stamp still reaches the same list.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps, for each metadata, the batches whose publication succeeded until they are recorded.
 */
@Component
public class PublicationStatusManagerImpl implements PublicationStatusManager {
    private final Map<Metadata, List<Batch>> publishedBatches = new ConcurrentHashMap<>();

    @Override
    public void addPublishedBatch(Metadata md, Batch batch) {
        // computeIfAbsent creates the list atomically, so two first adds for one metadata end up
        // in the same list.
        publishedBatches.computeIfAbsent(md, k -> new CopyOnWriteArrayList<>()).add(batch);
    }

    @Override
    public PublicationStatus getPublicationStatus(Metadata md, Instant to) {
        // Takes a snapshot of the batches ending at or before to: with to = T+600 s, batches
        // ending at T+300 s and T+600 s are taken and one ending at T+900 s is left for a later
        // status.
        List<Batch> batches = publishedBatches.getOrDefault(md, List.of()).stream()
                .filter(batch -> !batch.getPublicationTime().getUntil().isAfter(to))
                .collect(Collectors.toList());
        return new PublicationStatus(md, to, batches);
    }

    @Override
    public void removePublishedBatches(Metadata md, Collection<Batch> batches) {
        publishedBatches.computeIfPresent(md, (k, published) -> {
            // removeAll matches by Batch equality, which is identity because Batch defines no
            // equals; an emptied list stays in the map until remove is called.
            published.removeAll(batches);
            return published;
        });
    }

    @Override
    public void remove(Metadata md) {
        publishedBatches.remove(md);
    }

    @Value
    public static class PublicationStatus {
        Metadata metadata;
        Instant time;
        List<Batch> publishedBatches;
    }
}
