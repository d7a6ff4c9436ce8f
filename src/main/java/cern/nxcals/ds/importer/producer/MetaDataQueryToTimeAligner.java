package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;

/**
 * Aligns the query windows of metadata on one grid that starts at their earliest last checked stamp.
 */
public class MetaDataQueryToTimeAligner {
    private final Instant gridStart;
    private final Duration window;

    public MetaDataQueryToTimeAligner(Collection<Metadata> metadata, int windowSeconds) {
        // An empty collection throws NoSuchElementException here.
        this.gridStart = metadata.stream().map(Metadata::getLastCheckedUtcStamp).min(Comparator.naturalOrder()).orElseThrow();
        this.window = Duration.ofSeconds(windowSeconds);
    }

    // the first grid time after the last checked stamp of the metadata
    public Instant getInitialToTime(Metadata md) {
        // Whole windows only. With the grid at 10:00 and 300 s, a stamp of 10:07 is 1 window in
        // and gives 10:10. A stamp of 10:10 gives 10:15.
        long windows = Duration.between(gridStart, md.getLastCheckedUtcStamp()).dividedBy(window);
        return gridStart.plus(window.multipliedBy(windows + 1));
    }

    public Instant getNextToTime(Instant from) {
        return from.plus(window);
    }
}
