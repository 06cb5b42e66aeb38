#!/usr/bin/env bash
# Builds and runs every test. The MQTT tests talk to a real mosquitto on 127.0.0.1:$MQTT_PORT,
# started here; the REST replacement and the other stand-ins run inside the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
MQTT_PORT=${MQTT_PORT:-18831}
conf=$(mktemp)
printf 'listener %s 127.0.0.1\nallow_anonymous true\n' "$MQTT_PORT" > "$conf"
mosquitto -c "$conf" & broker=$!
trap 'kill $broker 2>/dev/null; rm -f "$conf"' EXIT
mvn -B test -Danywheredoor.mqtt=tcp://127.0.0.1:$MQTT_PORT "$@"
