#!/usr/bin/env bash
# Builds the MIDlet, starts the portal stand-in on the port that CatMID.jad names, runs CatMID in
# MicroEmulator's window, and stops the portal when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/classes portal.Portal CatMID.jad &
portal=$!
trap 'kill $portal' EXIT
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --propertiesjad CatMID.jad CyvoBex.CatMID
