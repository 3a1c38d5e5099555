#!/bin/bash
# Starts the replacement forecast server (stubs/server) and Pocket Forecast Plus in MicroEmulator.
#   ./start.sh              MicroEmulator's Swing window (without a display: xvfb-run ./start.sh)
#   ./start.sh --headless   MicroEmulator's headless mode
# The app keeps its own URLs; Java's HTTP proxy setting points them at the local server.
# The server keeps its accounts in $ACCOUNTS across starts, as MicroEmulator keeps the app's record stores.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8080}
ACCOUNTS=${ACCOUNTS:-$HOME/.microemulator/forecast-server-accounts}
mkdir -p "$(dirname "$ACCOUNTS")"
mvn -q -B package -DskipTests
java -cp target/test-classes stubserver.ForecastServer "$PORT" "$ACCOUNTS" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
if [ "$1" = "--headless" ]; then
    HOST="org.microemu.app.Headless --rms memory"
else
    HOST=org.microemu.app.Main
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp target/lib/microemulator.jar $HOST \
    --appclasspath target/PocketForecastPlus.jar --propertiesjad target/PocketForecastPlus.jad phone.MyCastMidlet
