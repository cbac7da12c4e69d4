#!/usr/bin/env bash
# Generate-sources step: unpacks the classes of each AAR dependency onto the class path, makes
# com.jallabex.pjj.R with Debian's aapt and packs the binary resources that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
res="$1"
out="$2"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/aapt"
for aar in "$out"/aars/*.aar; do
  [ -e "$aar" ] || continue
  unzip -p "$aar" classes.jar > "$out/aar-classes.jar"
  unzip -qo "$out/aar-classes.jar" -d "$out/classes"
done
rm -f "$out/aar-classes.jar"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I "$res" -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jallabex.pjj
PROPS
