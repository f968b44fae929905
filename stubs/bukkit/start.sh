#!/bin/sh
# Starts the Minecraft server stand-in (stubs.bukkit.StubServer) in a run folder with the built plugin jar in plugins/;
# console lines are read from stdin (`stop` ends it). Usage: stubs/bukkit/start.sh [runDir]  (default: run/bukkit)
# Build first, from the repository root: mvn -q -f stubs/pom.xml install && mvn -q package -DskipTests
repo=$(cd "$(dirname "$0")/../.." && pwd) || exit 1
run=${1:-$repo/run/bukkit}
mkdir -p "$run/plugins" || exit 1
cp "$repo/target/ChronAntiVPN.jar" "$run/plugins/" || exit 1
mvn -q -f "$repo/stubs/bukkit/pom.xml" dependency:build-classpath -Dmdep.outputFile="$repo/stubs/bukkit/target/classpath.txt" || exit 1
exec java -Djdk.net.hosts.file="$repo/stubs/web/hosts" -Djavax.net.ssl.trustStore="$repo/stubs/web/target/truststore.jks" \
    -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$repo/stubs/bukkit/target/bukkit-1.0.jar:$(cat "$repo/stubs/bukkit/target/classpath.txt")" stubs.bukkit.StubServer "$run"
