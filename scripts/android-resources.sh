#!/usr/bin/env bash
# Run by Maven: unpacks the AARs' classes, runs aapt and tells Robolectric where its output is.
set -euo pipefail
cd target
mkdir -p classes generated-sources/r test-classes/com/android/tools
for aar in aar/*.aar; do
  if unzip -qo "$aar" classes.jar -d aar/tmp; then unzip -qo aar/tmp/classes.jar -d classes; fi
  rm -rf aar/tmp
done
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/../src/main/assets
android_custom_package=com.lanlaria
PROPS
