#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied into target/aar,
# main ones into target/classes and test-only ones into target/test-classes, then links
# the app's resources with theirs through Debian's aapt into target/arene.apk, compiles
# the libraries' R classes and tells Robolectric where the app is.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/gen"
res=(-S src/main/res)
paquets=()
for aar in "$t"/aar/all/*.aar; do
  n=$(basename "$aar")
  d=$t/aar-x/$n
  unzip -qo "$aar" -d "$d"
  sortie=$t/test-classes
  [ -e "$t/aar/main/$n" ] && sortie=$t/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$j" ] && unzip -qo "$j" -d "$sortie"
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$t/aar"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${paquets[*]}")" -J "$t/gen" -F "$t/arene.apk"
# The app's own R.java is committed, ids and all.
rm "$t/gen/ai/alnovan/arene/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/arene.apk
android_custom_package=ai.alnovan.arene
FIN
