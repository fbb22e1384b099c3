#!/usr/bin/env bash
# The Android build steps Maven has no plugin for. exec-maven-plugin runs this in generate-sources,
# after maven-dependency-plugin:build-classpath has written the AAR files' paths to
# target/aar/main.txt (compile+runtime scope) and target/aar/test.txt (test-only AARs).
#   0. unzip each AAR into target/aar/{main,test}/<file name>/ (Maven's plexus-archiver has no 'aar'
#      unarchiver) and rewrite the few aapt2-only forms in their res/ to what aapt 1 reads;
#   1. unzip each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
#      target/test-classes (test-only AARs such as androidx.test:monitor): Maven then puts them on the
#      compile and test class paths like the project's own classes;
#   2. aapt 1 (Debian) links src/main/res and every AAR's res/ against Debian's framework-res.apk:
#      target/generated-sources/r/**/R.java for the app's package and for each library package
#      (same ids everywhere), and target/resources.ap_ (resources.arsc + compiled res + manifest);
#   3. writes target/test-classes/com/android/tools/test_config.properties, which points
#      Robolectric (binary resource mode) at the manifest and resources.ap_.
# usage: android-res.sh <project basedir> <build directory>
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: needs Debian's aapt and android-framework-res:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# 0. unzip the AARs, in Maven's class path order (a library before its dependencies)
unpack_aars() { # <list file> <dest dir> [list file to leave out]; prints the unpacked folders, in order
  local f n
  rm -rf "$2"; mkdir -p "$2"
  [ -s "$1" ] || return 0
  { tr ':' '\n' < "$1"; echo; } | while read -r f; do
    [ -n "$f" ] || continue
    if [ -n "${3:-}" ] && tr ':' '\n' < "$3" | grep -qxF -- "$f"; then continue; fi
    n="$2/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$n"
    # the old support library's res clash with androidx's (same attrs, other formats): its classes only
    case "$f" in */com/android/support/*) touch "$n/.no-res" ;; esac
    echo "$n"
  done
}
mapfile -t MAIN_AARS < <(unpack_aars "$OUT/aar/main.txt" "$OUT/aar/main")
mapfile -t TEST_AARS < <(unpack_aars "$OUT/aar/test.txt" "$OUT/aar/test" "$OUT/aar/main.txt")

# AARs are written by AGP for aapt 2; turn its aapt2-only forms into their aapt 1 equivalents:
#   <id name="x"/>                           -> <item type="id" name="x"/>
#   <attr format="float" name="android:x"/>  -> <attr name="android:x"/>  (a framework attr's format can't be redeclared)
#   attr="@id/y" ahead of the "@+id/y" that declares y later in the same file -> attr="@+id/y"
if [ -d "$OUT/aar/main" ]; then
  find "$OUT/aar/main" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
    s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
  find "$OUT/aar/main" -path '*/res/*' -name '*.xml' ! -path '*/res/values*' -print0 \
    | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'
fi

# 1. AAR classes onto the class path
unpack_classes() { # <dest> <aar dir>...
  local dest=$1 d j; shift
  mkdir -p "$dest"
  for d in "$@"; do
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}
unpack_classes "$OUT/classes" "${MAIN_AARS[@]}"
unpack_classes "$OUT/test-classes" "${TEST_AARS[@]}"

# 2. resources: the app's res first (the left-most -S wins), then the AARs in class path order
RES_ARGS=()
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
PKGS=()
for d in "${MAIN_AARS[@]}"; do
  [ -e "$d/.no-res" ] && continue
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  # a library with a non-empty R.txt has classes that read its own R class: generate it (--extra-packages)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
EXTRA=()
[ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FRAMEWORK" \
  -J "$GEN" "${EXTRA[@]}" -F "$OUT/resources.ap_"

# 3. Robolectric: where the manifest and the linked resources are
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
