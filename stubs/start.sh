#!/usr/bin/env bash
# Starts the stand-in Minecraft server (stubs/) in server/ with the plug-in in server/plugins/:
# builds the stand-in and the plug-in jar, copies the sample players.yml on the first start.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/pom.xml install
mvn -q -B package -DskipTests
mkdir -p server/plugins
cp target/PlayerCONSOLE-1.0.jar server/plugins/
[ -f server/players.yml ] || cp stubs/players.yml server/players.yml
cd server
exec java -jar ../stubs/target/bukkit-standin-1.0.jar
