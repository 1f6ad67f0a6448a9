#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and surefire see them,
# and links src/main/res with every AAR's res against Debian's framework-res.apk (aapt2): the R classes
# go to target/generated-sources/r, the resource apk and its config to where Robolectric reads them.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/res-flat" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/res-flat" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
libs=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  unzip -qo "$aar" -d "$d"
  dest=$T/classes
  case $n in monitor-*) dest=$T/test-classes;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/res-flat/$n.zip"
    libs+=(-R "$T/res-flat/$n.zip")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != androidx.cardview ] && pkgs+=("$p")
done
sed 's/\${applicationId}/in.ixradex.discover_branding/g' "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt2 compile --dir "$B/src/main/res" -o "$T/res-flat/app.zip"
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest "$T/AndroidManifest.xml" "${libs[@]}" -R "$T/res-flat/app.zip" \
  -A "$B/src/main/assets" --auto-add-overlay --warn-manifest-validation --java "$T/generated-sources/r" --stable-ids "$B/build/stable-ids.txt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
{
  echo "android_resource_apk=$T/resources.ap_"
  echo "android_merged_manifest=$T/AndroidManifest.xml"
  echo "android_custom_package=in.ixradex.discover_branding"
  if [ -d "$B/src/main/assets" ]; then echo "android_merged_assets=$B/src/main/assets"; fi
} > "$T/test-classes/com/android/tools/test_config.properties"
