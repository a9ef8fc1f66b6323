#!/usr/bin/env bash
# Unpacks the support library AARs and compiles the app's resources with theirs.
set -e
aars=$1; out=$2
res=(-S src/main/res); pkgs=()
for f in "$aars"/*.aar; do
  d=${f%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$out/classes" 2>/dev/null || mkdir -p "$out/classes"; cd "$out/classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own Manifest.java (first commit); drop the one aapt writes beside R.
rm -f "$out/generated-sources/r/com/renriza/android/androidisecurityplus/Manifest.java"
