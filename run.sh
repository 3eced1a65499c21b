#!/bin/sh
# Builds the game (tests skipped) and starts it in MicroEmulator's window, 176x208 full screen.
# Extra arguments go to MicroEmulator (e.g. --rms memory). Under Xvfb: xvfb-run -a ./run.sh
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
# --usesystemclassloader: MicroEmulator's own MIDlet class loader rewrites classes with an old ASM
# that cannot read Java 17 class files, so the game's classes go on the ordinary class path.
exec java -cp target/dependency/microemulator.jar:target/classes org.microemu.app.Main \
  --usesystemclassloader --resizableDevice 176 208 "$@" --propertiesjad game.jad XConnection
