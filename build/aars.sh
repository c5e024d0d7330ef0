#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts each unpacked AAR's classes on the class
# paths and makes R and the resource package with Debian's aapt.
#   $1 project folder, $2 target folder
set -euo pipefail
base=$1
target=$2
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/aar-test-classes/com/android/tools" "$gen" "$base/src/main/assets"

# Each AAR is unpacked into a folder of its own, named by its place in the repository, so that
# two AARs of one file name stay apart.
for file in $(cd "$target/aar-files" && find * -name '*.aar'); do
  dir=$aars/${file%.aar}
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -qo "$target/aar-files/$file" -d "$dir"; fi
done

res=(-S "$base/src/main/res")
packages=()
for aar in $(find "$aars" -name AndroidManifest.xml -printf '%h\n' | sort); do
  # Robolectric's own AARs (androidx.test) go on the test class path only.
  case "$aar" in
    "$aars"/androidx/*) dest=$target/aar-test-classes ;;
    *) dest=$target/classes
       [ -d "$aar/res" ] && res+=(-S "$aar/res")
       packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)") ;;
  esac
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  --extra-packages "$extra" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"

cat > "$target/aar-test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.ElraVia.RobertBarron
PROPS
