/*
 * Maps each archive row of a window to a record holding the variable name, an epoch stamp in
 * nanoseconds and the numeric value. Row order is kept, and each converted batch gets a fresh
 * random UUID as its id.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.ConvertedBatchData;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Converts the archive rows of a window into the records to publish to NXCALS.
 */
public enum DefaultBatchConverter implements Function<BatchData, ConvertedBatchData> {
    INSTANCE;

    @Override
    public ConvertedBatchData apply(BatchData batchData) {
        List<Map<String, Object>> records = batchData.getData().stream().map(row -> {
            // The ts column must come back as a java.sql.Timestamp; a null or another type makes
            // the whole conversion throw.
            Instant stamp = ((Timestamp) row.get("ts")).toInstant();
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("variable", row.get("variable_name"));
            // Seconds are scaled to nanoseconds before the nanosecond part is added, e.g. 2.5 s
            // after the epoch gives 2000000000 + 500000000 = 2500000000.
            record.put("timestamp", TimeUnit.SECONDS.toNanos(stamp.getEpochSecond()) + stamp.getNano());
            record.put("value", row.get("value_number"));
            return record;
        }).collect(Collectors.toList());
        return new ConvertedBatchData(UUID.randomUUID(), records);
    }
}
