#!/usr/bin/env bash
# Points the app's server names at this machine for the stub server in stubs/server: a hosts file that
# resolves them to the stub server's loopback address (127.0.0.1 unless
# -Dstub.address gives another), a certificate for them (keystore for the server) and a trust store that trusts it.
set -euo pipefail
T=$1
ADDRESS=${2:-127.0.0.1}
HOSTS="app-server.example gallery.example acme-messaging.example sms-portal.example api.example service.example
backend.example geo-service.example app-updates.example images.example app.example payments.example api.pexels.com"
mkdir -p "$T"
: > "$T/stub-hosts"
for h in $HOSTS; do echo "$ADDRESS $h" >> "$T/stub-hosts"; done
[ -f "$T/stub-trust.p12" ] && exit 0
san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app-server.example \
  -ext "SAN=${san%,}" -keystore "$T/stub-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$T/stub-server.p12" -storepass changeit -file "$T/stub.cer"
keytool -importcert -noprompt -alias stub -file "$T/stub.cer" -keystore "$T/stub-trust.p12" -storetype PKCS12 -storepass changeit
