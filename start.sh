#!/usr/bin/env bash
# Builds the MIDlet jar, starts the forecast stand-in from stubs/ and opens the jar in
# MicroEmulator's window, whose JVM reaches the stand-in through the proxy settings.
# The port of the stand-in: first argument, 8080 if none.
set -e
cd "$(dirname "$0")"
port=${1:-8080}
mvn -q -B package -DskipTests
java stubs/ForecastServer.java "$port" &
stub=$!
trap 'kill $stub' EXIT
until (exec 3<>/dev/tcp/localhost/"$port") 2>/dev/null; do
	sleep 0.5
done
# The last four options get round the host fault that README describes.
java -cp "$(cat target/host.classpath)" \
	-Dhttp.proxyHost=localhost -Dhttp.proxyPort="$port" -Dfile.encoding=UTF-8 \
	--patch-module java.base=src/main/resources \
	--add-opens java.base/graphics=ALL-UNNAMED --add-opens java.base/globe=ALL-UNNAMED \
	org.microemu.app.Main target/WeatherSchedule.jar
