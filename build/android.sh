#!/usr/bin/env bash
# Android part of the Maven build (called by antrun in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test},
# puts their classes on the class path (target/classes, target/test-classes),
# and runs Debian's aapt on the app's and the libraries' resources: R classes for every package
# and the resource APK that Robolectric reads (target/resources.ap_).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
stamp=$target/aar/.unpacked
if [ ! -f "$stamp" ] || [ "$base/pom.xml" -nt "$stamp" ]; then
  rm -rf "$target/aar"
  for scope in main test; do
    out=$target/classes; [ $scope = test ] && out=$target/test-classes
    mkdir -p "$out"
    for aar in "$target/aars/$scope"/*.aar; do
      d=$target/aar/$scope/$(basename "$aar" .aar)
      mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
      done
      # aapt v1 reads no <id name="x"/>; the same id as an item it reads.
      if [ -d "$d/res" ]; then
        grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' || true
      fi
    done
  done
  # Debian's framework-res.apk (API 29) lacks what the libraries' -v30 and later resources refer to;
  # their base resources stay.
  # Glance's layout-v31/-v33 hold layouts that exist in no other folder and use only older attributes.
  find "$target/aar/main"/*/res -maxdepth 1 -name '*-v3[0-9]' ! -path '*/glance-appwidget-*/res/layout-v3*' -exec rm -rf {} +
  grep -rl 'android:lStar' "$target/aar/main" --include=*.xml | xargs -r sed -i '/<attr name="android:lStar"/d' || true
  touch "$stamp"
fi
res_args=(-S "$base/src/main/res")
packages=()
for d in "$target/aar/main"/*/; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
