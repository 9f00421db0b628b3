#!/bin/bash
# Unpacks each AAR that Maven copied to target/aar: its classes go into target/classes, its res/ joins aapt's, and aapt makes R for the app and each library package.
set -e
mkdir -p target/classes
cd "$(dirname "$0")"
res=(-S src/main/res); pkgs=()
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
pkgs+=(com.all.in.one)  # the ad library's R, over the app's resources
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay $( [ -d src/main/assets ] && echo -A src/main/assets) -J target/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ ${pkgs:+--extra-packages $(IFS=:; echo "${pkgs[*]}")}
