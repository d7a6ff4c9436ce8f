/*
 * Reads a group's metadata and writes locks: on a metadata together with its checked stamp, and on
 * its variables.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.Collection;

public interface MetadataDAO {
    Collection<Metadata> getMetadata(int groupId);

    void lockMetadata(Metadata md, Instant lastCheckedUtcStamp);

    void lockVariablesForChangesIfNeeded(Metadata md, Instant lockUtcStamp);
}
