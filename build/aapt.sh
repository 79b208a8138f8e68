#!/usr/bin/env bash
# Build step: aapt makes R (package com.galrarex.tfxyjel05zk14) and the resource package that
# Robolectric reads (target/resources.ap_). Arguments: the R source folder, the target folder.
set -euo pipefail
gen=$1; target=$2
cd "$(dirname "$0")/.."
mkdir -p "$gen"
extra=()
for aar in com.android.support.support-compat com.android.support.coordinatorlayout; do
  for d in "$target"/aar-res/"$aar"-*/res; do [ -d "$d" ] && extra+=(-S "$d"); done
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${extra[@]}" \
  --extra-packages android.support.compat:android.support.coordinatorlayout \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
