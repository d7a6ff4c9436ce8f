/*
 * Reads one metadata's archive rows for a window through named-parameter JDBC. In one transaction
 * it also records a metadata's published batches and advances its last checked stamp. A read
 * failure is logged and returned as a batch without data, so callers check inError() instead of
 * catching DataAccessException. The window's PublicationTime is built before the query, so even a
 * failed batch carries its end.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WinCCOABatchDAO implements BatchDAO {

    private static final Logger log = LoggerFactory.getLogger(WinCCOABatchDAO.class);

    /**
     * The window is open at from and closed at to, so adjacent windows sharing an edge never read
     * the same row: with windows T to T+300 s and T+300 s to T+600 s, a row stamped T+300 s
     * belongs to the first one only. Rows come back sorted by stamp.
     */
    private static final String GET_BATCH_QUERY =
            "select v.variable_name, h.ts, h.value_number " +
                    " from EVENTHISTORY h " +
                    " join ELEMENTS e on e.element_id = h.element_id " +
                    " join NXCALS_TRANSFER_VARIABLES v on v.element_name = e.element_name " +
                    " where v.metadata_id = :metadataId and h.ts > :fromStamp and h.ts <= :toStamp " +
                    " order by h.ts";

    private static final String CREATE_BATCH =
            "insert into NXCALS_TRANSFER_BATCHES " +
                    " (metadata_id, from_utc_stamp, to_utc_stamp, record_count, log_start_utc_stamp, log_end_utc_stamp) " +
                    " values (:metadataId, :fromStamp, :toStamp, :recordCount, :logStart, :logEnd)";

    private static final String UPDATE_METADATA_STAMP =
            "update NXCALS_TRANSFER_METADATA " +
                    " set last_checked_utc_stamp = :toStamp " +
                    " where metadata_id = :metadataId";

    private static final String METADATA_ID_PROPERTY = "metadataId";

    private static final String FROM_PROPERTY = "fromStamp";

    private static final String TO_PROPERTY = "toStamp";

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public Batch getBatchFor(Metadata md, Instant from, Instant to) {
        PublicationTime publicationTime = new PublicationTime(to);
        // nanoTime rather than the wall clock, so queryTime is unaffected by clock adjustments.
        long start = System.nanoTime();
        try {
            List<Map<String, Object>> rows = namedParameterJdbcTemplate.queryForList(GET_BATCH_QUERY, ImmutableMap.of(
                    METADATA_ID_PROPERTY, md.getId(),
                    FROM_PROPERTY, Timestamp.from(from),
                    TO_PROPERTY, Timestamp.from(to)));
            return new Batch(from, publicationTime, new BatchData(rows), Duration.ofNanos(System.nanoTime() - start));
        } catch (DataAccessException e) {
            log.error("Cannot read data of {} from {} to {}", md, from, to, e);
            // A null batchData makes inError() true; queryTime is null as well.
            return new Batch(from, publicationTime, null, null);
        }
    }

    @Override
    @Transactional
    public void updateBatchInfo(PublicationStatus status) {
        long metadataId = status.getMetadata().getId();
        // One parameter set per published batch. Each batch needs its data and both log stamps, or
        // Timestamp.from or getData throws before anything is written.
        SqlParameterSource[] batches = status.getPublishedBatches().stream()
                .map(batch -> new MapSqlParameterSource(METADATA_ID_PROPERTY, metadataId)
                        .addValue(FROM_PROPERTY, Timestamp.from(batch.getFrom()))
                        .addValue(TO_PROPERTY, Timestamp.from(batch.getPublicationTime().getUntil()))
                        .addValue("recordCount", batch.getBatchData().getData().size())
                        .addValue("logStart", Timestamp.from(batch.getLogStartTime()))
                        .addValue("logEnd", Timestamp.from(batch.getLogEndTime())))
                .toArray(SqlParameterSource[]::new);
        // With no published batches nothing is inserted, yet the stamp below still moves.
        namedParameterJdbcTemplate.batchUpdate(CREATE_BATCH, batches);
        // The new stamp is the status time, the limit the batches were filtered by, so it can lie
        // beyond the end of the last inserted batch.
        namedParameterJdbcTemplate.update(UPDATE_METADATA_STAMP, ImmutableMap.of(
                METADATA_ID_PROPERTY, metadataId,
                TO_PROPERTY, Timestamp.from(status.getTime())));
    }
}
