/*
 * Callbacks for stages of a group's processing, each given instance and group ids.
 */
package cern.nxcals.ds.importer.producer.listener;

import java.time.Instant;

public interface DataProducerListener {
    void onProcessingStart(ProcessInfo processInfo);

    void onProcessingFinish(ProcessInfo processInfo);

    void onShutdown(ProcessInfo processInfo);

    void onInitialProcessingScheduled(ProcessInfo processInfo, Instant startUtcStamp);
}
