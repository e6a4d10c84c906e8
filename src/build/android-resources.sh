#!/usr/bin/env bash
# Build step (phase generate-sources): explodes the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, and runs Debian's aapt over the app's and the AARs'
# resources. Args: target dir, framework-res.apk.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$target/.." && pwd)
rdirs=() packages=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" && rm -f "$classes/META-INF/MANIFEST.MF"
      done
      # aapt v1 reads neither the <id/> shorthand nor the API 31 attribute android:lStar.
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i \
          -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      rdirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
out=$target/generated-sources/r
mkdir -p "$out"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${rdirs[@]}" --extra-packages "$extra" -J "$out" -F "$target/resources.ap_"
# The app's own R.java is committed; aapt's copy must not be compiled beside it.
rm -f "$out/com/qualafen/passwordmanager/R.java"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.qualafen.passwordmanager
PROPS
