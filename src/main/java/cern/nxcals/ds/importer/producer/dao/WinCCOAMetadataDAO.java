/*
 * Reads every metadata row of a group and writes the two kinds of lock through named-parameter
 * JDBC. A stored lock reason comes back as an Exception with that text as its message, so a
 * metadata read back has a non-null lockedDue exactly when its row holds a reason. Locking a
 * metadata writes the reason's string form and sets its last checked stamp in the same update.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;

import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class WinCCOAMetadataDAO implements MetadataDAO {

    private static final Logger log = LoggerFactory.getLogger(WinCCOAMetadataDAO.class);

    private static final String GET_METADATA_QUERY =
            "select metadata_id, group_id, last_checked_utc_stamp, locked_due " +
                    " from NXCALS_TRANSFER_METADATA " +
                    " where group_id = :groupId";

    private static final String LOCK_METADATA =
            "update NXCALS_TRANSFER_METADATA " +
                    " set locked_due = :lockedDue, last_checked_utc_stamp = :stamp " +
                    " where metadata_id = :metadataId";

    // variables get locked once data has been published under their names
    private static final String LOCK_VARIABLES =
            "update NXCALS_TRANSFER_VARIABLES " +
                    " set locked_utc_stamp = :stamp " +
                    " where metadata_id = :metadataId and locked_utc_stamp is null";

    private static final String GROUP_ID_PROPERTY = "groupId";

    private static final String METADATA_ID_PROPERTY = "metadataId";

    private static final String LOCKED_DUE_PROPERTY = "lockedDue";

    private static final String STAMP_PROPERTY = "stamp";

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public Collection<Metadata> getMetadata(int groupId) {
        return namedParameterJdbcTemplate.query(GET_METADATA_QUERY, ImmutableMap.of(GROUP_ID_PROPERTY, groupId),
                (resultSet, rowIndex) -> {
                    String lockedDue = resultSet.getString("locked_due");
                    // last_checked_utc_stamp must not be NULL, since getTimestamp then returns
                    // null and toInstant throws; the rebuilt Exception has the stored text but a
                    // new stack trace.
                    return new Metadata(resultSet.getLong("metadata_id"), resultSet.getInt("group_id"),
                            resultSet.getTimestamp("last_checked_utc_stamp").toInstant(),
                            lockedDue == null ? null : new Exception(lockedDue));
                });
    }

    @Override
    public void lockMetadata(Metadata md, Instant lastCheckedUtcStamp) {
        log.warn("Locking {} at {}", md, lastCheckedUtcStamp);
        namedParameterJdbcTemplate.update(LOCK_METADATA, ImmutableMap.of(
                METADATA_ID_PROPERTY, md.getId(),
                LOCKED_DUE_PROPERTY, String.valueOf(md.getLockedDue()),
                STAMP_PROPERTY, Timestamp.from(lastCheckedUtcStamp)));
    }

    @Override
    public void lockVariablesForChangesIfNeeded(Metadata md, Instant lockUtcStamp) {
        namedParameterJdbcTemplate.update(LOCK_VARIABLES, ImmutableMap.of(
                METADATA_ID_PROPERTY, md.getId(),
                STAMP_PROPERTY, Timestamp.from(lockUtcStamp)));
    }
}
