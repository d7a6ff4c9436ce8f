/*
 * Reads, creates and updates one row per job id and group id in the NXCALS_TRANSFER_JOB_STATUSES
 * table through a NamedParameterJdbcTemplate, and maps that row to a ProcessStatus.
 * getProcessStatus queries the row. When the query raises any DataAccessException, it inserts a
 * fresh RUNNING row and returns that instead, so callers always get an object back.
 * updateProcessStatus writes every mutable column back and stamps the current host name. Durations
 * cross the database boundary as seconds: NUMTODSINTERVAL converts them on write, and an
 * interval-to-day expression converts them on read.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WinCCOAProcessStatusDAO implements ProcessStatusDAO {

    private static final Logger log = LoggerFactory.getLogger(WinCCOAProcessStatusDAO.class);

    /**
     * The duration column is an interval. Multiplying it by 86400 turns each second into a day, so
     * extracting the day field yields whole seconds. Example: an interval of 90.25 seconds becomes
     * 90.25 days, and extract(day) returns 90, dropping the fraction.
     */
    private static final String GET_PROCESS_STATUS_QUERY =
            "select job_id, group_id, host_name, enabled, state, last_start_utc_stamp, " +
                    " next_start_utc_stamp, extract(day from last_run_duration*86400) as duration_sec " +
                    " from NXCALS_TRANSFER_JOB_STATUSES " +
                    " where job_id = :jobId and group_id = :groupId";

    /**
     * Only the key pair, host, enabled flag, state and a zero-second interval are inserted. The
     * start stamp columns are not named, so the row gets whatever the table supplies for them.
     */
    private static final String CREATE_PROCESS_STATUS =
            "insert into NXCALS_TRANSFER_JOB_STATUSES " +
                    " (job_id, group_id, host_name, enabled, state, last_run_duration) " +
                    " values (:jobId, :groupId, :hostname, :enabled, :state, " +
                    "NUMTODSINTERVAL(:lastRunDuration, 'SECOND')" +
                    ")";

    /**
     * Overwrites every column except the key pair. The affected row count is not read, so an
     * update matching no row passes silently.
     */
    private static final String UPDATE_PROCESS_STATUS =
            "update NXCALS_TRANSFER_JOB_STATUSES " +
                    " set " +
                    "     enabled = :enabled, " +
                    "     state = :state, " +
                    "     host_name = :hostname, " +
                    "     last_start_utc_stamp = :lastStartUtcStamp, " +
                    "     next_start_utc_stamp = :nextStartUtcStamp, " +
                    "     last_run_duration = NUMTODSINTERVAL(:lastRunDuration, 'SECOND') " +
                    " where job_id = :jobId and group_id = :groupId";

    /**
     * Named-parameter keys, each of which must match a :name placeholder in the SQL strings above.
     */
    private static final String JOB_ID_PROPERTY = "jobId";

    private static final String GROUP_ID_PROPERTY = "groupId";

    private static final String HOSTNAME_PROPERTY = "hostname";

    private static final String ENABLED_PROPERTY = "enabled";

    private static final String STATE_PROPERTY = "state";

    private static final String LAST_START_UTC_STAMP_PROPERTY = "lastStartUtcStamp";

    private static final String NEXT_START_UTC_STAMP_PROPERTY = "nextStartUtcStamp";

    private static final String LAST_RUN_DURATION_PROPERTY = "lastRunDuration";

    /**
     * Field-injected by Spring, so the DAO only works as a Spring bean; an instance built with new
     * leaves this null.
     */
    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Retrieves the process status from the NXCALS_TRANSFER_JOB_STATUSES table, by instanceId and groupId
     * It will create the entry if it cannot be retrieved
     *
     * @param instanceId - Instance id
     * @param groupId - Group id
     * @return ProcessStatus
     */
    @Override
    @Transactional
    public ProcessStatus getProcessStatus(int instanceId, int groupId) {
        log.info("Getting process status for groupId {}", groupId);
        Map<String, Object> params = new ImmutableMap.Builder()
                .put(JOB_ID_PROPERTY, instanceId)
                .put(GROUP_ID_PROPERTY, groupId)
                .build();
        // queryForObject expects exactly one row. No row raises EmptyResultDataAccessException and
        // several rows raise IncorrectResultSizeDataAccessException; both are DataAccessExceptions
        // caught below.
        try {
            ProcessStatusMapper mapper = new ProcessStatusMapper();
            // The mapper takes the job id from here rather than from the row, so it must be set
            // before the query runs.
            mapper.setInstanceId(instanceId);
            return namedParameterJdbcTemplate.queryForObject(GET_PROCESS_STATUS_QUERY, params, mapper);
        } catch (DataAccessException e) {
            log.warn("Exception getting the process status for processId {} and groupId {}", instanceId, groupId, e);
            // Any DataAccessException, not only a missing row, falls through to the insert. That
            // insert runs inside the same transaction as the failed read.
            return createProcessStatus(instanceId, groupId);
        }
    }

    /**
     * It will create the entry in the NXCALS_TRANSFER_JOB_STATUSES table
     * with the given processID and groupID
     *
     * @param processId processId of the Process that wants to update the process status
     * @param groupId groupId of the Process that wants to update the process status
     */
    private ProcessStatus createProcessStatus(int processId, int groupId) {
        log.info("Creating process status for processId {} and groupId {}", processId, groupId);
        // The returned object mirrors what is inserted: enabled "Y", RUNNING, zero duration, and
        // no start stamps given to the builder.
        ProcessStatus processStatus = ProcessStatus.builder()
                .jobId(processId)
                .groupId(groupId)
                .hostname(getHostname())
                .enabled("Y")
                .state(ProcessState.RUNNING)
                .lastRunDuration(0)
                .build();

        // State is stored by its enum name, which ProcessStatusMapper later parses back with
        // ProcessState.valueOf.
        Map<String, Object> params = new ImmutableMap.Builder()
                .put(JOB_ID_PROPERTY, processStatus.getJobId())
                .put(GROUP_ID_PROPERTY, groupId)
                .put(HOSTNAME_PROPERTY, processStatus.getHostname())
                .put(ENABLED_PROPERTY, processStatus.getEnabled())
                .put(STATE_PROPERTY, processStatus.getState().toString())
                .put(LAST_RUN_DURATION_PROPERTY, 0)
                .build();

        // The inserted row is not read back; the caller receives the in-memory object built above.
        namedParameterJdbcTemplate.update(CREATE_PROCESS_STATUS, params);

        return processStatus;
    }

    /**
     * Returns the local machine name, or the literal "Unknown" when it cannot be resolved; used
     * for both inserts and updates.
     */
    private String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.debug("Unknown host", e);
            return "Unknown";
        }
    }

    /**
     * It will update the process status table with the given processStatus
     *
     * @param processStatus ProcessStatus to be updated for the groupId
     */
    @Override
    @Transactional
    public void updateProcessStatus(ProcessStatus processStatus) {
        log.info("Updating process status for processId {} and groupId {}",
                processStatus.getJobId(), processStatus.getGroupId());

        // Converts the Instant stamps to java.sql.Timestamp for JDBC; a null Instant stays null
        // instead of being passed to Timestamp.from.
        Timestamp lastStartUtcStamp = (processStatus.getLastStartUtcStamp() == null) ?
                null :
                Timestamp.from(processStatus.getLastStartUtcStamp());

        Timestamp nextStartUtcStamp = (processStatus.getNextStartUtcStamp() == null) ?
                null :
                Timestamp.from(processStatus.getNextStartUtcStamp());

        Map<String, Object> params = new ImmutableMap.Builder()
                .put(JOB_ID_PROPERTY, processStatus.getJobId())
                .put(GROUP_ID_PROPERTY, processStatus.getGroupId())
                .put(HOSTNAME_PROPERTY, getHostname())
                .put(ENABLED_PROPERTY, processStatus.getEnabled())
                .put(STATE_PROPERTY, processStatus.getState().toString())
                .put(LAST_START_UTC_STAMP_PROPERTY, lastStartUtcStamp)
                .put(NEXT_START_UTC_STAMP_PROPERTY, nextStartUtcStamp)
                .put(LAST_RUN_DURATION_PROPERTY, processStatus.getLastRunDuration())
                .build();

        namedParameterJdbcTemplate.update(UPDATE_PROCESS_STATUS, params);
    }

    /**
     * Holds the job id as mutable state, which is why getProcessStatus creates a fresh mapper for
     * each call.
     */
    private static class ProcessStatusMapper implements RowMapper<ProcessStatus> {
        private int instanceId;
        @Override
        public ProcessStatus mapRow(ResultSet resultSet, int rowIndex) throws SQLException {
            Timestamp lastStartUtcStamp = resultSet.getTimestamp("last_start_utc_stamp");
            Timestamp nextStartUtcStamp = resultSet.getTimestamp("next_start_utc_stamp");
            // Nullable timestamp columns become null Instants instead of reaching toInstant.
            Instant lastStartUtcInstant = (lastStartUtcStamp == null) ? null : lastStartUtcStamp.toInstant();
            Instant nextStartUtcInstant = (nextStartUtcStamp == null) ? null : nextStartUtcStamp.toInstant();

            return ProcessStatus.builder()
                    .jobId(instanceId)
                    .groupId(resultSet.getInt("group_id"))
                    .hostname(resultSet.getString("host_name"))
                    .enabled(resultSet.getString("enabled"))
                    .state(ProcessState.valueOf(resultSet.getString("state")))
                    .lastRunDuration(resultSet.getDouble("duration_sec"))
                    .lastStartUtcStamp(lastStartUtcInstant)
                    .nextStartUtcStamp(nextStartUtcInstant)
                    .build();
        }
        public void setInstanceId(int id) {
            this.instanceId = id;
        }
    }
}
