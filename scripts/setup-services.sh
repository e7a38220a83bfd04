#!/usr/bin/env bash
# Makes sure the services the tests use run on this machine: PostgreSQL on 127.0.0.1:5432, with the
# database xdb holding the fixed tables of the database storage (src/main/resources/sql/xdb-postgresql.sql),
# and Redis on 127.0.0.1:6379 for the XQuery console (src/main/resources/redis.properties).
# Installs Debian's packages where they are missing. Idempotent.
set -u
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  # a fresh cluster asks for passwords on TCP: trust the loopback, as this machine's own server does
  for f in /etc/postgresql/*/main/pg_hba.conf; do
    sed -i -E 's/^(host\s+all\s+all\s+(127\.0\.0\.1\/32|::1\/128)\s+)\S+/\1trust/' "$f"
  done
  pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -n 1)" main reload 2>/dev/null || true
fi
if ! pg_isready -h 127.0.0.1 -p 5432 -q 2>/dev/null; then
  pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -n 1)" main start || true
  for _ in $(seq 1 30); do pg_isready -h 127.0.0.1 -p 5432 -q && break; sleep 1; done
fi
# The database of the XBRL database storage, and its fixed tables when they are not there yet.
PSQL="psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -q"
if [ -z "$($PSQL -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'xdb'")" ]; then
  $PSQL -d postgres -c "CREATE DATABASE xdb"
fi
if [ -z "$($PSQL -d xdb -tAc "SELECT 1 FROM pg_tables WHERE tablename = 'xdb_report_info'")" ]; then
  $PSQL -d xdb -f "$(dirname "$0")/../src/main/resources/sql/xdb-postgresql.sql"
fi
# Redis, as this machine runs it: no persistence, loopback only.
if ! command -v redis-server >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null
fi
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
  mkdir -p /var/lib/redis /var/log/redis
  redis-server --daemonize yes --bind 127.0.0.1 -::1 --port 6379 --save "" --appendonly no --dir /var/lib/redis \
    --logfile /var/log/redis/ci.log
  for _ in $(seq 1 30); do redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && break; sleep 1; done
fi
exit 0
