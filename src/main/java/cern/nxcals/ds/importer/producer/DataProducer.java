/*
 * Reads the data of every metadata item of a group in consecutive time windows, sends each
 * non-empty window as a batch to the processor, and moves the item's checked stamp forward only
 * over a leading run of batches whose publication is done. collectAndProcess(groupId) claims each
 * idle item and runs its reading loop on the processing executor. Publication results arrive on
 * the update executor, where a failure locks the item and a success marks the batch done and
 * writes statuses and stamps. Concurrent maps shared by both executors hold each item's state,
 * batch ownership, batches still in flight and current stamp. tryToFinishProcessingOf returns an
 * item to IDLE and reports the end of a group once every item in it is idle.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.common.model.ConvertedBatchData;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.PublicationTime;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.listener.ProcessInfo;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static java.util.Objects.requireNonNull;

/**
 * The main data producer which reads data batches of WinCC OA metadata and sends them for publication.
 */
@Component
public class DataProducer {
    private static final Logger log = LoggerFactory.getLogger(DataProducer.class);

    /**
     * Only an IDLE item may start a run; an item in SENDING_DONE stays there while any of its
     * batches still wait for a publication result.
     */
    private enum ProcessingState {
        IDLE, //  ready for processing or finished for given metadata
        SENDING_DATA, // sending data to data processing task
        SENDING_DONE  // all data for given metadata has been sent (but still can have ongoing update tasks)
    }

    /**
     * Created lazily as IDLE and changed by compare-and-set, so two overlapping runs of a group
     * never read the same item at once.
     */
    private final Map<Metadata, AtomicReference<ProcessingState>> processingMetadata = new ConcurrentHashMap<>();
    /**
     * A publication result carries only the batch id, so this map ties it back to its item; the
     * handler removes the entry.
     */
    private final Map<Serializable, Metadata> metadataByBatchId = new ConcurrentHashMap<>();
    /**
     * Publication times of sent batches not yet cleared; an empty or missing set is the condition
     * for finishing an item.
     */
    private final Map<Metadata, Set<PublicationTime>> metadataBatches = new ConcurrentHashMap<>();
    /**
     * Stamp up to which the item's batches are published; reads use it, and a failed publication
     * locks the item at it.
     */
    private final Map<Metadata, Instant> metadataStamps = new ConcurrentHashMap<>();
    /**
     * Items whose publication failed; the reading loop checks this set on each pass, and a new run
     * clears the item's entry.
     */
    private final Set<Metadata> lockedMetadata = ConcurrentHashMap.newKeySet();
    /**
     * Serialises batch reads against stamp updates for the same item; different items may hash to
     * the same one of the 1000 stripes.
     */
    private final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);

    private final Executor processingExecutor;
    private final Executor updateExecutor;
    private final DataProcessor dataProcessor;
    private final MetadataDAO metadataDAO;
    private final BatchDAO batchDAO;
    private final DataProducerListener listener;
    private final Clock clock;
    private final ProducerStatsCollector statsCollector;
    private final PublicationStatusManager statusManager;

    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    @Value("${winccoa.producer.instance.id}")
    private int processInstanceId;

    /**
     * A window is read only if it ends more than this many seconds before now.
     */
    @Value("${winccoa.producer.delay.before.now.to.read.data:120}")
    private int delayBeforeNowToReadData;

    @Autowired
    public DataProducer(@Qualifier("producerExecutor") Executor processingExecutor,
            @Qualifier("stateUpdater") Executor updateExecutor, DataProcessor dataProcessor,
            MetadataDAO metadataDAO, BatchDAO batchDAO, DataProducerListener listener, ProducerStatsCollector statsCollector,
            PublicationStatusManager statusManager) {
        // Uses the system clock; the package-private constructor lets a test pass a fixed clock.
        this(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener, Clock.systemDefaultZone(),
                statsCollector, statusManager);
    }

    @VisibleForTesting
    DataProducer(Executor processingExecutor, Executor updateExecutor, DataProcessor dataProcessor,
            MetadataDAO metadataDAO, BatchDAO batchDAO, DataProducerListener listener, Clock clock,
            ProducerStatsCollector statsCollector, PublicationStatusManager statusManager) {
        this.processingExecutor = Objects.requireNonNull(processingExecutor);
        this.updateExecutor = Objects.requireNonNull(updateExecutor);
        this.dataProcessor = Objects.requireNonNull(dataProcessor);
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.batchDAO = Objects.requireNonNull(batchDAO);
        this.listener = Objects.requireNonNull(listener);
        this.clock = Objects.requireNonNull(clock);
        this.statsCollector = Objects.requireNonNull(statsCollector);
        this.statusManager = Objects.requireNonNull(statusManager);
    }

    /**
     * Reports the shutdown of the group to the listener and marks the group inactive in the
     * metrics.
     */
    public void shutdown(int groupId) {
        if (listener != null) {
            listener.onShutdown(new ProcessInfo(processInstanceId, groupId));
        }
        if (statsCollector != null) {
            statsCollector.groupActive(groupId, false);
        }
    }

    public void initialDataProcessingScheduled(int groupId, Instant at) {
        if (listener != null) {
            listener.onInitialProcessingScheduled(new ProcessInfo(processInstanceId, groupId), at);
        }
        if (statsCollector != null) {
            statsCollector.groupActive(groupId, true);
        }
    }

    /**
     * Starts one asynchronous run per idle, unlocked item of the group and returns without
     * waiting; if the group has no metadata, the finish is reported at once.
     */
    public void collectAndProcess(int groupId) {
        ProcessInfo processInfo = new ProcessInfo(processInstanceId, groupId);
        listener.onProcessingStart(processInfo);
        Collection<Metadata> metadata = metadataDAO.getMetadata(groupId);
        if (CollectionUtils.isEmpty(metadata)) {
            log.warn("No metadata found for group id: {}", groupId);
            listener.onProcessingFinish(processInfo);
            return;
        }
        // One aligner, built from all items of the group and the window length, supplies the
        // window ends for every item of this run.
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(metadata, timeWindowSeconds);

        for (Metadata md : metadata) {
            // If the compare-and-set from IDLE fails, an earlier run still owns the item and it is
            // skipped.
            if (!processingMetadata.computeIfAbsent(md, k -> new AtomicReference<>(ProcessingState.IDLE))
                    .compareAndSet(ProcessingState.IDLE, ProcessingState.SENDING_DATA)) {
                log.info("Processing of data of {} is currently ongoing", md);
                continue;
            }
            // An item stored as locked goes back to IDLE without reading, so it is skipped on each
            // run while getLockedDue is set.
            if (md.getLockedDue() != null) {
                log.warn("Cannot process data of {} as it seems to be locked due to ", md, md.getLockedDue());
                processingMetadata.get(md).set(ProcessingState.IDLE);
                continue;
            }
            // Clears an in-memory lock left by an earlier failure, since the stored lock check has
            // passed.
            lockedMetadata.remove(md);
            log.info("Processing data of {} since {}", md, md.getLastCheckedUtcStamp());
            // The state returned by the loop is stored before finishing is tried, so an item that
            // sent nothing becomes IDLE at once.
            CompletableFuture.supplyAsync(() -> collectAndProcess(md, aligner), processingExecutor)
                    .thenAcceptAsync(state -> {
                        processingMetadata.get(md).set(state);
                        tryToFinishProcessingOf(md);
                    }, processingExecutor);
        }
    }

    /**
     * Returns IDLE if the first window has not ended yet. Otherwise it reads window after window
     * from the last checked stamp until a window is too recent, the item is locked, or a read
     * fails, and returns SENDING_DONE.
     */
    private ProcessingState collectAndProcess(Metadata md, MetaDataQueryToTimeAligner aligner) {
        Instant from = md.getLastCheckedUtcStamp();
        Instant to = aligner.getInitialToTime(md);
        Instant now = clock.instant();
        // The listener gets the group finish directly here, since no batch of this item will ever
        // reach tryToFinishProcessingOf.
        if (to.isAfter(now)) {
            log.info("Finished processing of {} until: {} as the next checked time {} is after current stamp {}",
                    md, from, to, now);
            listener.onProcessingFinish(new ProcessInfo(processInstanceId, md.getGroupId()));
            return ProcessingState.IDLE;
        }
        // Seeds the current stamp from the stored checked stamp, replacing any value left from an
        // earlier run.
        metadataStamps.merge(md, md.getLastCheckedUtcStamp(), (oldStamp, newStamp) -> newStamp);
        long counter = 0;
        // With the default delay of 120 and now at 12:00:00, a window ending at 11:57:00 is read
        // but one ending at 11:58:30 stops the loop.
        while (to.isBefore(clock.instant().minusSeconds(delayBeforeNowToReadData)) && !lockedMetadata.contains(md)) {
            // The read goes through md.checkedAt with the current stamp, under the item's stripe
            // lock, so it cannot interleave with the stamp update in updatePublicationStatus.
            Batch batch = getBatchFor(md.checkedAt(metadataStamps.get(md)), from, to);
            collectStatsFor(batch, md.getGroupId());
            if (batch.inError()) {
                // the batches sent so far are still published; the rest is read again by the next run
                return ProcessingState.SENDING_DONE;
            }
            // An empty window records no publication time, so it can never hold back the done
            // prefix.
            if (batch.getBatchData().getData().isEmpty()) {
                log.debug("Data batch empty, skip processing for {} from {} to {}", md, from, to);
                from = to;
                to = aligner.getNextToTime(from);
                continue;
            }
            ConvertedBatchData batchData = DefaultBatchConverter.INSTANCE.apply(batch.getBatchData());
            counter += batchData.getData().size();
            // Both entries are added before process is called, so the result handler finds them
            // even if the result comes back at once.
            metadataByBatchId.put(batchData.getId(), md);
            metadataBatches.computeIfAbsent(md, k -> ConcurrentHashMap.newKeySet()).add(batch.getPublicationTime());
            log.debug("Sending {} records to processor for {} from {} to {}", batchData.getData().size(), md, from, to);
            batch.setLogStartTime(clock.instant());
            // Not awaited: several batches of one item can be in flight, and their results may
            // finish in any order.
            dataProcessor.process(batchData)
                    .thenAcceptAsync(result -> handlePublicationResult(result, batch), updateExecutor);
            from = to;
            to = aligner.getNextToTime(from);
        }
        log.info("Sent all [{}] records for {} between {} and {}", counter, md, md.getLastCheckedUtcStamp(), from);
        return ProcessingState.SENDING_DONE;
    }

    private BatchDAO.Batch getBatchFor(Metadata md, Instant from, Instant to) {
        try(AutoCloseableLock ignore = getLockFor(md)) {
            return batchDAO.getBatchFor(md, from, to);
        }
    }

    private void collectStatsFor(Batch batch, int groupId) {
        if (batch.inError()) {
            statsCollector.readError(groupId);
            return;
        }
        statsCollector.readRecords(groupId, batch.getBatchData().getData().size());
        Duration queryTime = batch.getQueryTime();
        if (queryTime != null) {
            statsCollector.readTime(groupId, queryTime.toMillis());
        }
    }

    /**
     * On failure the batch's time is never marked done, so the item's stamp cannot pass it; the
     * item is also added to lockedMetadata, which stops its reading loop, and stored as locked at
     * its current stamp.
     */
    private void handlePublicationResult(BatchPublicationResult result, Batch batch) {
        batch.setLogEndTime(clock.instant());
        Metadata md = metadataByBatchId.remove(result.getBatchId());
        log.debug("Handling publication result for metadata: {} until {}", md, batch.getPublicationTime());
        if (result.getCause() != null) {
            log.error("Got exception while publishing data for {}", md, result.getCause());
            statsCollector.publishError(md.getGroupId());
            lockedMetadata.add(md);
            md.setLockedDue(result.getCause());
            metadataDAO.lockMetadata(md, metadataStamps.get(md));
            return;
        }
        updatePublicationStatus(batch, md);
    }

    /**
     * Example: with outstanding times ending 10:05, 10:10 and 10:15, where 10:10 and 10:15 are
     * done, nothing is written because 10:05 is not done. When 10:05 completes, the prefix ends at
     * 10:15, the stamp moves to 10:15, and all three times are removed.
     */
    private void updatePublicationStatus(BatchDAO.Batch batch, Metadata md) {
        statusManager.addPublishedBatch(md, batch);

        // The TreeSet copy orders the times by their natural order and is unaffected by sends that
        // add times meanwhile, but it holds the same PublicationTime objects, so done() also marks
        // the shared entry.
        NavigableSet<PublicationTime> publications = new TreeSet<>(metadataBatches.get(md));
        NavigableSet<PublicationTime> publicationsByGiven = publications.headSet(batch.getPublicationTime(), true);
        publicationsByGiven.last().done();

        PublicationTime finishedPublication = getFinishedPublicationTimeOf(publications);
        if (finishedPublication == null) {
            log.debug("Publication of batches for metadata {} is not completed until {}, cannot update metadata stamps", md, md.getLastCheckedUtcStamp());
            return;
        }
        log.debug("Publication of batches for metadata {} is completed until {}, updating metadata stamps", md, finishedPublication.getUntil());
        Instant to = finishedPublication.getUntil();
        // Under the same stripe lock as reads. If a DAO call throws, the later steps are skipped,
        // so the status manager and the stamp keep their old values.
        try (AutoCloseableLock ignore = getLockFor(md)) {
            PublicationStatusManagerImpl.PublicationStatus status = statusManager.getPublicationStatus(md, to);
            // first we lock the variables for changes if needed
            metadataDAO.lockVariablesForChangesIfNeeded(md, to);
            // now we update the statuses on the batches
            batchDAO.updateBatchInfo(status);
            // now since the update was successful we can remove the published batches info from the status manager
            statusManager.removePublishedBatches(md, status.getPublishedBatches());
            // finally update the current stamp for the metadata
            metadataStamps.merge(md, to, (oldStamp, newStamp) -> newStamp);
        }
        // finally, we remove the previous batches
        metadataBatches.get(md).removeAll(publications.headSet(finishedPublication, true));
        // and try to finish processing the metadata
        tryToFinishProcessingOf(md);
    }

    /*
     * Method responsible for setting "IDLE" mark on the metadata marking that the metadata has finished the previous
     * processing routine. After which the metadata can be again included in another collect and process routine.
     */
    private void tryToFinishProcessingOf(Metadata md) {
        // Called both when the loop returns and after each successful publication, so whichever
        // happens last finishes the item.
        if (processingMetadata.get(md).get() == ProcessingState.SENDING_DONE) {
            Set<PublicationTime> batches = metadataBatches.get(md);
            if (!CollectionUtils.isEmpty(batches)) {
                return;
            }

            // The stamp is read first only for the log line below, as the maps are cleared next.
            Instant to = metadataStamps.get(md);
            metadataBatches.remove(md);
            metadataStamps.remove(md);
            statusManager.remove(md);
            processingMetadata.get(md).set(ProcessingState.IDLE);

            // Items of other groups are ignored; the group finishes when each of its items in the
            // map is IDLE.
            if (processingMetadataFinishedForGroupId(md.getGroupId())) {
                listener.onProcessingFinish(new ProcessInfo(processInstanceId, md.getGroupId()));
            }

            log.info("Finished processing metadata of {} until: {}", md, to);
        }
    }

    private boolean processingMetadataFinishedForGroupId(int groupId) {
        for (Entry<Metadata, AtomicReference<ProcessingState>> entry : processingMetadata.entrySet()) {
            if ((entry.getKey().getGroupId() != groupId) || entry.getValue().get() == ProcessingState.IDLE) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the last time in the leading run of done times, or null if the set is empty or its
     * first time is not done.
     */
    private PublicationTime getFinishedPublicationTimeOf(NavigableSet<PublicationTime> publications) {
        PublicationTime toUpdate = null;

        for (PublicationTime pt : publications) {
            log.trace("Publication to {}, Done: {}", pt.getUntil(), pt.isDone());
            if (!pt.isDone()) {
                break;
            }
            toUpdate = pt;
        }
        return toUpdate;
    }

    @VisibleForTesting
    void setTimeWindowSeconds(int timeWindowSeconds) {
        this.timeWindowSeconds = timeWindowSeconds;
    }

    /**
     * Ties the stripe lock of the key to a try-with-resources block; a null key is rejected before
     * any lock is taken.
     */
    private AutoCloseableLock getLockFor(Object key) {
        requireNonNull(key);
        return AutoCloseableLock.getFor(metadataLocks.get(key));
    }

}
