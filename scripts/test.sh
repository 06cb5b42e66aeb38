#!/usr/bin/env bash
# Builds and runs every test. The MQTT tests talk to a real mosquitto on 127.0.0.1:$MQTT_PORT,
# started here; the REST replacement and the other stand-ins run inside the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/broker.sh
mvn -B test -Danywheredoor.mqtt=tcp://127.0.0.1:$MQTT_PORT "$@"
