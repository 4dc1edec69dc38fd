#!/usr/bin/env bash
# Prepares this machine's PostgreSQL and MariaDB for the service, the connectors and the tests:
# PostgreSQL with wal_level=logical and a password login for the user cdl (database cdl),
# MariaDB with its binlog on in ROW format. Safe to run again.
set -euo pipefail
PG_VERSION=$(ls /etc/postgresql | head -n 1)
PG_CONF=/etc/postgresql/$PG_VERSION/main
pg() { psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }

pg_ctlcluster --skip-systemctl-redirect "$PG_VERSION" main start 2>/dev/null || true
until pg_isready -h 127.0.0.1 -q; do sleep 1; done
if ! grep -q '^host all cdl 127.0.0.1/32 scram-sha-256' "$PG_CONF/pg_hba.conf"; then
  sed -i '0,/^host/s//host all cdl 127.0.0.1\/32 scram-sha-256\nhost/' "$PG_CONF/pg_hba.conf"
fi
if [ "$(pg -c 'SHOW wal_level')" != logical ]; then
  pg -c 'ALTER SYSTEM SET wal_level = logical'
  pg_ctlcluster --skip-systemctl-redirect "$PG_VERSION" main restart
  until pg_isready -h 127.0.0.1 -q; do sleep 1; done
else
  pg -c 'SELECT pg_reload_conf()' >/dev/null
fi
if [ -z "$(echo "SELECT 1 FROM pg_roles WHERE rolname = :'name'" | pg -v name=cdl)" ]; then
  pg -c "CREATE ROLE cdl"
fi
pg -c "ALTER ROLE cdl LOGIN REPLICATION PASSWORD 'cdl'"
if [ -z "$(echo "SELECT 1 FROM pg_database WHERE datname = :'name'" | pg -v name=cdl)" ]; then
  pg -c 'CREATE DATABASE cdl OWNER cdl'
fi

# MariaDB stands for MySQL: the binlog on, in ROW format with full row images.
if [ "$(mysql -uroot -NBe "SELECT @@log_bin")" != 1 ]; then
  if ! grep -q '^log-bin' /etc/mysql/my.cnf; then
    sed -i '/^\[mysqld\]/a log-bin = mysql-bin\nbinlog-format = ROW\nbinlog-row-image = FULL\nserver-id = 1' /etc/mysql/my.cnf
  fi
  mysqladmin -uroot shutdown || true
  while pgrep -x mariadbd >/dev/null; do sleep 1; done
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  until mysqladmin -uroot ping >/dev/null 2>&1; do sleep 1; done
fi
