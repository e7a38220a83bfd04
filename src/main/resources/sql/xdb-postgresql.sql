-- Fixed tables of the XBRL database storage (net.obsavex.xbrl.db.storage), PostgreSQL.
-- The data tables (and their SEQ$ sequences and TRC_ trace tables) are created by the table sync
-- from the db-mapping workbooks; these are the bookkeeping tables the writers expect to exist.
-- Load once into the target schema: psql -h 127.0.0.1 -U postgres -d <database> -f xdb-postgresql.sql

-- Word/XBRL trace value (tag, id), bound through WordCC; also the type of TRC_ table columns.
CREATE TYPE wordcc AS (tag VARCHAR(200), id VARCHAR(200));

-- One row per stored report. REPORT_ID stays the first column: the insert reads it back as the
-- first generated key.
CREATE TABLE xdb_report_info (
    report_id       BIGSERIAL PRIMARY KEY,
    stock_code      VARCHAR(20),
    stock_name      VARCHAR(100),
    report_end_date DATE,
    report_type     VARCHAR(20),
    file_name       VARCHAR(100),
    report_year     INTEGER,
    import_date     TIMESTAMP,
    row_count       INTEGER,
    andate          DATE,
    import_status   VARCHAR(1),
    report_version  VARCHAR(50),
    commit_time     TIMESTAMP,
    build_tools     VARCHAR(20),
    build_tool_ver  VARCHAR(20),
    build_core_ver  VARCHAR(20),
    build_dts_ver   VARCHAR(20),
    build_time      DATE,
    file_id         VARCHAR(50),
    detail_code     VARCHAR(50),
    data_source     VARCHAR(50),
    comp_report_id  VARCHAR(50),
    is_delete       VARCHAR(1)
);

-- Tables a report type stores into (used to delete a report's rows).
CREATE TABLE xdb_config_db (
    id              VARCHAR(32) PRIMARY KEY,
    type_code       VARCHAR(20),
    report_end_date VARCHAR(10),
    table_name      VARCHAR(100)
);

-- Import log, one row per import, and the rows that failed.
CREATE TABLE log_xbrl2db (
    trans_id          BIGSERIAL PRIMARY KEY,
    report_id         BIGINT,
    stock_code        VARCHAR(20),
    report_type       VARCHAR(20),
    report_end_date   VARCHAR(10),
    xbrl_file_name    VARCHAR(200),
    word_file_name    VARCHAR(200),
    word_file_id      BIGINT,
    import_start_time TIMESTAMP,
    import_end_time   TIMESTAMP,
    insert_rows       INTEGER,
    update_rows       INTEGER,
    delete_rows       INTEGER,
    error_count       INTEGER,
    table_count       INTEGER,
    log_text          TEXT
);

CREATE TABLE log_xbrl2db_error_item (
    trans_id     BIGINT,
    report_id    BIGINT,
    table_name   VARCHAR(100),
    row_id       BIGINT,
    column_name  VARCHAR(100),
    xbrl_value   TEXT,
    column_value TEXT,
    word_cc      wordcc,
    error_text   TEXT
);

-- Run-time switches (for example TABLE_HEADER_COLUMNS).
CREATE TABLE xdb_properties (
    property_name          VARCHAR(100) PRIMARY KEY,
    property_value         VARCHAR(4000),
    property_default_value VARCHAR(4000)
);

-- Stock master data and per-report stock data; every column becomes a report variable.
CREATE TABLE var_stock_info (
    stock_code VARCHAR(20) PRIMARY KEY,
    stock_name VARCHAR(100)
);

CREATE TABLE var_stock_report_info (
    stock_code        VARCHAR(20),
    report_end_date   DATE,
    report_type       VARCHAR(20),
    announcement_date DATE
);

-- Currencies, exchange rates (middle price per 100 units) and measures.
CREATE TABLE xdb_currency (
    currency_code VARCHAR(10) PRIMARY KEY,
    currency_zh   VARCHAR(200)
);

CREATE TABLE xdb_exch_rate (
    currency_code VARCHAR(10),
    quote_date    DATE,
    middle_price  NUMERIC(18,6)
);

CREATE TABLE xdb_measure (
    measure_code  VARCHAR(50) PRIMARY KEY,
    measure_name  VARCHAR(200),
    measure_order INTEGER
);

-- Enumeration dictionary.
CREATE TABLE cr_datadict (
    enum_type        VARCHAR(100),
    enum_code        VARCHAR(100),
    enum_name        VARCHAR(200),
    sort_index       INTEGER,
    parent_enum_code VARCHAR(100),
    enum_subtype     VARCHAR(100),
    enum_alias       VARCHAR(200),
    enum_level       INTEGER
);

-- Old report type codes mapped to new ones.
CREATE TABLE xdb_report_type_his (
    old_report_type VARCHAR(20) PRIMARY KEY,
    new_report_type VARCHAR(20)
);

-- Metadata of the synced data tables and columns.
CREATE TABLE xdb_tables (
    table_id      VARCHAR(100) PRIMARY KEY,
    table_name    VARCHAR(100),
    table_comment VARCHAR(500),
    pre_role_uri  VARCHAR(2000)
);

CREATE TABLE xdb_table_columns (
    column_id         VARCHAR(200) PRIMARY KEY,
    table_name        VARCHAR(100),
    column_name       VARCHAR(100),
    column_comment    VARCHAR(500),
    data_type         VARCHAR(50),
    concept_qname     VARCHAR(200),
    prefered_label    VARCHAR(500),
    xbrl_label        VARCHAR(500),
    is_auto_extend    VARCHAR(1),
    p1_concept_qname  VARCHAR(200),
    p1_prefered_label VARCHAR(500),
    p1_label          VARCHAR(500),
    column_order      INTEGER,
    indent_level      INTEGER
);

CREATE TABLE xdb_extend_columns (
    column_name    VARCHAR(100) PRIMARY KEY,
    column_comment VARCHAR(500),
    data_type      VARCHAR(50),
    concept_name   VARCHAR(200)
);

-- Word-to-XBRL job log (read only on Oracle).
CREATE TABLE xdb_word_xbrl_log (
    proc_id            BIGINT PRIMARY KEY,
    rebuild_by         VARCHAR(100),
    xbrl2db_start_time TIMESTAMP,
    xbrl2db_end_time   TIMESTAMP,
    entity_code        VARCHAR(20),
    report_type        VARCHAR(20),
    report_end_date    VARCHAR(10),
    report_id          BIGINT
);
