#!/bin/sh
# Makes the website stand-in's certificate for its host names, and a truststore that trusts it.
set -e
dir="$1"
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias website -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=www.survivor-portal.example" \
  -ext "SAN=dns:www.survivor-portal.example,dns:survivor-portal.example,dns:www.app-host.example" \
  -keystore "$dir/website.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias website -keystore "$dir/website.p12" -storepass changeit -file "$dir/website.cer"
keytool -importcert -noprompt -alias website -file "$dir/website.cer" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
