#!/usr/bin/env bash
# Build step (generate-sources): unzips the AARs onto the class path, makes R and the resource apk
# with Debian's aapt, generates the view bindings, and writes Robolectric's test config.
set -e
cd "$(dirname "$0")/.."
P=vpn.free.southvpn.netvpn.org
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/binding" "$T/binding-work"
mkdir -p "$T/aar-x" "$T/classes/META-INF" "$T/generated-sources/r" "$T/generated-sources/binding" "$T/classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar) d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
    for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      unzip -p "$jar" "$m" > "$T/classes/META-INF/$n-$(basename "$m")"
    done
  done
  if [ -d "$d/res" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/aar"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
mvn -q -B -f build/binding-pom.xml dependency:build-classpath -Dmdep.outputFile="$T/binding-cp.txt"
java -cp "$(cat "$T/binding-cp.txt")" build/BindingGen.java $P "$PWD/src/main/res" "$T/generated-sources/binding" "$T/binding-work"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$P
PROPS
