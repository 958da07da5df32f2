#!/usr/bin/env bash
# Starts the stand-ins for the disclosure server (TCP/IP, port 7001) and the upload web service
# (SSL, port 7443) on loopback, each in its own folder under stubs/run/, until Ctrl-C.
# Usage: stubs/start.sh <filer id> <password> <agency id>
set -e
if [ $# -ne 3 ]; then
	echo "Usage: $0 <filer id> <password> <agency id>" >&2
	exit 1
fi
stubs=$(cd "$(dirname "$0")" && pwd)
jar="$stubs/../002_DiscloseClient/target/DiscloseClient.jar"
if [ ! -f "$jar" ]; then
	echo "Build the project first: mvn -B package" >&2
	exit 1
fi
mkdir -p "$stubs/run/tcp" "$stubs/run/ssl"
(cd "$stubs/run/tcp" && exec java -cp "$jar" "$stubs/DisclosureServer.java" 7001 "$1" "$2" "$3") &
tcp=$!
(cd "$stubs/run/ssl" && exec java -cp "$jar" "$stubs/UploadWebService.java" 7443 "$1" "$2") &
ssl=$!
trap 'kill $tcp $ssl 2>/dev/null' INT TERM EXIT
wait
