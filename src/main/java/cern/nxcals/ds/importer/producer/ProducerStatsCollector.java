/*
 * Creates Micrometer meters for each group id given at construction and updates them for the
 * producer. Each recorder looks up its group's meters and applies one update; a group id with no
 * meters is logged and ignored. Counters add up read errors, publish errors and records read,
 * while gauges hold the last read time and an active flag of 1 or 0.
 */
package cern.nxcals.ds.importer.producer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ProducerStatsCollector {
    private static final Logger log = LoggerFactory.getLogger(ProducerStatsCollector.class);
    private static final String READ_TIME = "winccoa.producer.read.time.ms";
    private static final String READ_ERROR = "winccoa.producer.read.error";
    private static final String READ_RECORDS = "winccoa.producer.read.records";
    private static final String PUBLISH_ERROR = "winccoa.producer.publish.error";
    private static final String GROUP_ACTIVE = "winccoa.producer.group.active";

    private static final String GROUP_ID = "group-id";
    private static final String INSTANCE = "instance";
    
    private final Map<Integer, GroupMetrics> groupMetrics;

    /**
     * Meters are only created here, so a group id that is not in groupIds is never tracked.
     */
    public ProducerStatsCollector(MeterRegistry registry, Set<Integer> groupIds,
            @Value("${winccoa.producer.metrics.db.instance}") String instance) {
        groupMetrics = new HashMap<>(groupIds.size());
        for (int groupId : groupIds) {
            String group = String.valueOf(groupId);
            // Counters and the active gauge carry both the group and instance tags; the read-time
            // gauge carries only the group tag.
            Counter readError = registry.counter(READ_ERROR, GROUP_ID, group, INSTANCE, instance);
            Counter publishError = registry.counter(PUBLISH_ERROR, GROUP_ID, group, INSTANCE, instance);
            Counter readRecords = registry.counter(READ_RECORDS, GROUP_ID, group, INSTANCE, instance);
            // registry.gauge returns the object it is given, and the gauge reads its value through
            // AtomicLong::get, so holding this reference here lets set() update the reported
            // value.
            AtomicLong readTime = registry.gauge(READ_TIME, Tags.of(GROUP_ID, group), new AtomicLong(),
                    AtomicLong::get);
            AtomicInteger groupActive = registry.gauge(GROUP_ACTIVE, Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(),
                    AtomicInteger::get);
            groupMetrics.put(groupId, new GroupMetrics(readError, publishError, readRecords, readTime, groupActive));
        }
    }

    void readError(int groupId) {
        record(groupId, m -> m.getReadError().increment());
    }

    void publishError(int groupId) {
        record(groupId, m -> m.getPublishError().increment());
    }

    void readRecords(int groupId, int size) {
        record(groupId, m -> m.getReadRecords().increment(size));
    }

    /**
     * Overwrites the previous value, so the gauge shows only the most recent query time in
     * milliseconds.
     */
    void readTime(int groupId, long time) {
        record(groupId, m -> m.getReadTime().set(time));
    }

    void groupActive(int groupId, boolean active) {
        record(groupId, m -> m.getActive().set(active ? 1 : 0));
    }

    /**
     * All recorders go through this lookup, so a bad group id never throws.
     */
    private void record(int groupId, Consumer<GroupMetrics> consumer) {
        GroupMetrics metrics = groupMetrics.get(groupId);
        if (metrics == null) {
            log.error("Cannot find producer metrics for group: {}", groupId);
            return;
        }
        consumer.accept(metrics);
    }

    @Data
    private static final class GroupMetrics {
        private final Counter readError;
        private final Counter publishError;
        private final Counter readRecords;
        private final AtomicLong readTime;
        private final AtomicInteger active;
    }
}
