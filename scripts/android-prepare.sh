#!/usr/bin/env bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin in generate-sources):
# unzips the AARs' classes onto the class path, makes their res/ readable for aapt v1, runs aapt
# to generate R.java and the resource apk, and tells Robolectric where both are.
#   android-prepare.sh <basedir> <target> <classes> <test-classes>
set -euo pipefail
base=$1; target=$2; classes=$3; testclasses=$4
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
  echo "android-prepare: aapt, unzip and android-framework-res are needed:" >&2
  echo "  apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$classes" "$testclasses" "$target/generated-sources/r"

# aapt v1 reads the res/ of libraries built for aapt2 once these are rewritten; the meaning stays.
fix_res() {
  local res=$1
  find "$res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} + 2>/dev/null || true
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g'
  find "$res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

# unpack <aar> <classes dir>: once per AAR, then its classes go into the output directory
unpack() {
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then fix_res "$dir/res"; fi
  fi
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out" >/dev/null 2>&1 || true; fi
  if [ -d "$dir/libs" ]; then
    for jar in "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" >/dev/null 2>&1 || true; fi
    done
  fi
  echo "$dir"
}

libdirs=()
for aar in "$target"/aar/*.aar; do
  if [ -f "$aar" ]; then libdirs+=("$(unpack "$aar" "$classes")"); fi
done
for aar in "$target"/aar-test/*.aar; do
  if [ -f "$aar" ]; then unpack "$aar" "$testclasses" >/dev/null; fi
done

# R classes: the app's, plus the library packages whose R some library class reads.
resargs=(-S "$base/src/main/res")
pkgs=()
for dir in "${libdirs[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ]; then
      if { unzip -p "$dir/classes.jar" || true; } | grep -aqF "${pkg//.//}/R\$"; then pkgs+=("$pkg"); fi
    fi
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${resargs[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
EOF
rm -rf "$target"/aar "$target"/aar-test
