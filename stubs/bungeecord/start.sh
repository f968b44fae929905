#!/bin/sh
# Starts the BungeeCord proxy stand-in (stubs.bungeecord.StubProxy) in a run directory (default <repo>/run/bungeecord)
# with the built plugin jar copied into its plugins/ folder; console lines are read from stdin (settings: <runDir>/stub.yml).
# Build first, from the repository root: mvn -q -f stubs/pom.xml install && mvn -q package -DskipTests
set -e
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
run=${1:-$repo/run/bungeecord}
mkdir -p "$run/plugins"
cp "$repo/target/ChronAntiVPN.jar" "$run/plugins/"
mvn -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt"
exec java -Djdk.net.hosts.file="$repo/stubs/web/hosts" -Djavax.net.ssl.trustStore="$repo/stubs/web/target/truststore.jks" \
    -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$here/target/bungeecord-1.0.jar:$(cat "$here/target/classpath.txt")" stubs.bungeecord.StubProxy "$run"
