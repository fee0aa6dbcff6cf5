#!/bin/bash
# Android steps Maven has no plugin for, run in generate-sources from the project folder.
# - unpacks each AAR copied to target/aar: its classes.jar and libs/*.jar go into target/classes
#   (on the compile and test class path), its res into target/aar-res/<name> with <id name=".."/>
#   rewritten to <item type="id" name=".."/> (Debian's aapt rejects the former);
# - aapt: R for the app and every AAR package into target/generated-sources/r, and target/resources.ap_;
# - target/test-classes/com/android/tools/test_config.properties for Robolectric's binary resources;
# - stubs/media/media.c -> target/native/libmedia.so.
set -euo pipefail
JDK=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/native

res_args=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" AndroidManifest.xml 'res/*' classes.jar 'libs/*.jar' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # status 11: the jar has no META-INF to leave out
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d $T/classes 2>/dev/null || [ $? -eq 11 ]; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I $T/android-link.jar -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alvifen.source
PROPS

if [ -f stubs/media/media.c ]; then
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/media/media.c -o $T/native/libmedia.so
fi
