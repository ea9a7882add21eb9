#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar-files: its classes (and libs/*.jar) go into
# target/classes, which is on the compile and test class path. Then links src/main/res with every unpacked AAR's res/ (Debian's aapt, against framework-res.apk):
# writes R.java for the app, for each AAR's package and for the packages the code imports R from,
# and the resource package (target/resources.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
fw=/usr/share/android-framework-res/framework-res.apk
for f in "$out"/aar-files/*.aar; do
  d="$out/aar/$(basename "$f" .aar)"
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  # Debian's aapt is aapt1 and framework-res.apk is API 29: rewrite aapt2's <id/> tags, drop the
  # format of android: attrs that a styleable redeclares, and the framework attributes newer than 29
  # (android:lStar becomes an own attr android_lStar, so core's R keeps ColorStateListItem_android_lStar)
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#' \
    -e '/"android:[a-zA-Z]*SplashScreen[a-zA-Z]*"/d'
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
done
res=()
pkgs=(app com.umeng.umzid)
for d in "$out"/aar/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # an R that the first commit holds itself is not generated again
  [ -n "$p" ] && [ ! -f "src/main/java/${p//.//}/R.java" ] && pkgs+=("$p")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
done
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$fw" -J "$out/generated-sources/r" --extra-packages "$extra" \
  -F "$out/resources.ap_"
