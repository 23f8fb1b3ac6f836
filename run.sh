#!/bin/sh
# Starts the built game (target/game.jad) in MicroEmulator's phone window, as a phone loads it.
#   ./run.sh            java options go in JAVA_OPTS
#   ./run.sh server     BlueCove's emulator server, for two phones
set -e
cd "$(dirname "$0")"
[ -f target/game.jad ] || mvn -B -q package -DskipTests
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -DincludeScope=provided -Dmdep.outputFile=target/cp.txt
CP=$(cat target/cp.txt)
if [ "$1" = server ]; then exec java -cp "$CP" com.intel.bluetooth.emu.EmuServer; fi
exec java -Dbluecove.stack=emulator $JAVA_OPTS -cp "$CP" org.microemu.app.Main "$@" \
  --appclasspath target/game.jar --propertiesjad target/game.jad GameMIDlet
