#!/usr/bin/env bash
# Build step called by Maven (generate-sources): puts the AARs' classes on the class path,
# makes R and the resource apk with aapt, tells Robolectric where they are, and makes the
# TLS key of the servers' replacement (stubs/). Arguments: target directory, keystore path.
set -euo pipefail
T=$1; KEYSTORE=$2
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"
resargs=(); packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$T/aar-res/$name" 2>/dev/null || true
  for jar in "$T/aar-res/$name"/classes.jar "$T/aar-res/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  [ -d "$T/aar-res/$name/res" ] && resargs+=(-S "$T/aar-res/$name/res") &&
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/test-aars/*.aar; do
  unzip -qo -p "$aar" classes.jar > "$T/test.jar" && unzip -qo "$T/test.jar" -d "$T/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.syrilor.foo.simplerssreaderpro
PROPS
rm -f "$KEYSTORE"; keytool -genkeypair -alias stub -keyalg RSA -storetype PKCS12 -keystore "$KEYSTORE" \
  -storepass changeit -keypass changeit -dname CN=stub -validity 3650 \
  -ext SAN=dns:channels.example,dns:rss-sync.example,dns:www.google.com >/dev/null 2>&1
