#!/usr/bin/env bash
# Build step for the Android parts that Maven has no plugin for here: Maven puts no AAR on a class
# path, so the AARs that dependency:copy-dependencies left in AAR_DIR are unpacked, their classes
# go into CLASSES_DIR, and (main only) the resources are linked with Debian's aapt (v1) into
# target/resources.ap_ and the R classes in target/generated-sources/r.
# Usage: android-build.sh main|test AAR_DIR CLASSES_DIR
set -euo pipefail
mode=$1 aars=$2 classes=$3
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  out=$target/aar/$(basename "$aar" .aar)
  mkdir -p "$target/aar"
  rm -rf "$out"
  unzip -qq -o "$aar" -d "$out" -x 'jni/*' 'prefab/*' >/dev/null 2>&1 || [ $? = 11 ]  # 11: nothing to leave out
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ ! -e "$jar" ] || unzip -qq -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || [ $? = 11 ]
  done
  if [ -d "$out/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> in values.
    find "$out/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$out/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
done
[ "$mode" = main ] || exit 0
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --custom-package com.dalterio.facesdkreactnative --extra-packages "$extra"
