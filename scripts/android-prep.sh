#!/usr/bin/env bash
# Does the Android steps that Maven has no plugin for, from the AARs that Maven resolved
# (maven-dependency-plugin:list wrote them, with scope and local path, to target/aar/aars.txt):
#  1. unpacks each AAR once (target/aar/unpacked/<group>_<artifact>-<version>/)
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes (compile/runtime AARs)
#     or target/test-classes (test-scope AARs) so that kotlinc, javac and surefire see them
#  3. copies the compile/runtime AARs' res/ to target/android/libres/ and rewrites what Debian's
#     aapt (v1, API 29 framework) rejects (res-filter.pl)
#  4. runs aapt: R.java for the app and for every library package with resources (same ids),
#     target/android/resources.ap_ (binary resources for Robolectric); compiles R into target/classes
#  0. (always) copies src/main/java and stubs/ to target/src-main, minus the files that
#     scripts/kept-out.txt lists (the first-commit files kept out of the build; README says why)
# Skips steps 1-4 when their inputs did not change; when they did, it empties target/classes and
# target/test-classes first (so no class of a removed AAR stays, and code that inlined R ids recompiles).
# Usage: android-prep.sh <project basedir> <app package> [<build directory>, default basedir/target]
set -euo pipefail
BASE=$(cd "$1" && pwd); APP_PKG=$2
T=${3:-$BASE/target}; LIST=$T/aar/aars.txt; UNP=$T/aar/unpacked; OUT=$T/android
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
[ -f "$LIST" ] || { echo "$LIST missing (maven-dependency-plugin:list)" >&2; exit 1; }

SRC=$T/src-main
rm -rf "$SRC"; mkdir -p "$SRC"
cp -rp "$BASE/src/main/java/." "$SRC/"
[ -d "$BASE/stubs" ] && cp -rp "$BASE/stubs/." "$SRC/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/scripts/kept-out.txt" | while read -r f; do
  [ -n "$f" ] || continue
  [ -e "$SRC/$f" ] || { echo "kept-out.txt: no such file or folder: $f" >&2; exit 1; }
  rm -rf "${SRC:?}/$f"
done
find "$SRC" -type f ! -name '*.java' ! -name '*.kt' -delete

# "   group:artifact:aar:version:scope:/path/x.aar" -> "scope /path/x.aar group_artifact-version"
AARS=$(sed -n -E 's/^ *([^: ]+):([^: ]+):aar:([^: ]+):([a-z]+):(.*\.aar).*$/\4 \5 \1_\2-\3/p' "$LIST" | sort -k3)
FP=$( { echo "$APP_PKG"; echo "$AARS"; find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/scripts" -type f -printf '%p %T@\n' | sort; } | md5sum | cut -d' ' -f1)
STAMP=$OUT/.stamp
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$FP" ] && [ -f "$OUT/resources.ap_" ] && [ -f "$T/classes/.aar-classes" ]; then
  echo "android-prep: up to date"; exit 0
fi
rm -rf "$T/classes" "$T/test-classes" "$OUT"
mkdir -p "$UNP" "$OUT/libres" "$T/classes" "$T/test-classes"

unz() { if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
RES_ARGS=(); PKGS=()
while read -r scope path name; do
  [ -n "$name" ] || continue
  d=$UNP/$name
  if [ ! -f "$d/.done" ]; then rm -rf "$d"; mkdir -p "$d"; unz "$path" "$d"; touch "$d/.done"; fi
  if [ "$scope" = test ]; then dest=$T/test-classes; else dest=$T/classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$dest"; done
  [ "$scope" = test ] && continue          # test-only AARs (androidx.test...) bring no resources
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$OUT/libres/$name"; RES_ARGS+=(-S "$OUT/libres/$name")
  fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done <<< "$AARS"
touch "$T/classes/.aar-classes"

# aapt v1 + API 29 framework: drop resource folders for API 30+ (material's color-v31, values-v31,
# values-v34 name @android:color/system_* etc.), rewrite aapt2-only syntax (see res-filter.pl)
find "$OUT/libres" -mindepth 2 -maxdepth 2 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
find "$OUT/libres" -name '*.xml' -print0 | perl "$BASE/scripts/res-filter.pl"

GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | { grep -vx "$APP_PKG" || true; } | paste -sd: -)
# The first -S wins on duplicates: the app's res first.
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --custom-package "$APP_PKG" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null
# core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar, whose attr
# (API 31) res-filter.pl had to drop: alias it to the library's own lStar attribute
for r in $(grep -rl 'ColorStateListItem_lStar' "$GEN"); do
  perl -0pi -e 's/(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)/$1\n        public static final int ColorStateListItem_android_lStar = $2;/' "$r"
done
# Compile R here, once per resource change (~26 packages x ~6k fields): kotlinc and javac then
# read class files instead of re-parsing megabytes of R.java on every build.
find "$GEN" -name R.java -print0 | xargs -0 perl -0pi -e 's#/\*\*.*?\*/\s*##gs'   # drop aapt's javadoc
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(find "$GEN" -name R.java)
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
echo "$FP" > "$STAMP"
echo "android-prep: $(echo "$AARS" | wc -l) AARs; R for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | grep -c .) library packages"
