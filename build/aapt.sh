#!/usr/bin/env bash
# Puts the unpacked support-library AARs into the build and has aapt make R and the resource file
# that Robolectric reads. Called by Maven (generate-sources) as: aapt.sh <project dir> <target dir>
set -euo pipefail
base=$1 target=$2
aars=$target/aars
rm -rf "$aars"
for file in "$target"/aar-files/*.aar; do
  mkdir -p "$aars" && unzip -qo "$file" -d "$aars/$(basename "$file" .aar)"
done
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
for aar in "$aars"/*/; do
  name=$(basename "$aar")
  # androidx.test:monitor comes with Robolectric: test class path only
  case "$name" in *.monitor) dest=$target/test-classes ;; *) dest=$target/classes ;; esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  if [ -d "$aar"res ]; then res+=(-S "$aar"res); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.epaste.printer
PROPS
