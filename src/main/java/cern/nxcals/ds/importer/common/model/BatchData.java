package cern.nxcals.ds.importer.common.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The rows read from the archive for one time window.
 */
@Data
public class BatchData {
    /**
     * Each row maps column names of the archive query to their values.
     */
    private final List<Map<String, Object>> data;
}
