#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after it copied the AARs to target/aar: links the app's
# resources with theirs using Debian's aapt, and puts what the compilers, Surefire and Robolectric
# need into target/classes: the AARs' classes, every R class, and Robolectric's test_config; the
# classes of the tests' AARs (target/test-aar) go into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
out=target/classes; gen=target/r; lib=target/aar-unpacked
rm -rf "$gen" "$lib"; mkdir -p "$out/com/android/tools" "$gen" "$lib"
res=(-S src/main/res); packages=()
for aar in target/aar/*.aar; do
  dir=$lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] || continue
  # aapt does not know the <id> tag
  find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$dir/res")
done
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/resources.ap_
for aar in target/test-aar/*.aar; do
  unzip -qo "$aar" classes.jar -d "$lib/test" && unzip -qo "$lib/test/classes.jar" -d target/test-classes
done
javac -nowarn -d "$out" $(find "$gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" com.sydeto.inventario4 \
  > "$out/com/android/tools/test_config.properties"
