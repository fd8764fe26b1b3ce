#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: puts the support-library AARs' classes on the
# class path (unpacked into target/classes, test-only AARs into target/test-classes), links the
# app's and the AARs' resources with Debian's aapt into a resource APK and writes R, and tells
# Robolectric where the APK, manifest and assets are (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res

unpack() { # aar dir, classes destination
  local aar=$1 dest=$2 name; name=$(basename "$aar" .aar)
  local out=$T/aar-res/$name
  if [ ! -f "$out/.done" ] || [ "$aar" -nt "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"; unzip -q -o "$aar" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest" || [ $? -eq 11 ]
    for j in "$out"/libs/*.jar; do [ -f "$j" ] && { unzip -q -o "$j" -d "$dest" || [ $? -eq 11 ]; }; done
    touch "$out/.done"
  else
    # classes may have been cleaned while the unpacked AAR stayed
    [ -f "$out/classes.jar" ] && unzip -q -n "$out/classes.jar" -d "$dest" || true
  fi
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done

res_args=(-S src/main/res)
pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar-res/$(basename "$a" .aar)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=ir.speedapp.driver
EOP
