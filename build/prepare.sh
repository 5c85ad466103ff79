#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class paths, builds the resource package and the R classes with aapt,
# tells Robolectric where they are, and makes the stub portal's key pair.
set -euo pipefail
FRAMEWORK=$1
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/stub

res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    d=$T/aars/x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d $out
    done
    [ $scope = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 knows neither <id name=".."/> in values files nor the API 31 attribute lStar.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# core reads ColorStateListItem_android_lStar: give it the index aapt gave lStar.
grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r | while read -r f; do
  v=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$f" | head -1)
  grep -q ColorStateListItem_android_lStar "$f" ||
    sed -i "s/\(.*int ColorStateListItem_lStar *= *[0-9]*;\)/\1 public static final int ColorStateListItem_android_lStar=$v;/" "$f"
done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=contact.setti.app
PROPS

# The stub portal's HTTPS key, for the four portal names, and a trust store holding its certificate.
if [ ! -f $T/stub/trust.p12 ]; then
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal.example \
    -ext SAN=dns:ir.portal.example,dns:global.portal.example,dns:meet.meeting.example,dns:nin.meeting.example \
    -keystore $T/stub/portal.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
  keytool -exportcert -alias portal -keystore $T/stub/portal.p12 -storepass stubpass -file $T/stub/portal.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias portal -file $T/stub/portal.cer -keystore $T/stub/trust.p12 \
    -storetype PKCS12 -storepass stubpass >/dev/null 2>&1
fi
