#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR that copy-dependencies left in target/aar
# (classes into target/classes, Robolectric's test AARs into target/test-classes), then let aapt
# build R for the app and every library package, and the resource APK that Robolectric reads.
# Usage: build/aar.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-unpacked

packages=com.lorvadex.android.spaceapplibrary
resdirs=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        case $name in androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        touch "$dir"
    fi
    case $name in androidx.test*) continue ;; esac
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages=$packages:$pkg
    # androidx AARs (brought by play-services-base) repeat the support library's resources in
    # other formats: their classes use R of their package, which aapt makes from the others.
    case $name in androidx.*) ;; *) [ -d "$dir/res" ] && resdirs+=(-S "$dir/res") ;; esac
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    --extra-packages "$packages" -I "$framework" \
    -J $t/generated-sources/r -F $t/resources.ap_
