#!/bin/bash
# Stand-in TLS keys for the stand-in server (stubs/server/standin): makes, with the JDK's keytool,
# a self-signed key for the https hosts the app calls (Amazon S3 and Cognito Identity) and a trust
# store holding its certificate, for the tests' JVM. Nothing here is committed; usage:
#   bash stubs/standin-keys.sh <output dir>
# Writes <dir>/standin-server.p12 (key store), <dir>/standin-trust.jks (trust store), both with
# password "standin", and <dir>/standin.cer (the certificate, PEM, e.g. for curl --cacert).
set -e
out="${1:?usage: standin-keys.sh <output dir>}"
mkdir -p "$out"
keytool="keytool"
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then keytool="$JAVA_HOME/bin/keytool"; fi
if [ -f "$out/standin-server.p12" ] && [ -f "$out/standin-trust.jks" ]; then exit 0; fi
rm -f "$out/standin-server.p12" "$out/standin-trust.jks" "$out/standin.cer"
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=s3.amazonaws.com, OU=stand-in, O=stand-in" \
  -ext "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:s3-us-west-1.amazonaws.com,dns:*.s3-us-west-1.amazonaws.com,dns:cognito-identity.us-east-1.amazonaws.com,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$out/standin-server.p12" -storepass standin -keypass standin
"$keytool" -exportcert -rfc -alias standin -keystore "$out/standin-server.p12" -storepass standin -file "$out/standin.cer"
"$keytool" -importcert -noprompt -alias standin -file "$out/standin.cer" \
  -storetype JKS -keystore "$out/standin-trust.jks" -storepass standin
