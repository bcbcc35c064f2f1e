-- stream server ids: each is permitted inbound on the event-bus bridge
CREATE TABLE IF NOT EXISTS t_identity (
    identity VARCHAR(64) NOT NULL PRIMARY KEY
);
INSERT IGNORE INTO t_identity (identity) VALUES ('server1001');
