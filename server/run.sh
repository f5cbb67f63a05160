#!/bin/bash
# Local server: MariaDB and Payara Micro 6 with MTServer-WEB and mt-backend, on this machine only.
#
#   server/run.sh start    installs what is missing, starts the database, the sign-in stand-in
#                          (stubs/.../SignInStandIn.java) and the server, waits
#   server/run.sh stop     stops the server, the stand-in, then the database
#   server/run.sh status   tells what runs (exit 0 when all run)
#
# Everything it makes lives in server/target/: the database files (mariadb/), the downloaded
# jars (lib/), Payara Micro's runtime folder (payara/), the logs (payara.log, the one before as
# payara.log.1, standin.log, mariadb/mariadb.log) and the plug-in folder (extensions/).
# Settings (environment, with their defaults):
#   MT_HTTP_PORT=8080         Payara Micro's HTTP port on 127.0.0.1
#   MT_DB_PORT=13306          MariaDB's port on 127.0.0.1
#   MT_DB_NAME=mt_server      database; MT_DB_USER=mt_server, MT_DB_PASSWORD=mt_server
#   MT_IDP_PORT=9081, MT_AS_PORT=9082, MT_PLUGIN_REPO_PORT=9083
#                             stand-ins of the identity provider, the accounts service and the
#                             plug-in repository, as http://localhost:PORT
#   MT_SMTP_PORT=25           SMTP server of the workflow mails on localhost
#   MT_CONFIG_ACCOUNTS=admin@localhost   accounts with the CONFIG role, comma-separated
#   MT_ADMIN_ACCOUNTS=admin@localhost    accounts that the sign-in stand-in makes content
#                             administrators who may accept drafts, comma-separated
#   MT_WARS="a.war b.war"     wars to deploy instead of mtserver/target/MTServer-WEB.war and
#                             backend/target/mt-backend.war (a war's file name is its context root)
#   MT_START_TIMEOUT=600      seconds to wait for the server
set -euo pipefail
PATH="$PATH:/usr/sbin:/sbin"

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(dirname "$HERE")
TARGET="$HERE/target"

PAYARA_VERSION=6.2025.10
CONNECTOR_VERSION=9.4.0
PAYARA_JAR="$TARGET/lib/payara-micro-$PAYARA_VERSION.jar"
CONNECTOR_JAR="$TARGET/lib/mysql-connector-j-$CONNECTOR_VERSION.jar"

export MT_HTTP_PORT=${MT_HTTP_PORT:-8080}
export MT_DB_PORT=${MT_DB_PORT:-13306}
export MT_DB_NAME=${MT_DB_NAME:-mt_server}
export MT_DB_USER=${MT_DB_USER:-mt_server}
export MT_DB_PASSWORD=${MT_DB_PASSWORD:-mt_server}
export MT_IDP_PORT=${MT_IDP_PORT:-9081}
export MT_AS_PORT=${MT_AS_PORT:-9082}
export MT_PLUGIN_REPO_PORT=${MT_PLUGIN_REPO_PORT:-9083}
export MT_SMTP_PORT=${MT_SMTP_PORT:-25}
export MT_CONFIG_ACCOUNTS=${MT_CONFIG_ACCOUNTS:-admin@localhost}
export MT_ADMIN_ACCOUNTS=${MT_ADMIN_ACCOUNTS:-admin@localhost}
export MT_EXTENSIONS_DIR="$TARGET/extensions"
START_TIMEOUT=${MT_START_TIMEOUT:-600}

DB_DIR="$TARGET/mariadb"
DB_DATA="$DB_DIR/data"
DB_CNF="$DB_DIR/my.cnf"
DB_PID="$DB_DIR/mariadb.pid"
DB_LOG="$DB_DIR/mariadb.log"
# A unix socket path has at most 107 bytes; a deep checkout gets one under /tmp instead.
DB_SOCK="$DB_DIR/mariadb.sock"
if [ ${#DB_SOCK} -gt 100 ]; then
    DB_SOCK="/tmp/mt-mariadb-$(printf '%s' "$DB_DIR" | md5sum | cut -c1-12).sock"
fi

PAYARA_PID="$TARGET/payara.pid"
PAYARA_LOG="$TARGET/payara.log"
PAYARA_ROOT="$TARGET/payara"

STANDIN_SOURCE="$ROOT/stubs/src/main/java/se/pelrabex/standin/SignInStandIn.java"
STANDIN_PID="$TARGET/standin.pid"
STANDIN_LOG="$TARGET/standin.log"

log() { echo "[run.sh] $*"; }
die() { echo "[run.sh] ERROR: $*" >&2; exit 1; }

alive() {
    # alive PIDFILE: the process named in PIDFILE runs
    [ -s "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null
}

apt_install() {
    log "installing $*"
    if [ -z "${APT_UPDATED:-}" ]; then
        apt-get update -qq
        APT_UPDATED=1
    fi
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "$@" >/dev/null
}

find_java() {
    local jdk
    jdk=$(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V | tail -1 || true)
    [ -n "$jdk" ] && [ -x "$jdk/bin/java" ] || die "no Temurin JDK under /usr/lib/jvm"
    echo "$jdk/bin/java"
}

# ---------------------------------------------------------------- MariaDB

db_admin() {
    mariadb-admin --no-defaults --socket="$DB_SOCK" -u root "$@"
}

db_sql() {
    mariadb --no-defaults --socket="$DB_SOCK" -u root "$@"
}

write_db_config() {
    mkdir -p "$DB_DIR"
    cat > "$DB_CNF" <<EOF
# Written by run.sh on each start.
[mariadbd]
datadir="$DB_DATA"
socket="$DB_SOCK"
pid-file="$DB_PID"
log-error="$DB_LOG"
port=$MT_DB_PORT
bind-address=127.0.0.1
character-set-server=utf8mb4
collation-server=utf8mb4_unicode_ci
# Table names as on the case-insensitive databases the schema was written for.
lower_case_table_names=1
EOF
}

start_db() {
    if ! command -v mariadbd >/dev/null || ! command -v mariadb-install-db >/dev/null; then
        apt_install mariadb-server mariadb-client
    fi
    if alive "$DB_PID" && db_admin ping >/dev/null 2>&1; then
        log "MariaDB runs already (pid $(cat "$DB_PID"))"
    else
        write_db_config
        if [ ! -d "$DB_DATA/mysql" ]; then
            log "creating the database files in $DB_DATA"
            rm -rf "$DB_DATA"
            mariadb-install-db --defaults-file="$DB_CNF" --user=root \
                --auth-root-authentication-method=socket --skip-test-db >"$DB_DIR/install.log" 2>&1 \
                || { cat "$DB_DIR/install.log" >&2; die "mariadb-install-db failed"; }
        fi
        rm -f "$DB_PID"
        log "starting MariaDB on 127.0.0.1:$MT_DB_PORT"
        setsid nohup mariadbd --defaults-file="$DB_CNF" --user=root </dev/null >>"$DB_LOG" 2>&1 &
        local i
        for i in $(seq 1 60); do
            if db_admin ping >/dev/null 2>&1; then
                break
            fi
            sleep 1
        done
        db_admin ping >/dev/null 2>&1 || { tail -20 "$DB_LOG" >&2; die "MariaDB did not start"; }
    fi
    # The database and the user of the server; safe to repeat.
    db_sql <<EOF
CREATE DATABASE IF NOT EXISTS \`$MT_DB_NAME\` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS '$MT_DB_USER'@'localhost' IDENTIFIED BY '$MT_DB_PASSWORD';
CREATE USER IF NOT EXISTS '$MT_DB_USER'@'127.0.0.1' IDENTIFIED BY '$MT_DB_PASSWORD';
ALTER USER '$MT_DB_USER'@'localhost' IDENTIFIED BY '$MT_DB_PASSWORD';
ALTER USER '$MT_DB_USER'@'127.0.0.1' IDENTIFIED BY '$MT_DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$MT_DB_NAME\`.* TO '$MT_DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$MT_DB_NAME\`.* TO '$MT_DB_USER'@'127.0.0.1';
EOF
    # A new database gets the server's tables, as the installer's create step does.
    if [ -z "$(db_sql -N -e "SHOW TABLES FROM \`$MT_DB_NAME\` LIKE 'version'")" ]; then
        log "creating the tables of $MT_DB_NAME"
        db_sql "$MT_DB_NAME" < "$ROOT/mtserver/src/main/resources/sql/mt_mysql.sql"
    fi
    log "database $MT_DB_NAME, user $MT_DB_USER on 127.0.0.1:$MT_DB_PORT"
}

stop_db() {
    if ! alive "$DB_PID"; then
        log "MariaDB is not running"
        rm -f "$DB_PID"
        return 0
    fi
    local pid i
    pid=$(cat "$DB_PID")
    log "stopping MariaDB (pid $pid)"
    db_admin shutdown >/dev/null 2>&1 || kill -TERM "$pid" 2>/dev/null || true
    for i in $(seq 1 60); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 1
    done
    if kill -0 "$pid" 2>/dev/null; then
        log "MariaDB did not stop in 60 s; killing it"
        kill -KILL "$pid" 2>/dev/null || true
    fi
    rm -f "$DB_PID"
}

# ---------------------------------------------------------------- sign-in stand-in

start_standin() {
    if alive "$STANDIN_PID"; then
        log "sign-in stand-in runs already (pid $(cat "$STANDIN_PID"))"
        return 0
    fi
    local java port i
    for port in "$MT_IDP_PORT" "$MT_AS_PORT"; do
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
            die "port $port is taken; set MT_IDP_PORT and MT_AS_PORT"
        fi
    done
    java=$(find_java)
    log "starting the sign-in stand-in: identity provider on localhost:$MT_IDP_PORT, accounts service on localhost:$MT_AS_PORT; log: $STANDIN_LOG"
    # The stand-in is one source file with no dependencies: java runs it from source. It lists
    # this server to the users it signs in, and makes MT_ADMIN_ACCOUNTS its administrators.
    (cd "$TARGET" && exec setsid nohup "$java" -Dstandin.server.url="http://127.0.0.1:$MT_HTTP_PORT" \
        -Dstandin.admin.accounts="$MT_ADMIN_ACCOUNTS" "$STANDIN_SOURCE" "$MT_IDP_PORT" "$MT_AS_PORT" \
        </dev/null >"$STANDIN_LOG" 2>&1) &
    echo $! > "$STANDIN_PID"
    for i in $(seq 1 60); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$MT_IDP_PORT") 2>/dev/null \
                && (exec 3<>"/dev/tcp/127.0.0.1/$MT_AS_PORT") 2>/dev/null; then
            return 0
        fi
        alive "$STANDIN_PID" || { cat "$STANDIN_LOG" >&2; die "the sign-in stand-in ended while starting"; }
        sleep 1
    done
    die "the sign-in stand-in did not start in 60 s (see $STANDIN_LOG)"
}

stop_standin() {
    if ! alive "$STANDIN_PID"; then
        log "sign-in stand-in is not running"
        rm -f "$STANDIN_PID"
        return 0
    fi
    local pid i
    pid=$(cat "$STANDIN_PID")
    log "stopping the sign-in stand-in (pid $pid)"
    kill -TERM "$pid" 2>/dev/null || true
    for i in $(seq 1 20); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 1
    done
    if kill -0 "$pid" 2>/dev/null; then
        kill -KILL "$pid" 2>/dev/null || true
    fi
    rm -f "$STANDIN_PID"
}

# ---------------------------------------------------------------- Payara Micro

fetch_jars() {
    [ -s "$PAYARA_JAR" ] && [ -s "$CONNECTOR_JAR" ] && return 0
    if ! command -v mvn >/dev/null; then
        apt_install maven
    fi
    mkdir -p "$TARGET/lib"
    local artifact
    for artifact in fish.payara.extras:payara-micro:$PAYARA_VERSION com.mysql:mysql-connector-j:$CONNECTOR_VERSION; do
        log "fetching $artifact"
        # Run outside the reactor: target/ holds no pom.
        (cd "$TARGET" && mvn -B -ntp org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
            -Dartifact="$artifact" -DoutputDirectory="$TARGET/lib") >"$TARGET/mvn.log" 2>&1 \
            || { tail -30 "$TARGET/mvn.log" >&2; die "could not fetch $artifact"; }
    done
}

wars() {
    if [ -n "${MT_WARS:-}" ]; then
        echo "$MT_WARS"
    else
        echo "$ROOT/mtserver/target/MTServer-WEB.war $ROOT/backend/target/mt-backend.war"
    fi
}

check_wars() {
    local war missing=()
    for war in $(wars); do
        [ -f "$war" ] || missing+=("$war")
    done
    [ ${#missing[@]} -eq 0 ] || die "missing: ${missing[*]} (build first: mvn -B install -DskipTests)"
}

start_payara() {
    if alive "$PAYARA_PID"; then
        log "Payara Micro runs already (pid $(cat "$PAYARA_PID")): http://localhost:$MT_HTTP_PORT/"
        return 0
    fi
    local java war deploy=() contexts=()
    for war in $(wars); do
        deploy+=(--deploy "$war")
        contexts+=("$(basename "$war" .war)")
    done
    if ! command -v curl >/dev/null; then
        apt_install curl ca-certificates
    fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$MT_HTTP_PORT") 2>/dev/null; then
        die "port $MT_HTTP_PORT is taken; set MT_HTTP_PORT"
    fi
    fetch_jars
    java=$(find_java)
    mkdir -p "$MT_EXTENSIONS_DIR"
    # A fresh runtime folder each time, so the post-boot commands always meet an empty domain.
    rm -rf "$PAYARA_ROOT"
    mkdir -p "$PAYARA_ROOT"
    if [ -f "$PAYARA_LOG" ]; then
        mv -f "$PAYARA_LOG" "$PAYARA_LOG.1"
    fi
    : > "$PAYARA_LOG"
    log "starting Payara Micro $PAYARA_VERSION on 127.0.0.1:$MT_HTTP_PORT with ${contexts[*]}; log: $PAYARA_LOG"
    (cd "$TARGET" && exec setsid nohup "$java" -Xmx2g -Dhazelcast.socket.bind.any=false -jar "$PAYARA_JAR" \
        --nocluster --port "$MT_HTTP_PORT" --rootdir "$PAYARA_ROOT" \
        --addlibs "$CONNECTOR_JAR" \
        --prebootcommandfile "$HERE/pre-boot-commands.asadmin" \
        --postbootcommandfile "$HERE/post-boot-commands.asadmin" \
        "${deploy[@]}" </dev/null >>"$PAYARA_LOG" 2>&1) &
    echo $! > "$PAYARA_PID"

    local waited=0
    until grep -q 'ready in' "$PAYARA_LOG" 2>/dev/null; do
        if ! alive "$PAYARA_PID"; then
            tail -40 "$PAYARA_LOG" >&2
            die "Payara Micro ended while starting (see $PAYARA_LOG)"
        fi
        if [ $waited -ge "$START_TIMEOUT" ]; then
            tail -40 "$PAYARA_LOG" >&2
            die "Payara Micro did not start in $START_TIMEOUT s (see $PAYARA_LOG); stop it with: $0 stop"
        fi
        sleep 2
        waited=$((waited + 2))
    done
    local context code failed=0
    for context in "${contexts[@]}"; do
        code=$(curl -s -o /dev/null -w '%{http_code}' --max-time 60 "http://127.0.0.1:$MT_HTTP_PORT/$context/" || true)
        if grep -q "http://[^ ]*:$MT_HTTP_PORT/$context\b" "$PAYARA_LOG"; then
            log "/$context deployed (GET /$context/ answers $code)"
        else
            log "/$context was NOT deployed (GET /$context/ answers $code)"
            failed=1
        fi
    done
    if [ $failed -ne 0 ]; then
        grep -n -E 'SEVERE|Exception while|Error occurred' "$PAYARA_LOG" | head -20 >&2 || true
        die "a web app failed to deploy (see $PAYARA_LOG); stop the server with: $0 stop"
    fi
    log "server ready: http://localhost:$MT_HTTP_PORT/${contexts[0]}/"
}

stop_payara() {
    if ! alive "$PAYARA_PID"; then
        log "Payara Micro is not running"
        rm -f "$PAYARA_PID"
        return 0
    fi
    local pid i
    pid=$(cat "$PAYARA_PID")
    log "stopping Payara Micro (pid $pid)"
    kill -TERM "$pid" 2>/dev/null || true
    for i in $(seq 1 60); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 1
    done
    if kill -0 "$pid" 2>/dev/null; then
        log "Payara Micro did not stop in 60 s; killing it"
        kill -KILL "$pid" 2>/dev/null || true
    fi
    rm -f "$PAYARA_PID"
}

# ---------------------------------------------------------------- commands

status() {
    local rc=0
    if alive "$DB_PID"; then
        log "MariaDB: running (pid $(cat "$DB_PID")), 127.0.0.1:$MT_DB_PORT, database $MT_DB_NAME"
    else
        log "MariaDB: stopped"
        rc=3
    fi
    if alive "$STANDIN_PID"; then
        log "sign-in stand-in: running (pid $(cat "$STANDIN_PID")), localhost:$MT_IDP_PORT and localhost:$MT_AS_PORT, log $STANDIN_LOG"
    else
        log "sign-in stand-in: stopped"
        rc=3
    fi
    if alive "$PAYARA_PID"; then
        log "Payara Micro: running (pid $(cat "$PAYARA_PID")), http://localhost:$MT_HTTP_PORT/, log $PAYARA_LOG"
    else
        log "Payara Micro: stopped"
        rc=3
    fi
    return $rc
}

case "${1:-}" in
    start)
        check_wars
        mkdir -p "$TARGET"
        start_db
        start_standin
        start_payara
        ;;
    stop)
        stop_payara
        stop_standin
        stop_db
        ;;
    status)
        status
        ;;
    *)
        echo "usage: $0 start|stop|status" >&2
        exit 2
        ;;
esac
