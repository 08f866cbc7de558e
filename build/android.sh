#!/usr/bin/env bash
# Called by pom.xml before compiling: puts each AAR's classes on Maven's class paths, compiles the
# app's and the AARs' resources with Debian's aapt (R classes of the AARs into generated-sources),
# and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res) packages=()
for aar in $(tr ':' ' ' < "$t/aar-test.txt"); do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/test-classes
  grep -q "$aar" "$t/aar.txt" && out=$t/classes
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$out"
    rm -rf "$out/META-INF"
  fi
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/>.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g'
    res+=(-S "$d/res")
  fi
  [ -f "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" -F "$t/app.ap_"
# The app's own R.java in src/main/java is the one compiled.
rm "$t/generated-sources/aapt/com/velsano/xbc/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/app.ap_
android_custom_package=com.velsano.xbc
PROPS
