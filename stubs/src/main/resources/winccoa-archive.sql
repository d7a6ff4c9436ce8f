-- Stand-in for the Oracle database of WinCC OA, run on H2 in Oracle mode:
-- the archive tables the producer reads and the Oracle function H2 lacks.
create table if not exists ELEMENTS (
    element_id number(10) primary key,
    element_name varchar2(255) not null
);

create table if not exists EVENTHISTORY (
    element_id number(10) not null,
    ts timestamp not null,
    value_number number
);

-- NUMTODSINTERVAL(n, 'SECOND'), the one unit the producer uses
CREATE ALIAS IF NOT EXISTS NUMTODSINTERVAL AS '
java.time.Duration numToDsInterval(double amount, String unit) {
    return java.time.Duration.ofNanos(Math.round(amount * 1e9));
}';
