-- Archive values of two variables within the last hour, of a metadata of group 1 checked before them.
insert into ELEMENTS values (1, 'Dist1:Magnet1.current'), (2, 'Dist1:Magnet2.current'), (3, 'Dist1:Other.value');
insert into EVENTHISTORY values
    (1, localtimestamp - interval '71' minute, 0.5),
    (1, localtimestamp - interval '52' minute, 1.5),
    (1, localtimestamp - interval '33' minute, 2.5),
    (2, localtimestamp - interval '41' minute, 10.5),
    (2, localtimestamp - interval '12' minute, 11.5),
    (3, localtimestamp - interval '21' minute, 99);
insert into NXCALS_TRANSFER_METADATA (metadata_id, group_id, last_checked_utc_stamp)
    values (10, 1, localtimestamp - interval '60' minute);
insert into NXCALS_TRANSFER_VARIABLES (metadata_id, element_name, variable_name)
    values (10, 'Dist1:Magnet1.current', 'MAGNET1:CURRENT'), (10, 'Dist1:Magnet2.current', 'MAGNET2:CURRENT');
