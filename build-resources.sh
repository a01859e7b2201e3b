#!/usr/bin/env bash
# Unpacks the aar libraries, puts their classes beside ours and has aapt make R and the
# resource package that Robolectric loads. Run by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
out=target/aar
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res=() packages=()
for aar in "$out"/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*' >/dev/null 2>&1
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=de.calbeto.musicfolderplayer
PROPS
