-- MariaDB schema of the common library: the tables behind the sql maps in sqlmaps/, the two sequences,
-- the database error codes that trigger failover, and the seed rows. It drops and recreates everything,
-- so loading it again starts clean (scripts/setup.sh loads it into each database instance).

DROP TABLE IF EXISTS ARCMNDBERRORCODES, ARCMNCONFIG, ARCMNORGCONFIGSTATE, ARCMNORGCONFIGPARAMS,
    ARCMNSERVERINSTANCE, ARCMNCACHESTATE, ARPFCMNCACHEREFRESHEVENT, ARCMNCACHEREFRESHSCOPE,
    ARCMNCACHEREFRESHSTATUS, ARCMNKEYS;
DROP SEQUENCE IF EXISTS CACHEREFRESHREQUESTSEQ;
DROP SEQUENCE IF EXISTS KEYSEQUENCEID_SEQ;
DROP PROCEDURE IF EXISTS NEXTSEQVAL;

-- Read with SELECT * by DBFOManagerImpl. A SQLException whose error code (when not 0) or SQL state
-- matches a row makes the failover datasource switch to the next live database; the type and action
-- columns are carried along but not consulted. DBERRCODETYPE: 1 = vendor error code, 2 = SQL state.
-- DBERRORACTION: 1 = fail over.
CREATE TABLE ARCMNDBERRORCODES (
    ERRCODE       INT         NOT NULL DEFAULT 0,
    ERRSTATE      VARCHAR(5),
    DBERRCODETYPE INT         NOT NULL,
    DBERRORACTION INT         NOT NULL
);

-- Common configuration (CMN.*), cached by CommonConfigManagerImpl.
CREATE TABLE ARCMNCONFIG (
    PARAMNAME  VARCHAR(255)  NOT NULL PRIMARY KEY,
    PARAMVALUE VARCHAR(4000)
);

-- Organization configuration: one state row per organization and config name (none for
-- --GLOBALORGANIZATION--), and its key/value parameter rows.
CREATE TABLE ARCMNORGCONFIGSTATE (
    ORGNAME      VARCHAR(255) NOT NULL,
    CONFIGNAME   VARCHAR(128) NOT NULL,
    REFERGLOBAL  CHAR(1)      NOT NULL DEFAULT 'Y',
    DATECREATED  DATETIME,
    DATEMODIFIED DATETIME,
    PRIMARY KEY (ORGNAME, CONFIGNAME)
);

CREATE TABLE ARCMNORGCONFIGPARAMS (
    ORGNAME     VARCHAR(255)  NOT NULL,
    CONFIGNAME  VARCHAR(128)  NOT NULL,
    CONFIGKEY   VARCHAR(128)  NOT NULL,
    CONFIGVALUE VARCHAR(4000),
    PRIMARY KEY (ORGNAME, CONFIGNAME, CONFIGKEY)
);

-- Registered server instances (ServerMgmtService).
CREATE TABLE ARCMNSERVERINSTANCE (
    INSTANCEID   VARCHAR(64)  NOT NULL,
    SERVERTYPE   VARCHAR(64)  NOT NULL,
    INSTANCENAME VARCHAR(255),
    HOSTNAME     VARCHAR(255),
    CREATIONDATE DATETIME,
    MODIFIEDDATE DATETIME,
    PRIMARY KEY (INSTANCEID, SERVERTYPE)
);

-- Cache state: one counter per cache, moved on every change so other instances refresh theirs.
CREATE TABLE ARCMNCACHESTATE (
    CACHENAME    VARCHAR(64) NOT NULL PRIMARY KEY,
    CACHECOUNTER INT         NOT NULL DEFAULT 0
);

-- Cache refresh requests: a header per request id, the organizations in its scope, and one status
-- row per event (admin instance / target server) of the request.
CREATE TABLE ARPFCMNCACHEREFRESHEVENT (
    REQUESTID        INT          NOT NULL PRIMARY KEY,
    EVENTTYPE        VARCHAR(32)  NOT NULL,
    ADMINNAME        VARCHAR(255),
    ADMININSTANCEID  INT          NOT NULL DEFAULT 0,
    RESOURCEPACKNAME VARCHAR(255),
    ORGNAME          VARCHAR(255),
    EVENTTIMESTAMP   DATETIME
);

CREATE TABLE ARCMNCACHEREFRESHSCOPE (
    REQUESTID INT          NOT NULL,
    ORGNAME   VARCHAR(255) NOT NULL,
    KEY (REQUESTID),
    KEY (ORGNAME)
);

CREATE TABLE ARCMNCACHEREFRESHSTATUS (
    REQUESTID       INT         NOT NULL,
    ADMININSTANCEID INT         NOT NULL DEFAULT 0,
    INSTANCEID      VARCHAR(64),
    SERVERTYPE      VARCHAR(64),
    STATUS          VARCHAR(16) NOT NULL,
    KEY (REQUESTID),
    KEY (STATUS)
);

-- Keys (KeyService): labels are stored encrypted, global ones with the access key, organization
-- ones with the global key. A key that refers to the global key has no label and PARENTID set.
CREATE TABLE ARCMNKEYS (
    SEQID         INT          NOT NULL PRIMARY KEY,
    ORGNAME       VARCHAR(255) NOT NULL,
    VERSION       INT          NOT NULL DEFAULT 1,
    PARENTID      INT          NOT NULL DEFAULT 0,
    KEYLABEL      VARCHAR(1024),
    KEYTYPE       VARCHAR(32),
    KEYSIZE       INT,
    STORAGE       VARCHAR(16),
    STATE         VARCHAR(16)  NOT NULL,
    KEYUSAGE      VARCHAR(32),
    BLOBFORMAT    VARCHAR(32),
    KEYBLOB       BLOB,
    EXTATTRIBUTES VARCHAR(4000),
    CREATIONDATE  DATETIME,
    EXPIRYDATE    DATETIME,
    KEY (ORGNAME)
);

-- The sequences named by CacheRefreshService and KeyService, served through one procedure whose OUT
-- parameter iBatis writes back into the caller's map (getCacheRefreshRequestID, getKeySeqID).
CREATE SEQUENCE CACHEREFRESHREQUESTSEQ START WITH 1 INCREMENT BY 1 NOCACHE;
CREATE SEQUENCE KEYSEQUENCEID_SEQ START WITH 1 INCREMENT BY 1 NOCACHE;

DELIMITER //
CREATE PROCEDURE NEXTSEQVAL(IN SEQNAME VARCHAR(64), OUT SEQVALUE INT)
BEGIN
    IF SEQNAME = 'CACHEREFRESHREQUESTSEQ' THEN
        SET SEQVALUE = NEXTVAL(CACHEREFRESHREQUESTSEQ);
    ELSEIF SEQNAME = 'KEYSEQUENCEID_SEQ' THEN
        SET SEQVALUE = NEXTVAL(KEYSEQUENCEID_SEQ);
    ELSE
        SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'Unknown sequence';
    END IF;
END //
DELIMITER ;

-- MariaDB's connection-loss errors. By SQL state (class 08, connection exception): the MariaDB JDBC
-- driver reports a lost or closed connection as 08000 / 08S01 / 08003, a refused one as 08001 / 08004.
-- By error code: 1053 server shutdown in progress, 1077 normal shutdown, 1152 aborted connection,
-- 1927 connection killed, 2002 / 2003 cannot connect, 2006 server has gone away, 2013 lost connection
-- during query.
INSERT INTO ARCMNDBERRORCODES (ERRCODE, ERRSTATE, DBERRCODETYPE, DBERRORACTION) VALUES
    (0, '08000', 2, 1), (0, '08001', 2, 1), (0, '08003', 2, 1), (0, '08004', 2, 1),
    (0, '08006', 2, 1), (0, '08007', 2, 1), (0, '08S01', 2, 1),
    (1053, NULL, 1, 1), (1077, NULL, 1, 1), (1152, NULL, 1, 1), (1927, NULL, 1, 1),
    (2002, NULL, 1, 1), (2003, NULL, 1, 1), (2006, NULL, 1, 1), (2013, NULL, 1, 1);

-- One state row per cache that registers a listener with CacheRefresher.
INSERT INTO ARCMNCACHESTATE (CACHENAME, CACHECOUNTER) VALUES
    ('CMN.CommonConfigCache', 0), ('CMN.OrgConfigCache', 0), ('CMN.KeyConfigCache', 0);

-- The common configuration the library reads (the values are the code's own defaults, plus the
-- algorithm names a triple DES key may report).
INSERT INTO ARCMNCONFIG (PARAMNAME, PARAMVALUE) VALUES
    ('CMN.3DESAlias.1', 'DESede'),
    ('CMN.3DESAlias.2', 'TripleDES'),
    ('CMN.AutoCacheRefresh', 'false'),
    ('CMN.CacheRefreshInterval', '30'),
    ('CMN.MaxAllowedCacheRefreshDuration', '500'),
    ('CMN.CacheRefreshEventThreadSleepDuration', '100'),
    ('CMN.LastNCacheRefreshCount', '10'),
    ('CMN.StartDataLength', '4'),
    ('CMN.EndDataLength', '4'),
    ('CMN.DataMaskCharacter', 'X'),
    ('CMN.DataMaskType', '1'),
    ('CMN.BootstrapCompleted', 'false');
