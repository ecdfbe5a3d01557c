#!/bin/sh
# Builds the C JNI stand-ins of this folder (keyboard hook KBDClaimer2Java, beeper WNBeeper) with gcc and the
# JDK's JNI headers, under both library names (plain and _x64), into the folder given (default: target/native).
# Put that folder on java.library.path: java -Djava.library.path=target/native ...
set -e
cd "$(dirname "$0")"
OUT="${1:-../../target/native}"
JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$OUT"
for lib in KBDClaimer2Java WNBeeper; do
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$lib.so" $lib.c -lpthread
  cp "$OUT/lib$lib.so" "$OUT/lib${lib}_x64.so"
done
