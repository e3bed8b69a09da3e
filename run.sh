#!/usr/bin/env bash
# Starts one of the program's main classes as the install folder expects it: app/ as working
# directory, java.io.tmpdir = app/ (the code reads "install/..." and "config/..." under it),
# stubs/bin first on PATH (the Windows shell and PostgreSQL tool stand-ins), the code's
# fixed host names mapped to this machine, and the SSL key store of the client socket.
# Usage: ./run.sh <main class> [args...]
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
app="$root/app"
[ -d "$root/target/classes/com" ] || (cd "$root" && mvn -B -q -DskipTests test-compile)
[ -f "$root/target/classpath.txt" ] || (cd "$root" && mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)

# Key store of the SSL client socket, made once on this machine and never committed.
store="$root/target/keystore.jks"
[ -f "$store" ] || keytool -genkeypair -alias gigaserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1,dns:dyn-update.example,dns:members.dyndns.org,dns:dynupdate.no-ip.com" \
  -keystore "$store" -storepass changeit -keypass changeit >/dev/null 2>&1

# InitRestore reads db.properties under %ProgramFiles%\Auge\AugeServer, as on Windows.
pf="$root/target/ProgramFiles/Auge/AugeServer"
mkdir -p "$pf" && ln -sf "$root/src/main/resources/db.properties" "$pf/db.properties"
export ProgramFiles="$root/target/ProgramFiles"

export PATH="$root/stubs/bin:$PATH" PGHOST=localhost
mkdir -p "$app/backup"
cd "$app"
exec java -Djava.io.tmpdir="$app/" -Dlog4j.configuration=log4j.properties -Djdk.net.hosts.file="$root/stubs/hosts" \
  -Djavax.net.ssl.keyStore="$store" -Djavax.net.ssl.keyStorePassword=changeit \
  -Djavax.net.ssl.trustStore="$store" -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "$root/target/classes:$root/target/test-classes:$(cat "$root/target/classpath.txt")" "$@"
