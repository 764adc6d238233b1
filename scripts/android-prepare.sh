#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
# 1. unpacks every AAR that Maven copied to target/aar-files into target/aar/<name>/ and
#    puts its classes into target/classes, where
#    Maven has them on the compile and test class paths;
# 2. makes R (for the manifest package, the app's other packages and every AAR package
#    with resources) and target/resources.ap_ for Robolectric with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"

for file in "$target"/aar-files/*.aar; do
  aar="$target/aar/$(basename "$file" .aar)/"
  [ "$aar" -nt "$file" ] && continue
  rm -rf "$aar"; mkdir -p "$aar"
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  done
done

res_args=(-S src/main/res)
packages="galdeto.asign.client:no.galdeto.basicasigns"
for aar in "$target"/aar/*/; do
  [ -d "$aar"res ] || continue
  res_args+=(-S "$aar"res)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"
