/*
 * Immutable pair of instance id and group id for listener callbacks.
 */
package cern.nxcals.ds.importer.producer.listener;

import lombok.Value;

@Value
public class ProcessInfo {
    int instanceId;
    int groupId;
}
