#!/usr/bin/env bash
# The start: builds if needed, starts the stand-in game server (stubs/server) on 127.0.0.1:18080,
# then runs the real app under Robolectric (start/java/game/StartApp.java), making the game page's
# javaBriage calls of the given file, and writes a PNG of the screen at the end.
# Usage: start/run.sh [callsFile (start/sample-calls.txt)] [png (target/screen.png)]
set -euo pipefail
cd "$(dirname "$0")/.."
B=${BUILD_DIR:-$PWD/target}
mvn -q -B test-compile dependency:build-classpath -Dbuild.dir="$B" \
  -Dmdep.outputFile="$B/start-classpath.txt" -Dmdep.includeScope=test
CP="$B/test-classes:$B/classes:$(cat "$B/start-classpath.txt")"
java -cp "$CP" gameserver.GameServer 18080 stubs/server/game &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break
  sleep 0.2
done
# Outside hosts that the app names go to a closed proxy port: the run reaches no outside host.
java -cp "$CP" -Drobolectric.usePreinstrumentedJars=false -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=9 \
  -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=9 game.StartApp \
  "${1:-start/sample-calls.txt}" "${2:-$B/screen.png}"
