#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes on the class path, then makes R and
# the resource package with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
top=$(pwd)
t=$top/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  for a in "$t/aars/$scope"/*.aar; do
    n=$(basename "$a" .aar)
    [ "$scope" = test ] && [ -e "$t/aars/main/$n.aar" ] && continue
    d=$t/aar/$n
    if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "$a"); fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
  done
done
res() { echo "-S $(ls -d "$t"/aar/*"$1"*/res)"; }
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(res appcompat-v7) $(res coordinatorlayout) $(res recyclerview-v7) \
  $(res support-compat) $(res support-media-compat) $(res glide-4) \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:com.bumptech.glide
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
EOF
