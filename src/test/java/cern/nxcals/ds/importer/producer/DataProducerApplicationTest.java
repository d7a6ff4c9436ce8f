/*
 * Runs the whole producer against an in-memory H2 database in Oracle mode, loaded from
 * archive-data.sql, with groups 1 and 2 and the publisher writing to a file in a temporary
 * directory. One test follows group 1 through a first run, a rerun and a run whose read fails. It
 * checks the published lines, recorded batches, stamps, variable locks and meters. The other test
 * checks group 2's status row and that shutdown changes only this job's row.
 */
package cern.nxcals.ds.importer.producer;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:producer;MODE=Oracle;DB_CLOSE_DELAY=-1",
        "spring.sql.init.data-locations=classpath:archive-data.sql",
        "winccoa.producer.group.ids=1,2"})
class DataProducerApplicationTest {
    // Job id 1 is the row this test sees change, the status of this running instance.
    private static final String STATE = "select state from NXCALS_TRANSFER_JOB_STATUSES where job_id = 1 and group_id = ?";

    @TempDir
    static Path dir;

    @Autowired
    private DataProducer dataProducer;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private MeterRegistry meterRegistry;

    // counts at once, where the program's logging registry shows counts a step later
    @TestConfiguration
    static class Meters {
        @Bean
        @Primary
        MeterRegistry simpleMeterRegistry() {
            return new SimpleMeterRegistry();
        }
    }

    @DynamicPropertySource
    static void publisherFile(DynamicPropertyRegistry registry) {
        registry.add("nxcals.publisher.file", () -> dir.resolve("published.txt").toString());
    }

    @Test
    void publishesEachArchivedValueOnceAndRecordsIt() throws Exception {
        // Four recorded batches, with group 1 back in SCHEDULED, mark the end of the first run.
        await().atMost(Duration.ofSeconds(30)).until(() -> batches() == 4 && "SCHEDULED".equals(state(1)));
        // published() removes the timestamp field, so lines are compared by variable and value
        // only.
        assertThat(published()).containsExactlyInAnyOrder(
                "{variable=MAGNET1:CURRENT, value=1.5}", "{variable=MAGNET2:CURRENT, value=10.5}",
                "{variable=MAGNET1:CURRENT, value=2.5}", "{variable=MAGNET2:CURRENT, value=11.5}");
        // Exactly one metadata row holds the end of the latest recorded batch as its last checked
        // stamp.
        assertThat(jdbcTemplate.queryForObject("select count(*) from NXCALS_TRANSFER_METADATA "
                + "where last_checked_utc_stamp = (select max(to_utc_stamp) from NXCALS_TRANSFER_BATCHES)", Integer.class))
                .isEqualTo(1);
        // Both variable rows carry a lock stamp after the run, and none is null.
        assertThat(jdbcTemplate.queryForList("select locked_utc_stamp from NXCALS_TRANSFER_VARIABLES", Timestamp.class))
                .hasSize(2).doesNotContainNull();
        // Four records read for group 1, the same number as the published lines.
        assertThat(meterRegistry.get("winccoa.producer.read.records").tag("group-id", "1").counter().count())
                .isEqualTo(4);

        // a second run goes on from the recorded stamp and publishes nothing again
        dataProducer.collectAndProcess(1);
        // Waiting for SCHEDULED again lets the rerun finish before the counts are checked.
        await().atMost(Duration.ofSeconds(30)).until(() -> "SCHEDULED".equals(state(1)));
        assertThat(published()).hasSize(4);
        assertThat(batches()).isEqualTo(4);

        // a run whose read fails still finishes
        jdbcTemplate.execute("alter table EVENTHISTORY rename to EVENTHISTORY_GONE");
        dataProducer.collectAndProcess(1);
        await().atMost(Duration.ofSeconds(30)).until(() -> "SCHEDULED".equals(state(1)));
        // Exactly one read error has been counted for group 1, and only this run can have caused
        // it.
        assertThat(meterRegistry.get("winccoa.producer.read.error").tag("group-id", "1").counter().count())
                .isEqualTo(1);
    }

    @Test
    void keepsTheJobStatusOfAGroupWithoutMetadata() {
        // Group 2 has no metadata, yet it gets a SCHEDULED row whose next start lies after its
        // last start and whose run duration is set.
        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject(
                "select count(*) from NXCALS_TRANSFER_JOB_STATUSES where group_id = 2 and state = 'SCHEDULED' "
                        + "and next_start_utc_stamp > last_start_utc_stamp and last_run_duration is not null",
                Integer.class) == 1);
        // the row of another job of the group is left to it
        jdbcTemplate.update("insert into NXCALS_TRANSFER_JOB_STATUSES (job_id, group_id, state) values (2, 2, 'RUNNING')");
        // Called directly, so the rows below can be read at once: job 1's row becomes STOPPED
        // while the job 2 row keeps RUNNING.
        dataProducer.shutdown(2);
        assertThat(state(2)).isEqualTo("STOPPED");
        assertThat(jdbcTemplate.queryForObject("select state from NXCALS_TRANSFER_JOB_STATUSES where job_id = 2",
                String.class)).isEqualTo("RUNNING");
    }

    private String state(int groupId) {
        // queryForObject needs exactly one row, so a missing status row throws instead of giving
        // null.
        return jdbcTemplate.queryForObject(STATE, String.class, groupId);
    }

    private int batches() {
        return jdbcTemplate.queryForObject("select count(*) from NXCALS_TRANSFER_BATCHES", Integer.class);
    }

    private List<String> published() throws Exception {
        // Each line loses its timestamp field and the separator after it, e.g. {variable=X,
        // timestamp=123, value=1.5} becomes {variable=X, value=1.5}.
        return Files.readAllLines(dir.resolve("published.txt")).stream()
                .map(line -> line.replaceFirst("timestamp=\\d+, ", ""))
                .collect(Collectors.toList());
    }
}
