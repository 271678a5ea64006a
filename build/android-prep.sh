#!/usr/bin/env bash
# android-prep.sh MODE BASEDIR TARGET [FRAMEWORK_RES_APK]
#  MODE=main: explode target/aar/main-files/*.aar (copied there by maven-dependency-plugin) into
#             target/aar/main/<name>/, unzip their classes.jar + libs/*.jar into target/classes,
#             then run aapt: R.java for the app package and for every library package that has
#             resources (--extra-packages), and the binary resources apk (-F) that Robolectric reads.
#  MODE=test: explode target/aar/test-files/*.aar, unzip their classes into target/test-classes.
set -euo pipefail
mode=$1; basedir=$2; target=$3; framework=${4:-/usr/share/android-framework-res/framework-res.apk}

unz() { # unz ZIP DESTDIR: extract everything (unzip if installed, else the JDK's jar)
  local zip=$1 dest=$2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then unzip -qqo "$zip" -d "$dest"
  else (cd "$dest" && jar xf "$zip"); fi
}

add_classes() { # add_classes JAR CLASSESDIR: merge a jar's content into a class directory
  local jar=$1 classes=$2 tmp
  tmp=$(mktemp -d)
  unz "$jar" "$tmp"
  rm -f "$tmp/META-INF/MANIFEST.MF"
  # keep META-INF/*.kotlin_module (Kotlin needs them to see the library's top-level functions);
  # concatenate META-INF/services/* instead of letting one library's file overwrite another's
  if [ -d "$tmp/META-INF/services" ]; then
    mkdir -p "$classes/META-INF/services"
    for f in "$tmp"/META-INF/services/*; do cat "$f" >> "$classes/META-INF/services/$(basename "$f")"; echo >> "$classes/META-INF/services/$(basename "$f")"; done
    rm -rf "$tmp/META-INF/services"
  fi
  cp -r "$tmp/." "$classes/"
  rm -rf "$tmp"
}

explode() { # explode FILESDIR OUTDIR CLASSESDIR
  local files=$1 out=$2 classes=$3
  rm -rf "$out"; mkdir -p "$out" "$classes"
  shopt -s nullglob
  for f in "$files"/*.aar; do
    local d=$out/$(basename "$f" .aar)
    unz "$f" "$d"
    rm -f "$d/lint.jar" "$d/baseline-prof.txt"
    [ -f "$d/classes.jar" ] && add_classes "$d/classes.jar" "$classes"
    for j in "$d"/libs/*.jar; do add_classes "$j" "$classes"; done
  done
  shopt -u nullglob
}

case $mode in
  test) explode "$target/aar/test-files" "$target/aar/test" "$target/test-classes"; exit 0 ;;
  main) explode "$target/aar/main-files" "$target/aar/main" "$target/classes"
        # the sources that are compiled: src/main/java less the files that build/excluded-sources.txt names
        rm -rf "$target/main-sources"; mkdir -p "$target/main-sources"
        tar -C "$basedir/src/main/java" --exclude-from="$basedir/build/excluded-sources.txt" -cf - . | tar -C "$target/main-sources" -xf - ;;
  *) echo "usage: $0 main|test BASEDIR TARGET [framework-res.apk]" >&2; exit 2 ;;
esac

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }

# aapt (v1) predates some resource syntax that AGP/aapt2 writes into AARs: rewrite it in the exploded copies.
# 1) <id name="x"/>  ->  <item name="x" type="id"/>
values=("$target"/aar/main/*/res/values*/*.xml)
[ -e "${values[0]}" ] || values=()
for v in "${values[@]}"; do
  perl -pi -e 's#<id\s+name="([^"]+)"\s*(/>|>\s*</id>)#<item name="$1" type="id"/>#g' "$v"
done
# 2) framework attributes newer than framework-res.apk (API 29), e.g. android:lStar (API 31):
#    in a <declare-styleable> they become a local attr android_X_compat (its R index field gets the
#    original name again below, so library code finds R.styleable.Foo_android_X); style items setting
#    them are dropped.
fwattrs=$target/aar/framework-attrs.txt
aapt dump resources "$framework" 2>/dev/null | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*/##' | sort -u > "$fwattrs"
unknown=()
if [ ${#values[@]} -gt 0 ]; then
  mapfile -t unknown < <(grep -ohE 'name="android:[A-Za-z0-9_]+"' "${values[@]}" | sed -E 's/name="android:([^"]+)"/\1/' | sort -u | comm -23 - "$fwattrs")
fi
for x in "${unknown[@]}"; do
  echo "android-prep: android:$x is not in $(basename "$framework"); using a local stand-in" >&2
  for v in "${values[@]}"; do
    perl -ni -e 'next if /<item\s+name="android:'"$x"'"/; s#<attr\s+name="android:'"$x"'"\s*/>#<attr name="android_'"$x"'_compat" format="reference|string|color|float|integer|boolean|dimension|fraction"/>#g; print' "$v"
  done
done

gen=$target/generated-sources/r
apk=$target/resources.ap_
assets=$target/merged-assets
rm -rf "$gen" "$assets"; mkdir -p "$gen" "$assets"

res_args=(-S "$basedir/src/main/res")
extra=()
for aar in "$target"/aar/main/*/; do
  aar=${aar%/}
  [ -f "$aar/AndroidManifest.xml" ] || continue
  pkg=$(tr '\n' ' ' < "$aar/AndroidManifest.xml" | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
  # a library with a non-empty R.txt has code that reads its own R class
  if [ -s "$aar/R.txt" ] && [ -n "$pkg" ]; then extra+=("$pkg"); fi
  if [ -d "$aar/assets" ]; then cp -r "$aar/assets/." "$assets/"; fi
done
if [ -d "$basedir/src/main/assets" ]; then cp -r "$basedir/src/main/assets/." "$assets/"; fi
extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

set -x
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$assets" \
  -I "$framework" \
  -J "$gen" \
  --extra-packages "$extra_csv" \
  -F "$apk"
set +x
# give the stand-ins' styleable index fields their original names too
if [ ${#unknown[@]} -gt 0 ]; then
  find "$gen" -name R.java -exec perl -pi -e 's/^(\s*)public static (final )?int (\w+?)_android_(\w+)_compat\s*=\s*(\w+);/$&\n$1public static $2int $3_android_$4=$5;/' {} +
fi
