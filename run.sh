#!/usr/bin/env bash
# Builds DorleDex and starts it in the stand-in of the host; reads console commands and @ verbs from standard input.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME
mvn -q -B -ntp package -DskipTests
exec "$JAVA_HOME/bin/java" -cp "stubs/target/host-stand-in-1.0.0.jar:$(cat stubs/target/classpath.txt)" \
    standin.Run --folder run --plugin target/dorledex-1.0.0.jar "$@"
