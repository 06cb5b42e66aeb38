#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars into
# target/classes, compiles the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ and the R classes, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=(com.braririo.service.sdk)
for a in "$T"/aars/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # Debian's aapt (API 29) reads an older syntax than some AARs use.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# the SDK example's script (examples/assets) is the only asset
assets=()
[ -d examples/assets ] && assets=(-A examples/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lannorio.anywheredoor
CFG
