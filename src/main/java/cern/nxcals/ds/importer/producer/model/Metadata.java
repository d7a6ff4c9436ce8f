package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One unit of transfer of a group: its data up to lastCheckedUtcStamp is published.
 */
@Data
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Metadata {
    /**
     * Equal by id alone, so a copy made by checkedAt finds the same entry in
     * PublicationStatusManagerImpl.
     */
    @EqualsAndHashCode.Include
    private final long id;
    private final int groupId;
    private final Instant lastCheckedUtcStamp;
    private volatile Throwable lockedDue;

    public Metadata checkedAt(Instant stamp) {
        return new Metadata(id, groupId, stamp, lockedDue);
    }
}
