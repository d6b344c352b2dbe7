#!/bin/sh
# Stands in for the TLS certificate of the app's server (https://www.diary.example):
# regenerates keystore.p12 (server key + self-signed cert for www.diary.example / 127.0.0.1)
# and truststore.p12 (that certificate only, for the test JVM's javax.net.ssl.trustStore).
# Both PKCS12, password "changeit". Run from anywhere.
set -e
cd "$(dirname "$0")"
rm -f keystore.p12 truststore.p12 diary.crt
keytool -genkeypair -alias diary -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=www.diary.example" -ext SAN=dns:www.diary.example,ip:127.0.0.1 \
  -storetype PKCS12 -keystore keystore.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias diary -keystore keystore.p12 -storetype PKCS12 -storepass changeit -rfc -file diary.crt
keytool -importcert -noprompt -alias diary -file diary.crt -storetype PKCS12 -keystore truststore.p12 -storepass changeit
rm -f diary.crt
