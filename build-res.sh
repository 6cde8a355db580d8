#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aars: their classes
# go to target/classes, their resources are linked with the app's by aapt into R.java
# (target/generated-sources/r) and target/app.ap_, which Robolectric loads. Then makes the
# self-signed certificate of the stand-ins in stubs/ and the trust store the app's JVM uses.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.ap_
if [ ! -f $t/stubs-trust.p12 ]; then
  keytool -genkeypair -keystore $t/stubs.p12 -storetype PKCS12 -storepass changeit -alias stubs \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=media-portal.example \
    -ext SAN=dns:media-portal.example,dns:matches-service.example,dns:api.service.example
  keytool -exportcert -keystore $t/stubs.p12 -storepass changeit -alias stubs -file $t/stubs.crt
  keytool -importcert -noprompt -keystore $t/stubs-trust.p12 -storetype PKCS12 -storepass changeit \
    -alias stubs -file $t/stubs.crt
fi
