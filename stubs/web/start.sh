#!/bin/sh
# Starts the web stand-in (stubs.web.WebServer, HTTPS on 127.0.0.80:443, needs root for the port) until killed.
# Build it first: mvn -q -f stubs/pom.xml install (from the repository root).
cd "$(dirname "$0")" || exit 1
exec java -cp "target/web-1.0.jar:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar" stubs.web.WebServer
