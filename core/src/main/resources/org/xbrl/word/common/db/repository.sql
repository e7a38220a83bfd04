-- Tables read by org.xbrl.word.common.db.Repository (dates as yyyy-MM-dd text; empty = any).
CREATE TABLE IF NOT EXISTS xbrl_global_rule (
  report_type VARCHAR(64) NOT NULL,
  industry VARCHAR(64),
  dept_code VARCHAR(64),
  begin_date VARCHAR(10),
  end_date VARCHAR(10),
  rule_url VARCHAR(1024) NOT NULL
);
CREATE TABLE IF NOT EXISTS xbrl_path_map (
  source_path VARCHAR(1024) PRIMARY KEY,
  target_path VARCHAR(1024) NOT NULL
);
