create table if not exists NXCALS_TRANSFER_JOB_STATUSES (
    job_id number(10) not null,
    group_id number(10) not null,
    host_name varchar2(255),
    enabled varchar2(1),
    state varchar2(16),
    last_start_utc_stamp timestamp,
    next_start_utc_stamp timestamp,
    last_run_duration interval day to second
);

create table if not exists NXCALS_TRANSFER_METADATA (
    metadata_id number(10) primary key,
    group_id number(10) not null,
    last_checked_utc_stamp timestamp not null,
    locked_due varchar2(4000)
);

create table if not exists NXCALS_TRANSFER_VARIABLES (
    metadata_id number(10) not null,
    element_name varchar2(255) not null,
    variable_name varchar2(255) not null,
    locked_utc_stamp timestamp
);

create table if not exists NXCALS_TRANSFER_BATCHES (
    metadata_id number(10) not null,
    from_utc_stamp timestamp not null,
    to_utc_stamp timestamp not null,
    record_count number(10) not null,
    log_start_utc_stamp timestamp,
    log_end_utc_stamp timestamp
);
