#!/usr/bin/env bash
# Build step (run by the pom): puts the AARs' classes on the class paths, compiles the resources
# with Debian's aapt (R for com.lorritro.primetime.tv and for the libraries that read their own R),
# and points Robolectric at the compiled resources.
set -euo pipefail
base=$1; target=$2; framework=$3
res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/$name"
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    out="$target/classes"
    case "$name" in androidx.test.*) out="$target/test-classes";; esac
    # exit 11: a jar with nothing but META-INF (e.g. support-v4, which only gathers the others)
    unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" "${assets[@]}" -J "$target/generated-sources/r" \
    --custom-package com.lorritro.primetime.tv ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.ap_"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorritro.primetime.tv
PROPS
