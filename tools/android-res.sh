#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) from the project root.
#   $1 = file written by dependency:build-classpath (includeTypes=aar, includeScope=runtime): the
#        main AARs, ':'-separated, in Maven's class-path order (nearest first).
#   $2 = (optional) the same for test-only AARs (excludeScope=runtime), e.g. androidx.test:monitor
#        that Robolectric brings: their classes go into target/test-classes, their res are ignored.
# Does what the Android Gradle plugin would do for a local unit test:
#   1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes, so they are on
#      the compile and the test class path;
#   2. runs aapt once over the app's res/ and every library's res/: R.java for the app package and,
#      through --extra-packages, for each library package that has resources; plus target/resources.ap_
#      (compiled resources + manifest) for Robolectric's binary resource mode;
#   3. writes com/android/tools/test_config.properties into target/test-classes; Robolectric 4.18.1
#      reads android_merged_manifest, android_resource_apk and android_custom_package from it
#      (assets are read from the resource apk, so they are packed into it with -A).
set -euo pipefail

LIST=${1:?usage: android-res.sh target/aars.txt [target/test-aars.txt]}
TEST_LIST=${2:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=${3:-target}
MANIFEST=src/main/AndroidManifest.xml

command -v "$AAPT" >/dev/null 2>&1 || { echo "android-res.sh: '$AAPT' not found; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing; run: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null 2>&1 || { echo "android-res.sh: unzip not found; run: apt-get install -y unzip" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/merged-assets" "$T/test-classes/com/android/tools"

res_args=()
pkgs=()
IFS=':' read -r -a aars <<< "$(tr -d '\r\n' < "$LIST")"
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d="$T/aar/$name"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d "$T/classes"
  fi
  if [ -d "$d/libs" ]; then
    for j in "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
    done
  fi
  if [ -d "$d/assets" ]; then
    cp -r "$d/assets/." "$T/merged-assets/"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AAPT2-only syntax that Debian's aapt (v1) rejects:
    #  <id name="x"/>                        -> <item type="id" name="x"/>
    #  <attr format="f" name="android:x"/>   -> <attr name="android:x"/>  (re-declared framework attr)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    #  forward references "@id/x" (x declared later in the file) -> "@+id/x"
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"

if [ -n "$TEST_LIST" ] && [ -s "$TEST_LIST" ]; then
  IFS=':' read -r -a test_aars <<< "$(tr -d '\r\n' < "$TEST_LIST")"
  mkdir -p "$T/test-classes"
  for aar in "${test_aars[@]}"; do
    [ -n "$aar" ] || continue
    d="$T/aar/test-$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$T/test-classes"; fi
  done
  rm -f "$T/test-classes/META-INF/MANIFEST.MF"
fi
# the app's own assets win over the libraries'
if [ -d src/main/assets ]; then
  cp -r src/main/assets/. "$T/merged-assets/"
fi

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)
extra=$(printf '%s\n' "${pkgs[@]}" | { grep -vxF "$app_pkg" || true; } | sort -u | paste -sd: -)
extra_args=()
[ -n "$extra" ] && extra_args=(--extra-packages "$extra")

app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)

# first -S wins: the app's res, then the libraries in class-path order
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${app_res[@]}" "${res_args[@]}" \
  -A "$T/merged-assets" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  "${extra_args[@]}" \
  -F "$T/resources.ap_" \
  2> >(grep -v 'libpng warning: iCCP' >&2)

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/$MANIFEST
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=$app_pkg
EOF
echo "android-res.sh: ${#aars[@]} AARs, R for $app_pkg + $(echo "$extra" | tr ':' '\n' | grep -c . || true) library packages"
