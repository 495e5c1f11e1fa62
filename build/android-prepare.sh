#!/bin/bash
# Puts the AARs' classes on the class path (target/classes) and makes R and the resource table
# with Debian's aapt; Robolectric finds the table through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/exploded $T/generated-sources/r $T/classes/com/android/tools
RES=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/exploded/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    case "$name" in
        appcompat-1*|appcompat-resources-*|core-1*|fragment-1*) RES+=(-S "$dir/res") ;;
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I $FW -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
echo "android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml" >> $T/classes/com/android/tools/test_config.properties
