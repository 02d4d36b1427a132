#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs that Maven copied to target/aar (their classes go to
# target/classes) and runs Debian's aapt over the app's and the AARs' resources, writing the R
# classes to target/generated-sources/r and the resource package to target/runmaster.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
resdirs=() ; pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes 
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes ; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 (API 29) reads older resource syntax only.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"/>##g' {} +
    find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resdirs+=(-S "$d/res"); pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
  --extra-packages "$extra" -I $FW -J $T/generated-sources/r -F $T/runmaster.ap_
# androidx.core reads this field (its attr was removed above for aapt 1).
f=$T/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar $f || sed -i -E \
  's#(public static final int ColorStateListItem_lStar = ([0-9]+);)#\1\n        public static final int ColorStateListItem_android_lStar = \2;#' $f
grep -q ColorStateListItem_android_lStar $f
# aapt 1 lets a later value of the same name in src/main/res/values win silently: refuse duplicates.
dups=$(cat src/main/res/values/*.xml | grep -oE '<(string|style|color|string-array|integer-array|array|dimen|integer|bool|plurals) name="[^"]+"' | sort | uniq -d)
if [ -n "$dups" ]; then echo "duplicate resources: $dups" >&2; exit 1; fi
