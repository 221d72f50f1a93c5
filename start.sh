#!/usr/bin/env bash
# Starts the game for a person to play or look at:
#  1. builds it (mvn package, tests skipped but compiled: the stand-in server is a test source) and writes
#     the test classpath to target/cp.txt;
#  2. starts the stand-in server stubs.GameServer on 127.0.0.1:$GAME_PORT (default 17000) in the
#     background, its output in target/server.log;
#  3. runs the MIDlet game.CMidlet in MicroEmulator 2.0.4 with the server's address in the system
#     property game.server: in a window by default, with no window when given --headless.
# The server is stopped when this script ends (closing the window or the game's exit ends it).
# With no display, `xvfb-run -a bash start.sh` runs the window version on a virtual screen;
# SCREENSHOT=shot.png (after SCREENSHOT_DELAY seconds, default 15) saves a picture of the screen then
# (needs imagemagick's `import`).
set -euo pipefail
cd "$(dirname "$0")"

PORT="${GAME_PORT:-17000}"
ADDRESS_PROPERTY=game.server
MAIN=org.microemu.app.Main
if [ "${1:-}" = "--headless" ]; then
    MAIN=org.microemu.app.Headless
fi

mvn -B -q -DskipTests package dependency:build-classpath \
    -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test

# The midpapi20/cldcapi11 jars are compile-time API only: MicroEmulator's jar has the real classes.
DEPS="$(tr ':' '\n' < target/cp.txt | grep -v -e '/midpapi20-' -e '/cldcapi11-' | paste -sd: -)"
CP="target/classes:target/test-classes:$DEPS"

java -cp "$CP" stubs.GameServer "$PORT" > target/server.log 2>&1 &
SERVER=$!
CLIENT=""
SHOOTER=""
cleanup() {
    for p in $CLIENT $SHOOTER $SERVER; do kill "$p" 2>/dev/null || true; done
}
trap cleanup EXIT INT TERM

for _ in $(seq 1 100); do
    if grep -q "127.0.0.1:$PORT" target/server.log 2>/dev/null; then break; fi
    if ! kill -0 "$SERVER" 2>/dev/null; then cat target/server.log; exit 1; fi
    sleep 0.1
done
echo "stand-in server on 127.0.0.1:$PORT (log: target/server.log)"

if [ -n "${SCREENSHOT:-}" ] && [ "$MAIN" = org.microemu.app.Main ]; then
    (sleep "${SCREENSHOT_DELAY:-15}" && import -window root -trim +repage "$SCREENSHOT" && echo "screenshot: $SCREENSHOT") &
    SHOOTER=$!
fi

# --usesystemclassloader: the game's classes load as they are; --quit: the JVM ends when the game exits.
java -D"$ADDRESS_PROPERTY=127.0.0.1:$PORT" -cp "$CP" "$MAIN" --usesystemclassloader --quit game.CMidlet &
CLIENT=$!
wait "$CLIENT"
