#!/usr/bin/env bash
# Unzips the AARs' classes, links src/main/res into target/app.apk for Robolectric and writes the
# libraries' R classes; the committed R.java stays the app's R, its ids pinned by a public.xml.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf lib pub gen && mkdir -p lib pub/values gen classes test-classes
res=() pkgs=()
for a in aar/*/*.aar; do
  n=lib/$(basename "$a" .aar) out=classes
  [[ $a == aar/test/* ]] && out=test-classes
  unzip -qo "$a" -d "$n"
  # The stand-in GoBackend in stubs/ takes the place of the library's.
  x=() && [[ $n == *wireguard* ]] && x=(-x 'com/wireguard/android/backend/GoBackend*')
  [ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d $out "${x[@]}"
  [ $out = test-classes ] && continue
  if [ -d "$n/res" ]; then
    find "$n/res" -name '*.xml' -exec sed -i -E 's|<id name=|<item type="id" name=|; /android:lStar/d' {} +
    res+=(-S "$n/res")
  fi
  [ -s "$n/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$n/AndroidManifest.xml" | cut -d'"' -f2)")
done
awk '/static final class/ { type = $5 }
  /public static int/ { name = $4; id = $6; sub(";", "", id); if (type == "style") gsub("_", ".", name)
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", type, name, id }
  BEGIN { print "<resources>" } END { print "</resources>" }' ../src/main/java/app/obroria/vpn/R.java > pub/values/public.xml
# API 29's aapt does not know these attributes; src/main/AndroidManifest.xml keeps them.
grep -vE 'dataExtractionRules|localeConfig' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S pub -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F app.apk
rm gen/app/obroria/vpn/R.java
