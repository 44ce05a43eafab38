#!/usr/bin/env bash
# Starts the stand-ins (see README): `stubs/run.sh server [port] [catalogue.json]` or `stubs/run.sh client [port]`.
# Build first with `mvn -q -DskipTests package`.
set -e
cd "$(dirname "$0")/.."
cp="$PWD/target/classes:$(cat target/classpath.txt)"
case "$1" in
  server) shift; exec java -cp "$cp" standin.server.StandInServer "$@" ;;
  client)
    port=${2:-8765}
    mkdir -p run && cd run
    exec java -Dvelvovio.http.redirect="http://127.0.0.1:$port" -Dvelvovio.log.file.enabled=true -cp "$cp" standin.launch.Launcher ;;
  *) echo "usage: $0 server [port] [catalogue.json] | client [port]"; exit 2 ;;
esac
