#!/bin/sh
# Starts the desktop client from the layout that "mvn package" writes to client/target/app:
# lib/ is the application class path (libraries, framework, client-shell.jar with the main class),
# bundles/ holds the plug-in bundles and the Declarative Services runtime.
# Arguments go to the application; JAVA_OPTS to the Java runtime (for example -D2c8.gui=true).
set -e
app="$(cd "$(dirname "$0")" && pwd)/target/app"
if [ ! -d "$app/lib" ] || [ ! -d "$app/bundles" ]; then
    echo "$app has no lib/ or bundles/: build the client first (mvn package)" >&2
    exit 1
fi

# Java 21 or later: the Temurin JDK of the machine, else JAVA_HOME, else the java on the path.
java=""
for jdk in $(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V); do
    if [ -x "$jdk/bin/java" ]; then
        java="$jdk/bin/java"
    fi
done
if [ -z "$java" ] && [ -n "$JAVA_HOME" ]; then
    java="$JAVA_HOME/bin/java"
fi

java="${java:-java}"

# The vendor's sign-in services (identity provider and account service) cannot be reached here: a
# stand-in on localhost answers for them (stubs/, SignInStandIn). It is started here when nothing
# answers on its ports (SIGNIN_IDP_PORT, SIGNIN_AS_PORT) and keeps running after the client.
idp_port="${SIGNIN_IDP_PORT:-8471}"
as_port="${SIGNIN_AS_PORT:-8472}"
keys="http://localhost:$idp_port/idp-web/ws/api/v1/keys"
if ! curl -fs -o /dev/null "$keys" 2>/dev/null; then
    log="${TMPDIR:-/tmp}/sign-in-stand-in.log"
    echo "Starting the sign-in stand-in on ports $idp_port and $as_port (log: $log)" >&2
    nohup "$java" -Djava.awt.headless=true -cp "$app/lib/*" se.pelrabex.standin.SignInStandIn \
        "$idp_port" "$as_port" >"$log" 2>&1 &
    tries=0
    while [ $tries -lt 20 ] && ! curl -fs -o /dev/null "$keys" 2>/dev/null; do
        sleep 0.5
        tries=$((tries + 1))
    done
fi

# The launcher hands over the session of the identity provider; the stand-in takes any session.
session=""
if ! env | grep -q '^se\.pelrabex\.idp\.sessionToken='; then
    session="se.pelrabex.idp.sessionToken=stand-in-session"
fi
# Desktops give Java their font rendering hints, which the title bars draw with; on X without a
# desktop (Xvfb) Java supplies them when asked to.
# shellcheck disable=SC2086
exec env $session "$java" \
    -Dse.pelrabex.idpHost="http://localhost:$idp_port" -Dse.pelrabex.asHost="http://localhost:$as_port" \
    -Dawt.useSystemAAFontSettings=on \
    $JAVA_OPTS -D2c8.bundles="$app/bundles" -cp "$app/lib/*" galvovan.Application "$@"
