#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml). Arguments: the files of src/main/java that
# stay out of the build (the pom's excluded.sources). It
#  1. copies src/main/java without them into target/main-src, which both compilers read;
#  2. unpacks the AndroidX AARs that maven-dependency-plugin copied into target/aar, putting each
#     classes.jar's classes into target/classes;
#  3. links src/main/res with the AARs' resources through Debian's aapt v1 into target/resources.ap_
#     and R.java files under target/generated-sources/r;
#  4. writes Robolectric's test_config.properties that points at the linked resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "gen-res.sh: Debian's aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

rm -rf "$t/main-src"
cp -r "$base/src/main/java" "$t/main-src"
for f in $*; do rm -f "$t/main-src/$f"; done

mkdir -p "$t/classes" "$t/aar-x"
res_dirs=()
pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/MANIFEST.MF'; fi
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# core >= 1.7 names android:lStar (API 31), which Debian's framework-res (API 29) lacks.
extra="$t/fw-extra"
if [ ! -f "$extra/fw-extra.apk" ]; then
  mkdir -p "$extra/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
  cat > "$extra/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra/fw-extra.apk"
fi

app_res=(-S "$base/src/main/res")
if [ -d "$base/stubs/res" ]; then app_res+=(-S "$base/stubs/res"); pkgs+=(net.fenvaro.promotionsdk); fi
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
rm -rf "$t/generated-sources/r" "$t/resources.ap_"; mkdir -p "$t/generated-sources/r"
extra_pkgs=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" -I "$extra/fw-extra.apk" \
  "${app_res[@]}" "${res_dirs[@]}" "${assets[@]}" --extra-packages "$extra_pkgs" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>&1 | grep -v -e 'ResourceType W' -e '^$' || true
[ -f "$t/resources.ap_" ] && [ -n "$(find "$t/generated-sources/r" -name R.java | head -1)" ] || { echo "gen-res.sh: aapt failed" >&2; exit 1; }

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cn.fenvaro.tools.soundmeter
PROPS
