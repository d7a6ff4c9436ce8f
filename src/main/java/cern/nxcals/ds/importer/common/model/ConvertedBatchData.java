package cern.nxcals.ds.importer.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The records of one batch to publish to NXCALS.
 */
@Data
public class ConvertedBatchData {
    /**
     * DefaultBatchConverter gives each conversion a random UUID, so ids never repeat.
     */
    private final Serializable id;
    private final List<Map<String, Object>> data;
}
