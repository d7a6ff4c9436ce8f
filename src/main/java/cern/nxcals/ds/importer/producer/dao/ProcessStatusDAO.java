/*
 * Reads a status by instance and group ids and writes one back.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.ProcessStatus;

public interface ProcessStatusDAO {
    ProcessStatus getProcessStatus(int instanceId, int groupId);

    void updateProcessStatus(ProcessStatus processStatus);
}
