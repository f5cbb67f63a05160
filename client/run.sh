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

exec "${java:-java}" $JAVA_OPTS -D2c8.bundles="$app/bundles" -cp "$app/lib/*" galvovan.Application "$@"
