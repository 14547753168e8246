#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and surefire
# see them, and compiles the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/resources.ap_, with R classes for Capacitor and each AAR (none for com.prinero.xiangqi,
# whose committed R.java is used as it is).
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=""
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # Two spellings that this aapt rejects.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
    -J target/generated-sources/r -F target/resources.ap_
# Robolectric finds the app's manifest and resources through this file.
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.prinero.xiangqi
PROPS
