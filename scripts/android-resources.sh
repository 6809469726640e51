#!/usr/bin/env bash
# Run by Maven: unpacks the AARs' classes, runs aapt and tells Robolectric where its output is.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  if unzip -qo "$aar" classes.jar -d "$target/aar/tmp"; then
    unzip -qo "$target/aar/tmp/classes.jar" -d "$target/classes"
  fi
  rm -rf "$target/aar/tmp"
done
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lanlaria
PROPS
