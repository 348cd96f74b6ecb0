#!/bin/bash
# Builds the plug-ins and runs the tests against a local PostgreSQL 15.
# Installs Debian's postgresql package where it is missing, starts its cluster,
# makes the role and database the tests use, then runs the Maven build.
set -e
cd "$(dirname "$0")"
PGUSER_NAME=${PPM_TEST_DB_USER:-ppmtest}
PGPASS=${PPM_TEST_DB_PASSWORD:-ppmtest}
SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO=sudo
asPostgres() { if [ "$(id -u)" -eq 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi; }
if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
  $SUDO apt-get update -q && $SUDO apt-get install -y -q postgresql
fi
if [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
  $SUDO pg_createcluster 15 main
fi
read -r ver name _ < <(pg_lsclusters -h | head -1)
pg_lsclusters -h | grep -q online || $SUDO pg_ctlcluster "$ver" "$name" start
for i in $(seq 1 30); do asPostgres psql -qtAc 'select 1' >/dev/null 2>&1 && break; sleep 1; done
asPostgres psql -qtAc "select 1 from pg_roles where rolname='$PGUSER_NAME'" | grep -q 1 \
  || asPostgres psql -qc "create role $PGUSER_NAME login createdb superuser password '$PGPASS'"
mvn -B verify
