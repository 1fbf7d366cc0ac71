#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that the initialize step copied to target/aar, puts their
# classes in target/classes, and has Debian's aapt make R for the app and for each AAR from their resources.
# It also writes the file through which Robolectric finds the app's manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
out=target
mkdir -p "$out/generated-sources/r" "$out/classes/com/android/tools" "$out/aar"
res=(-S src/main/res)
pkgs=()
for aar in "$out"/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for kit in stubs/res/*/; do
    [ -d "$kit" ] || continue
    res+=(-S "$kit")
    pkgs+=("$(basename "$kit")")
done
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay "${extra[@]}" -J "$out/generated-sources/r" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$out/resources.ap_
android_custom_package=com.hihonor.android.instantshare
PROPS
