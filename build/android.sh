#!/usr/bin/env bash
# Build step for the Android parts Maven does not handle: unpacks the AARs (classes onto the
# class paths, resources into aapt), generates R and the binary resources for Robolectric, and
# compiles the AIDL interfaces.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-sources/aidl"
res_args=()
packages=io.lanretix.sdk
for scope in main test; do
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/resources.ap_"
find src/main/aidl -name '*.aidl' -print0 | while IFS= read -r -d '' f; do
  aidl --lang=java -I src/main/aidl -o "$T/generated-sources/aidl" "$f"
done
