#!/usr/bin/env bash
# Starts the app under Robolectric and plays its Dart side: one method call a line on standard
# input. See README.md.
set -e
cd "$(dirname "$0")"
mvn -q test-compile >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  dart.DartSide "$@"
