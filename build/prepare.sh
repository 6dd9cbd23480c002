#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path (target/classes),
# builds the Android resources with Debian's aapt, and builds the Go library with its JNI glue.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Each AAR that Maven copied is unpacked into its own folder.
rm -rf "$T/aars" && mkdir -p "$T/aars"
for aar in "$T"/aar-files/*.aar; do
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$T/aars/$(basename "$aar" .aar)" 2>/dev/null || true
done

# AAR classes: each unpacked classes.jar and libs/*.jar goes into the output folder.
mkdir -p "$T/classes"
for jar in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do
  [ -f "$jar" ] && (jar=$(realpath "$jar"); cd "$T/classes" && unzip -qo "$jar" -x 'module-info.class' 2>/dev/null || true)
done

# Library res, made readable by Debian's older aapt (build/fixres.py).
rm -rf "$T/libres" && mkdir -p "$T/libres"
res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/*/; do
  name=$(basename "$aar")
  [ -f "$aar/AndroidManifest.xml" ] && pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1) || pkg=
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  cp -r "$aar/res" "$T/libres/$name"
  res_args+=(-S "$T/libres/$name")
  [ -n "$pkg" ] && packages+=("$pkg")
done
python3 build/fixres.py "$FRAMEWORK" "$T"/libres/*
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
# API 29's aapt knows neither of these two API 31+ manifest attributes.
sed -E '/android:(dataExtractionRules|localeConfig)=/d' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" "${res_args[@]}" -I "$FRAMEWORK" \
  --rename-manifest-package dk.example.deltasync --custom-package dk.dravoto.deltasync \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# R.java and androidx/cardview/R.java are the project's own, with the ids public.xml pins.
# androidx.core reads android:lStar (API 31), which fixres.py drops; its own lStar attr stands in.
sed -i -E 's/^( *public static final int ColorStateListItem_)lStar = ([0-9]+);/&\n\1android_lStar = \2;/' \
  "$T/generated-sources/r/androidx/core/R.java"
rm -f "$T/generated-sources/r/dk/dravoto/deltasync/R.java" "$T/generated-sources/r/androidx/cardview/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T/resources.ap_")
android_merged_manifest=$(realpath "$T/AndroidManifest.xml")
android_custom_package=dk.dravoto.deltasync
PROPS

# The Go library (go/) with its JNI glue, as the shared library that go.Seq loads.
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
out=$(realpath "$T")
(cd go && CGO_CFLAGS="-I$JDK/include -I$JDK/include/linux" GOCACHE="$out/gocache" \
  go build -buildmode=c-shared -o "$out/native/libgojni.so" ./jni)
