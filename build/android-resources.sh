#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root. Unpacks the AARs that dependency:copy-dependencies put in
# target/aar, puts their classes on the class path (target/classes), and links the app's, Capacitor's and every AAR's
# res folder in one run of Debian's aapt into target/resources.ap_, which Robolectric reads through
# com/android/tools/test_config.properties. The library R classes go to target/generated-sources/r; aapt's R.java for
# com.fenteza.tw is dropped, since the committed R.java stays.
set -euo pipefail
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
gen=$target/generated-sources/r
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt rejects <id name=...> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"
rm "$gen/com/fenteza/tw/R.java"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.fenteza.tw
PROPERTIES
