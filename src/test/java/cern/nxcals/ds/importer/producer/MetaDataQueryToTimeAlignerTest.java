/*
 * Checks on a 300-second grid that each metadata's first window ends at the next grid point
 * strictly after its stamp, and that each later window ends one length after the previous one.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MetaDataQueryToTimeAlignerTest {
    private static final Instant START = Instant.parse("2026-01-01T10:00:00Z");

    @Test
    void alignsWindowsOnTheGridOfTheEarliestStamp() {
        Metadata earliest = new Metadata(1, 1, START, null);
        Metadata between = new Metadata(2, 1, START.plusSeconds(420), null);
        Metadata onGrid = new Metadata(3, 1, START.plusSeconds(600), null);
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(List.of(between, earliest, onGrid), 300);

        assertThat(aligner.getInitialToTime(earliest)).isEqualTo(START.plusSeconds(300));
        // 420 s is one whole window plus 120 s, so the window ends at 2 × 300 = 600 s.
        assertThat(aligner.getInitialToTime(between)).isEqualTo(START.plusSeconds(600));
        // A stamp on a grid point still moves on a full window: 600 s is 2 windows, giving 900 s.
        assertThat(aligner.getInitialToTime(onGrid)).isEqualTo(START.plusSeconds(900));
        assertThat(aligner.getNextToTime(START.plusSeconds(600))).isEqualTo(START.plusSeconds(900));
    }
}
