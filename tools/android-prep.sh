#!/usr/bin/env bash
# android-prep.sh - AAR + resource step for a plain-Maven Android build tested with Robolectric.
# Called by exec-maven-plugin in the generate-sources phase (see pom.xml). It
#  1. unpacks every AAR that Maven resolved (lists written by dependency:build-classpath),
#  2. extracts classes.jar + libs/*.jar of compile/runtime-scope AARs into target/classes and of
#     test-only AARs into target/test-classes (so kotlinc, javac and surefire all see them,
#     META-INF/*.kotlin_module included),
#  3. rewrites the aapt2-only spellings in the AAR resources that aapt v1 rejects (and, opt-in,
#     references to API 30+ framework resources),
#  4. runs aapt (v1) once over the app res + every AAR res (one merged table), producing the app's
#     R.java, target/android/R.txt and target/android/resources.ap_, then writes an R.java for every
#     library package that has an R.txt, with the ids of the merged table,
#  5. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# Needs: bash, aapt, the JDK's `jar` (or unzip). Usage:
#   android-prep.sh <basedir> <framework-res.apk> <main-aars.txt> <all-aars.txt> <app-package>
set -euo pipefail

BASE=$(cd "$1" && pwd); FRAMEWORK=$2; MAIN_LIST=$3; ALL_LIST=$4; APP_PKG=$5
T=$BASE/target
OUT=$T/android
GEN=$T/generated-sources/aapt
PATCH_NEW_ATTRS=${ANDROID_PREP_PATCH_NEW_ATTRS:-false}   # true: patch API 30+ framework refs (lossy)

command -v aapt >/dev/null || { echo "android-prep: aapt not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-prep: $FRAMEWORK missing (apt-get install -y android-framework-res)" >&2; exit 1; }

rm -rf "$OUT/aars" "$OUT/rtxt" "$OUT/rtxt-missing.txt" "$OUT/resources.ap_" "$GEN"
mkdir -p "$OUT/aars" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unzip_to() { # <zip> <dest>
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

split_list() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }   # build-classpath writes one ':'-joined line, no final newline

declare -A IS_MAIN=()
while read -r a; do IS_MAIN[$a]=1; done < <(split_list "$MAIN_LIST")

RES_ARGS=(); PKGS=(); n=0
# Order = Maven's resolution order (consumers before their dependencies); aapt gives the
# first -S directory the highest priority, so overrides in later libraries win over earlier ones.
while read -r aar; do
  n=$((n+1))
  d=$OUT/aars/$(printf '%03d' $n)-$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip_to "$aar" "$d"
  dest=$T/test-classes; [ -n "${IS_MAIN[$aar]:-}" ] && dest=$T/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip_to "$j" "$dest"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AARs are built with aapt2; rewrite the aapt2-only spellings aapt v1 rejects:
    #  <id name="x"/>                        -> <item type="id" name="x"/>   ("Found tag id where item is expected")
    #  <attr format="float" name="android:y"/> -> <attr name="android:y"/>   ("Attribute "android:y" has already been defined")
    #  <dimen name="x">30%</dimen>           -> <item type="dimen" format="fraction">  ("Fraction types not allowed")
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    #  forward id references "@id/x" (x declared later) -> "@+id/x"  ("No resource found that matches the given name")
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    #  <macro name="m">value</macro> (aapt2 compile-time alias) -> inline value at every @macro/m, drop the macro
    if grep -rqs '<macro name=' "$d/res"; then
      grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$d/res" \
        | sed -E -e 's/[&\\]/\\&/g' -e $'s#<macro name="([^"]+)">([^<]*)</macro>#s\001@macro/\\1\\\\b\001\\2\001g#' > "$OUT/macros.sed"
      find "$d/res" -name '*.xml' -exec sed -i -E -f "$OUT/macros.sed" -e 's#<macro name="[^"]*">[^<]*</macro>##g' {} +
    fi
    if [ "$PATCH_NEW_ATTRS" = true ]; then
      # Opt-in, lossy: aapt v1 + API 29 framework-res cannot resolve framework attrs/resources added in
      # API 30+. android:lStar (androidx.core >= 1.7) inside <declare-styleable> becomes a local attr
      # "android_lStar", so R.styleable.X_android_lStar (read by core/appcompat code) still exists;
      # style items and color-state-list attributes setting android:lStar are dropped; the API 31
      # dynamic colours @android:color/system_* (material >= 1.6, -v31 dirs) become a fixed grey,
      # so the -v31 resources and their R fields survive.
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<attr name="android:lStar"[^/]*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#<item name="android:lStar">[^<]*</item>##g' {} +
      find "$d/res" -name '*.xml' -exec sed -i -E -e 's#@android:color/system_[a-z0-9_]+#\#FF808080#g' \
        -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
    fi
    RES_ARGS+=(-S "$d/res")
  fi
  # an R class is needed only for libraries whose R.txt lists symbols (as with AGP)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -s "$d/R.txt" ]; then
    PKGS+=("$pkg"); mkdir -p "$OUT/rtxt"; cat "$d/R.txt" >> "$OUT/rtxt/$pkg"
  fi
done < <(split_list "$ALL_LIST")

# jar metadata that must not leak into the class directories
for c in "$T/classes" "$T/test-classes"; do
  rm -rf "$c/module-info.class" "$c/META-INF/versions" "$c/META-INF/MANIFEST.MF" "$c"/META-INF/*.SF "$c"/META-INF/*.RSA "$c"/META-INF/*.DSA
done

APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

# One merged resource table: app res first (highest priority), then every AAR's res.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  --custom-package "$APP_PKG" --output-text-symbols "$OUT" \
  -J "$GEN" -F "$OUT/resources.ap_"

# The app keeps its own hand copy of Manifest.java (permission names); drop aapt's.
rm -f "$GEN/${APP_PKG//.//}/Manifest.java"

# R classes of the libraries: each library's own symbols (its R.txt) with the ids of the merged
# table ($OUT/R.txt). Same result as aapt --extra-packages, but ~20x less Java for javac to compile.
for f in "$OUT"/rtxt/*; do
  [ -e "$f" ] || continue
  pkg=$(basename "$f"); mkdir -p "$GEN/${pkg//.//}"
  sort -u "$f" | awk -v pkg="$pkg" -v miss="$OUT/rtxt-missing.txt" '
    FNR == NR { key = $2 " " $3
                if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); M[key] = v } else M[key] = $4
                next }
    { key = $2 " " $3
      if (!(key in M)) { print pkg ": " $0 >> miss; next }
      T[$2] = T[$2] "    public static final " $1 " " $3 " = " M[key] ";\n" }
    END { print "/* generated by android-prep.sh from R.txt */\npackage " pkg ";\n\npublic final class R {\n  private R() {}"
          for (t in T) { print "  public static final class " t " {\n    private " t "() {}"; printf "%s", T[t]; print "  }" }
          print "}" }' "$OUT/R.txt" - > "$GEN/${pkg//.//}/R.java"
done
if [ -s "$OUT/rtxt-missing.txt" ]; then  # stale entries of libraries built against other versions
  echo "android-prep: note: $(wc -l < "$OUT/rtxt-missing.txt") library R.txt symbols are not in the merged table (see $OUT/rtxt-missing.txt)" >&2
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prep: $n AARs, $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for $APP_PKG + ${#PKGS[@]} library packages"
