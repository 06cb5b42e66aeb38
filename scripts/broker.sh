# Sourced by test.sh and start.sh: runs mosquitto on 127.0.0.1:$MQTT_PORT until the script exits.
MQTT_PORT=${MQTT_PORT:-18831}
broker_conf=$(mktemp)
printf 'listener %s 127.0.0.1\nallow_anonymous true\n' "$MQTT_PORT" > "$broker_conf"
mosquitto -c "$broker_conf" & broker=$!
trap 'kill $broker 2>/dev/null; rm -f "$broker_conf"' EXIT
