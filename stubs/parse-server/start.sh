#!/usr/bin/env bash
# Starts the stand-ins for the app's hosted Parse backend (the real parse-server on the machine's
# PostgreSQL 15, at http://127.0.0.1:1337/parse) and for the Places search endpoint
# (stubs/places/server.js, at http://127.0.0.1:1338/). Idempotent: returns once both answer.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
PLACES="$DIR/../places/server.js"
PARSE_LOG=/tmp/parse-server-stand-in.log
PLACES_LOG=/tmp/places-stand-in.log

parse_up() { curl -sf -m 3 http://127.0.0.1:1337/parse/health >/dev/null 2>&1; }
places_up() { curl -s -o /dev/null -m 3 'http://127.0.0.1:1338/?location=0,0&radius=1'; }
wait_for() { # name, check, log
  for _ in $(seq 1 90); do "$2" && { echo "$1 is up"; return 0; }; sleep 1; done
  echo "ERROR: $1 did not answer within 90 s; its log ($3):" >&2; tail -n 40 "$3" >&2 || true; exit 1
}
psql_pg() { (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtAc "$1"); }

# PostgreSQL, role and database
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
pg_isready -q -h 127.0.0.1 -p 5432 || { echo "ERROR: PostgreSQL 15 is not answering on 127.0.0.1:5432" >&2; exit 1; }
[ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='trackash'")" = 1 ] ||
  psql_pg "CREATE ROLE trackash LOGIN PASSWORD 'trackash'"
[ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='trackash'")" = 1 ] ||
  psql_pg "CREATE DATABASE trackash OWNER trackash"

# parse-server
[ -d "$DIR/node_modules" ] || (cd "$DIR" && npm ci --no-audit --no-fund)
if ! parse_up; then
  nohup "$DIR/node_modules/.bin/parse-server" \
    --appId trackash \
    --clientKey trackash-client-key \
    --masterKey trackash-master-key \
    --databaseURI postgres://trackash:trackash@127.0.0.1:5432/trackash \
    --host 127.0.0.1 \
    --port 1337 \
    --mountPath /parse \
    --serverURL http://127.0.0.1:1337/parse \
    --cloud "$DIR/cloud.js" \
    --allowClientClassCreation true \
    --logsFolder /tmp/parse-server-stand-in-logs \
    >"$PARSE_LOG" 2>&1 </dev/null &
fi

# Places stand-in
if ! places_up; then
  nohup node "$PLACES" 1338 >"$PLACES_LOG" 2>&1 </dev/null &
fi

wait_for parse-server parse_up "$PARSE_LOG"
wait_for places places_up "$PLACES_LOG"
