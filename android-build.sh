#!/usr/bin/env bash
# Android steps of the Maven build; exec-maven-plugin runs it in generate-sources with $1 = ${project.build.directory}.
#  1. unpack the AARs that maven-dependency-plugin copied to target/aar; their classes go to target/classes
#  2. aapt: app res + every AAR's res -> target/resources.ap_ and R.java for the app and each AAR package
#     (stubs/assets: the board's files that the app copies, packaged as assets)
#  3. aidl: src/main/aidl -> Java
#  4. com/android/tools/test_config.properties on the test class path, so Robolectric finds manifest + resources
set -euo pipefail
T=$1
BASE=$(cd "$(dirname "$0")" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/android
EXPLODED=$T/aar-exploded
MANIFEST=$BASE/src/main/AndroidManifest.xml

# Debian packages: install what is missing (as root), else say what to install
missing=()
command -v aapt >/dev/null || missing+=(aapt)
command -v aidl >/dev/null || missing+=(aidl)
command -v unzip >/dev/null || missing+=(unzip)
[ -f $FW ] || missing+=(android-framework-res)
if [ ${#missing[@]} -gt 0 ]; then
  if [ "$(id -u)" = 0 ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends "${missing[@]}"
  else
    echo "missing Debian packages; run: sudo apt-get install -y ${missing[*]}" >&2; exit 1
  fi
fi

rm -rf "$GEN" "$EXPLODED"
mkdir -p "$GEN" "$EXPLODED" "$T/classes" "$T/test-classes/com/android/tools" "$T/board/hddata"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$EXPLODED/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
    # aapt (v1) rejects aapt2's <id name="x"/> shorthand (lifecycle 2.3, savedstate 1.1): write <item type="id" .../>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")   # overlays: the app's own res (first -S) wins
  fi
  if [ -s "$d/R.txt" ]; then   # the AAR's code uses <its package>.R: have aapt generate that class too
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/aar" "$T/classes/module-info.class"   # copied afresh next build, so a changed version leaves no stale AAR

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I $FW -S "$BASE/src/main/res" "${res[@]}" -A "$BASE/stubs/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"

if [ -d "$BASE/src/main/aidl" ]; then
  # a file that only declares "parcelable Foo;" produces no code
  { grep -rLZ --include='*.aidl' -E '^[[:space:]]*parcelable[[:space:]]+[A-Za-z0-9_.]+[[:space:]]*;' "$BASE/src/main/aidl" || true; } \
    | xargs -0 -r aidl --lang=java -I"$BASE/src/main/aidl" -o"$GEN"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EOT
