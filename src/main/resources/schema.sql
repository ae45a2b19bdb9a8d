CREATE SCHEMA IF NOT EXISTS _mdb;
CREATE TABLE IF NOT EXISTS _mdb.mdb_token (
  token text PRIMARY KEY,
  workspace_id text NOT NULL,
  expires_at timestamptz,
  last_used timestamptz
);
