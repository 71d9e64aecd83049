#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes, and compiles the resources with Debian's aapt into
# target/resources.ap_ and the R classes of Capacitor and of every AAR.
# Argument: Capacitor's src/main folder from node_modules.
set -eu
cap=$1
frame=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res -S "$cap/res")
pkgs=()
mkdir -p target/classes target/generated-sources/r target/assets
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no <id name=".."/> tag.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g'
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
cp -r "$cap/assets/." target/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$frame" "${res[@]}" \
    -A target/assets -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$extra" -F target/resources.ap_
