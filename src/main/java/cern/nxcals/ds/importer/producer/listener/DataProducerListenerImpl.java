/*
 * Records a job's lifecycle in the status table, with one read-modify-write per event. For each
 * event, getProcessStatus fetches the row (creating it if needed), the listener adjusts state and
 * timing, and updateProcessStatus persists the changes. A start moves the job to RUNNING, a finish
 * or a schedule moves it to SCHEDULED, and a shutdown moves it to STOPPED.
 */
package cern.nxcals.ds.importer.producer.listener;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.dao.ProcessStatusDAO;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataProducerListenerImpl implements DataProducerListener {
    private final ProcessStatusDAO processStatusDAO;
    private final Clock clock;
    /**
     * Length of one batch window in seconds, 300 unless the property is set; used only to compute
     * the next start.
     */
    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    @Autowired
    public DataProducerListenerImpl(ProcessStatusDAO processStatusDAO) {
        this.processStatusDAO = processStatusDAO;
        // Clock.instant() does not depend on the zone, so the stamps are UTC instants even with
        // the system default zone.
        this.clock = Clock.systemDefaultZone();
    }

    @Override
    public void onProcessingStart(ProcessInfo processInfo) {
        ProcessStatus processStatus = processStatusDAO.getProcessStatus(processInfo.getInstanceId(), processInfo.getGroupId());
        // The start time is only set when entering the running state;
        // the next start is always one batch window after now
        Instant now = clock.instant();

        // Repeated start events while RUNNING keep the original start stamp, so the finish
        // duration spans the whole run. A row just created by the DAO is already RUNNING, so this
        // branch is skipped for it.
        if (processStatus.getState() != ProcessState.RUNNING) {
            processStatus.setState(ProcessState.RUNNING);
            processStatus.setLastStartUtcStamp(now);
        }
        // Example: with the default 300 and now at t, the next start is t + 300 s.
        processStatus.setNextStartUtcStamp(now.plusSeconds(timeWindowSeconds));
        processStatusDAO.updateProcessStatus(processStatus);
    }

    @Override
    public void onProcessingFinish(ProcessInfo processInfo) {
        ProcessStatus processStatus = processStatusDAO.getProcessStatus(processInfo.getInstanceId(), processInfo.getGroupId());
        processStatus.setState(ProcessState.SCHEDULED);
        // Computes the elapsed time from the stored start to now, in seconds with millisecond
        // precision. A start 90250 ms ago gives 90250 / 1000d = 90.25.
        double lastRunDuration = Duration.between(processStatus.getLastStartUtcStamp(), clock.instant()).toMillis() / 1000d;
        processStatus.setLastRunDuration(lastRunDuration);
        processStatusDAO.updateProcessStatus(processStatus);
    }

    @Override
    public void onShutdown(ProcessInfo processInfo) {
        ProcessStatus processStatus = processStatusDAO.getProcessStatus(processInfo.getInstanceId(), processInfo.getGroupId());
        // Only the state changes; the stamps and duration are written back as read.
        processStatus.setState(ProcessState.STOPPED);
        processStatusDAO.updateProcessStatus(processStatus);
    }

    @Override
    public void onInitialProcessingScheduled(ProcessInfo processInfo, Instant startUtcStamp) {
        ProcessStatus processStatus = processStatusDAO.getProcessStatus(processInfo.getInstanceId(), processInfo.getGroupId());
        processStatus.setState(ProcessState.SCHEDULED);
        // For a job that has never started, the first scheduling uses the planned start as its
        // last start; later calls keep the real start stamp.
        if (processStatus.getLastStartUtcStamp() == null) {
            processStatus.setLastStartUtcStamp(startUtcStamp);
        }
        processStatus.setNextStartUtcStamp(startUtcStamp);
        processStatusDAO.updateProcessStatus(processStatus);
    }
}
