#!/usr/bin/env bash
# Build step: makes the backend stand-in's self-signed keystore (also the test JVM's trust store),
# with a SAN of every host in stubs/server/hosts. Argument: the keystore file to write.
set -euo pipefail
ks=$1
[ -f "$ks" ] && exit 0
mkdir -p "$(dirname "$ks")"
san=$(grep -v '^#' "$(dirname "$0")/hosts" | tr -s ' ' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd,)
keytool -genkeypair -keystore "$ks" -storepass changeit -keypass changeit -alias stub -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=localhost" -ext "san=$san,ip:127.0.0.1" -storetype PKCS12 >/dev/null 2>&1
