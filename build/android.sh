#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpack the AARs onto the class path, compile the host
# contract's AIDL, and run aapt for the library R classes, the resources apk and Robolectric's
# test_config.properties. Usage: android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar x=$target/aar-x
mkdir -p "$x" "$target/classes" "$target/test-classes/com/android/tools"

# Each AAR into its own folder; its jars into target/classes (the output folder is on both class paths).
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  [ -e "$x/$name/.done" ] && continue
  rm -rf "$x/$name" && mkdir -p "$x/$name" && unzip -qo "$aar" -d "$x/$name"
  for jar in "$x/$name"/classes.jar "$x/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  # aapt1 reads neither <id name="x"/> nor the API 31 attr android:lStar.
  if [ -d "$x/$name/res" ]; then
    find "$x/$name/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
  fi
  touch "$x/$name/.done"
done

# The host's contract, compiled from the AIDL stand-in.
rm -rf "$target/generated-sources/aidl" && mkdir -p "$target/generated-sources/aidl"
aidl --lang=java -p "$root/stubs/aidl/framework.aidl" -I "$root/stubs/aidl" -o "$target/generated-sources/aidl" \
  "$root"/stubs/aidl/com/quamevio/bastion/contract/*.aidl

# Resources: the app's first, then each AAR's; library R classes for every package with resources.
res=(-S "$root/src/main/res") packages=()
for dir in "$x"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# The resources apk serves Robolectric alone, so it carries the tests' merged manifest: the app's, plus the activity that ui-test-manifest adds for createComposeRule.
mkdir -p "$target/manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$root/src/main/AndroidManifest.xml" > "$target/manifest/AndroidManifest.xml"
gen=$target/aapt-r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$target/manifest/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -A "$root/src/main/assets" -F "$target/resources.ap_"
# The committed R.java stays the app's R; the libraries' R classes are compiled from here.
rm -f "$gen/com/quamevio/bastion/module/excheck/R.java"
core=$gen/androidx/core/R.java
sed -i -E 's#^(\s*)public static int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' "$core"
rm -rf "$target/generated-sources/r" && mv "$gen" "$target/generated-sources/r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/manifest/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.quamevio.bastion.module.excheck
PROPS
