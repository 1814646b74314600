#!/usr/bin/env bash
# Build step run by the pom (generate-sources): the AARs' classes onto the classpath, every R class and
# target/resources.ap_ from Debian's aapt, and Robolectric's test_config.properties.
# $1 = the build directory (default target).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
t=${1:-target}
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
res=(); pkgs=()
for a in $t/aars/*.aar $t/test-aars/*.aar; do
  [ -d "${a%.aar}" ] || unzip -qo "$a" -d "${a%.aar}"
done
for d in $t/aars/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a pre-AndroidX support AAR (android.support.*): its resources are AndroidX's under the old package, which aapt v1
  # won't take twice (attrs "already defined"), and so are its copies of AndroidX classes: it gets only its R class
  old=(); [[ $pkg == android.support.* ]] && old=('androidx/*')
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' "${old[@]}"
  [ -d "$d/res" ] && [ ${#old[@]} = 0 ] && res+=(-S "$d/res")
  [ -n "$pkg" ] && [ -d "$d/res" ] && pkgs+=("$pkg")
done
for d in $t/test-aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/test-aars/classes -x 'META-INF/*'
done
extra=$(IFS=:; echo "${pkgs[*]}"):com.amap.api.navi
assets=001_app/src/main/assets
mkdir -p $t/generated-sources/r "$assets"
aapt package -f -m --auto-add-overlay -M 001_app/src/main/AndroidManifest.xml -S 001_app/src/main/res "${res[@]}" \
  -A "$assets" -I "$fw" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
conf=$t/test-classes/com/android/tools
mkdir -p $conf
cat > $conf/test_config.properties <<PROPS
android_merged_manifest=$root/001_app/src/main/AndroidManifest.xml
android_resource_apk=$(cd $t && pwd)/resources.ap_
android_merged_assets=$root/$assets
android_custom_package=com.ixrilor.fenxiao
PROPS
