/*
 * Keeps per metadata the published batches not yet recorded: added one by one, read as a status up
 * to a time, removed by list or dropped all at once.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import java.time.Instant;
import java.util.Collection;

public interface PublicationStatusManager {
    void addPublishedBatch(Metadata md, Batch batch);

    PublicationStatus getPublicationStatus(Metadata md, Instant to);

    void removePublishedBatches(Metadata md, Collection<Batch> batches);

    void remove(Metadata md);
}
