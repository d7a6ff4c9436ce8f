/*
 * The states a job can have in its stored process status.
 */
package cern.nxcals.ds.importer.common.model;

public enum ProcessState {
    RUNNING, SCHEDULED, STOPPED
}
