#!/usr/bin/env bash
# Usage: android-res.sh <basedir> <build-dir>. Runs in generate-sources after dependency:copy-dependencies
# put the AARs in <build>/aar/{main,test}/. Unzips them, puts their classes.jar contents in
# <build>/aar-classes and its jar (main) or <build>/test-classes (test), runs aapt (R.java for the app, com.ixlalor.media
# and every AAR package -> <build>/generated-sources/r, resources -> <build>/app.ap_), turns the .aidl
# files of src/main/aidl into Java (-> <build>/generated-sources/aidl) and writes Robolectric's
# com/android/tools/test_config.properties (4.18.1 reads only the three keys below).
set -euo pipefail
base=$1; out=$2
gen=$out/generated-sources/r
aidl_gen=$out/generated-sources/aidl
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res aidl" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# classes of deleted or moved sources must not linger: kotlinc reads its own output dir
rm -rf "$gen" "$aidl_gen" "$out/classes" "$out/test-classes" "$out/aar-classes"
mkdir -p "$gen" "$aidl_gen" "$out/classes" "$out/aar-classes" "$out/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res")
# the code imports com.ixlalor.media.R beside the app's own R
pkgs=(com.ixlalor.media)
for scope in main test; do
  # main AAR classes stay out of kotlinc's output dir (its class reader misses their nested types
  # there); kotlinc reads them as a jar on its module path, resources copy them into classes for javac
  dest=$out/aar-classes; [ $scope = test ] && dest=$out/test-classes
  for a in "$out/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # keep META-INF/*.kotlin_module: kotlinc needs it for top-level functions of -ktx AARs
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # Debian's aapt rejects the bare <id name="x"/> tag of some AARs
      find "$d/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$d/res")
      pkgs+=("$(manifest_pkg "$d/AndroidManifest.xml")")
    fi
  done
done
rm -f "$out/aar-classes/META-INF/MANIFEST.MF" "$out/test-classes/META-INF/MANIFEST.MF"
rm -f "$out/aar-classes.jar"; (cd "$out/aar-classes" && jar cf "$out/aar-classes.jar" .)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -J "$gen" -F "$out/app.ap_" ${extra:+--extra-packages "$extra"}

# AIDL interfaces of src/main/aidl -> Java
command -v aidl >/dev/null || { echo "aidl missing: apt-get install -y aidl" >&2; exit 1; }
while IFS= read -r f; do
  # a parcelable declaration only serves the imports of the interfaces
  grep -qE '^\s*(oneway\s+)?interface\s' "$f" || continue
  aidl -I"$base/src/main/aidl" -o"$aidl_gen" "$f"
done < <(find "$base/src/main/aidl" -name '*.aidl' | sort)

{
  echo "android_merged_manifest=$manifest"
  echo "android_resource_apk=$out/app.ap_"
  echo "android_custom_package=$(manifest_pkg "$manifest")"
} > "$out/test-classes/com/android/tools/test_config.properties"
echo "android-res: R for $(manifest_pkg "$manifest") + ${#pkgs[@]} other packages"
