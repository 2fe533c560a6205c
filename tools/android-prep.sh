#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AARs to target/aar/{compile,test}/.
#  1. unzips each AAR; its classes.jar and libs/*.jar go into target/classes (main AARs) or
#     target/test-classes (test AARs), so kotlinc, javac, surefire and exec see them
#     (after changing the AAR list run `mvn clean`, or old classes stay there);
#  2. compiles app + library res with aapt into target/resources.ap_ and writes an R.java for
#     every library package (target/generated-sources/aapt-r); aapt's own app R goes to
#     target/aapt-r.txt only, and the committed R.java is checked against it;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=$BASE/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
X=$T/aar-x
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. AAR classes --------------------------------------------------------------------------
rm -rf "$X" "$T/kotlin-modules.txt"; mkdir -p "$X"
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$out"
      unzip -Z1 "$j" | grep '\.kotlin_module$' >> "$T/kotlin-modules.txt" || true
    done
  done
done
# all classes share one directory: two libraries with the same META-INF/x.kotlin_module would
# silently lose one library's top-level functions
dups=$(sort "$T/kotlin-modules.txt" | uniq -d)
[ -z "$dups" ] || { echo "kotlin_module name clash between AARs: $dups" >&2; exit 1; }

# 2. resources ----------------------------------------------------------------------------
# Library res may name framework attributes newer than the API 29 framework-res aapt knows
# (e.g. android:lStar): drop those items/attributes, and turn <attr name="android:X"/> in a
# declare-styleable into a local attr "android_X" so R.styleable.Foo_android_X still exists.
aapt dump resources "$FW" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's|android:attr/||' | sort -u > "$T/framework-attrs.txt"
grep -rhoE '(name="android:[A-Za-z0-9_]+"|[[:space:]]android:[A-Za-z0-9_]+=)' "$X"/*/res 2>/dev/null \
  | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u \
  | comm -23 - "$T/framework-attrs.txt" > "$T/unknown-attrs.txt" || true
while read -r a; do
  [ -n "$a" ] || continue
  echo "patching library res: android:$a is unknown to $(basename "$FW")"
  grep -rlE "android:$a\b" "$X"/*/res | xargs sed -i -E \
    -e "s#<attr name=\"android:$a\"[^/]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" \
    -e "/<item name=\"android:$a\"/d" \
    -e "s#[[:space:]]android:$a=\"[^\"]*\"##g"
done < "$T/unknown-attrs.txt"
# AAR values are written for aapt2; aapt only knows the long form of <id name="x"/>
grep -rlE '<id name=' "$X"/*/res | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

RES_ARGS=(); [ -d "$BASE/src/main/res" ] && RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$X"/*; do
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
GEN=$T/generated-sources/aapt-r
rm -rf "$GEN" "$T/aapt-out"; mkdir -p "$GEN" "$T/aapt-out"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" -m -J "$GEN" --output-text-symbols "$T/aapt-out" \
  -F "$T/resources.ap_"
# aapt's app R must not clash with the committed one: keep only its symbol list
rm -f "$GEN/${APP_PKG//.//}/R.java"
mv "$T/aapt-out/R.txt" "$T/aapt-r.txt"

# the committed R.java must agree with the table aapt built (pinned by res/values/public.xml);
# R.java also names resources that no code uses (app widgets): those are not shipped
RJ=$BASE/src/main/java/${APP_PKG//.//}/R.java
awk 'NR==FNR { if ($1=="int") id[$2" "$3]=$4; next }
     /static final class/ { t=$5 }
     /public static (final )?int [A-Za-z0-9_]+ = [0-9]+;/ {
       n=$0; sub(/.*int /,"",n); v=n; sub(/ =.*/,"",n); sub(/.*= /,"",v); sub(/;.*/,"",v)
       k=t" "n; total++
       if (!(k in id)) { unshipped++; next }
       else if (id[k] != sprintf("0x%08x", v)) { printf "R.java: %s = 0x%08x but aapt gave %s (pin it in public.xml)\n", k, v, id[k]; bad++ }
     }
     END { if (bad) exit 1; print "R.java: " total - unshipped " shipped ids match aapt (" unshipped " not shipped)" }' "$T/aapt-r.txt" "$RJ" \
  || [ "${R_CHECK:-fail}" = warn ]

# 3. Robolectric's build-system properties -----------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
