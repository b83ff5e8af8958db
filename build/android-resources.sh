#!/usr/bin/env bash
# Packages the Android side of the build, which Maven itself does not know:
# puts the classes of every AAR on the class path, merges the library manifests into the app's,
# and runs Debian's aapt over the app's and the libraries' resources. It makes R.java for the app
# and every library, target/resources.ap_, and the test_config.properties that Robolectric reads.
# Usage (from the pom): build/android-resources.sh <target dir> <framework-res.apk> <merger class path>
set -euo pipefail
target=$1 framework=$2 merger=$3
app_package=jp.co.cyvatro.sbitoshinapp
exploded=$target/aar/exploded
rm -rf "$exploded" "$target/generated-sources/r"
mkdir -p "$exploded" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=() libs=() packages=()
for scope in main test; do
  classes=$target/classes
  [ $scope = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    dir=$exploded/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ $scope = test ] && continue
    if [ -d "$dir/res" ]; then
      # aapt 1 reads neither <id name=…/> nor the android:lStar attribute of newer libraries.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
      res_args+=(-S "$dir/res")
    fi
    libs+=("$dir/AndroidManifest.xml")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

manifest=$target/AndroidManifest.xml
application_id=$(sed -n 's/.*APPLICATION_ID = "\([^"]*\)".*/\1/p' src/main/java/${app_package//.//}/BuildConfig.java)
java -cp "$merger" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
  --libs "$(IFS=:; echo "${libs[*]}")" --property PACKAGE="$application_id" \
  --out "$manifest" > "$target/manifest-merger.log" 2>&1 \
  || { cat "$target/manifest-merger.log"; exit 1; }

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -S src/main/res "${res_args[@]}" \
  --custom-package "$app_package" --extra-packages "$extra" -I "$framework" \
  -F "$target/resources.ap_" -J "$target/generated-sources/r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS
