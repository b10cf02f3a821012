#!/usr/bin/env bash
# Does the Android build steps Maven can't: puts each AAR's classes into target/classes and has
# aapt make R (for this package, com.veldatro.plugins.util, the downloader and each AAR) and
# target/resources.ap_, which Robolectric reads.
set -e
cd "$(dirname "$0")"
mkdir -p target/aar target/classes target/generated-sources/r
res=()
packages=com.veldatro.plugins.util:com.google.android.vending.expansion.downloader
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J target/generated-sources/r -F target/resources.ap_
