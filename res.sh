#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes into target/classes, their res/ for
# Debian's aapt, which links them with src/main/res into R.java and the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-res generated-sources/r && mkdir -p aar-res classes/com/android/tools generated-sources/r
packages=() res=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar) dir=aar-res/$name
  unzip -qo "$aar" classes.jar 'libs/*.jar' R.txt AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  if [ -d "$dir/res" ]; then
    # aapt 10 reads neither <id> tags, format= on android: attributes, nor API 31's android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && packages+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.apk
cat > classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.apk
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_custom_package=com.example.teste123
PROPS
