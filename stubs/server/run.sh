#!/bin/sh
# Stand-in for the app's API server: builds the test classes (which hold it) and runs it in the
# foreground on https://127.0.0.1:443 for app.example, media-api.example, ads-config.example and
# posters.example. Clients reach it with the JVM options from pom.xml (hosts file and trust store in target/).
cd "$(dirname "$0")/../.." && exec mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.server.StubServerKt "$@"
