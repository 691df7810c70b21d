#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/, puts their classes on the class path,
# links the app's res with theirs through Debian's aapt (R for the app and the AndroidX
# packages whose code reads their R), and hands the linked resources to Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
unpack() { # $1: folder of .aar files, $2: where their classes go
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d" "$2"
    (cd "$d" && jar xf "$OLDPWD/$a")
    [ -f "$d/classes.jar" ] && (cd "$2" && jar xf "$OLDPWD/$d/classes.jar")
  done
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-aar-classes
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages androidx.core:androidx.recyclerview \
  -M src/main/AndroidManifest.xml -A src/main/assets \
  -S src/main/res -S $t/aars/core/res -S $t/aars/recyclerview/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.WelleLia
PROPS
