/*
 * Runs the producer for group 1 with the publisher file property set to java.io.tmpdir, a
 * directory, instead of a file. It waits until the metadata is locked with a reason naming
 * IOException and then checks that no batch was recorded.
 */
package cern.nxcals.ds.importer.producer;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

// the stand-in cannot write to a directory, so every publication fails
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:failure;MODE=Oracle;DB_CLOSE_DELAY=-1",
        "spring.sql.init.data-locations=classpath:archive-data.sql",
        "winccoa.producer.group.ids=1",
        "nxcals.publisher.file=${java.io.tmpdir}"})
class PublicationFailureTest {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    // The condition also needs a last checked stamp more than 55 minutes before the database's
    // local time; the 30-second wait covers the first scheduled run.
    @Test
    void locksTheMetadataWhosePublishingFailed() {
        // locked at the stamp it had, as nothing of it was published
        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject(
                "select count(*) from NXCALS_TRANSFER_METADATA where locked_due like '%IOException%' "
                        + "and last_checked_utc_stamp < localtimestamp - interval '55' minute", Integer.class) == 1);
        // The check runs only after the lock has been seen, so no batch of the failed publication
        // was recorded.
        assertThat(jdbcTemplate.queryForObject("select count(*) from NXCALS_TRANSFER_BATCHES", Integer.class)).isZero();
    }
}
