#!/usr/bin/env bash
# Starts the app: mosquitto on 127.0.0.1:$MQTT_PORT, then the launcher activity under Robolectric
# with the REST replacement and the robot stand-ins (stubs/host/stubs/StartApp.kt), for
# $SECONDS_TO_RUN seconds. Screens are saved under target/screens; the app's log is target/logcat.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/broker.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Danywheredoor.mqtt=tcp://127.0.0.1:$MQTT_PORT -Dstart.seconds="${SECONDS_TO_RUN:-60}" "$@"
