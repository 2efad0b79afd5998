#!/usr/bin/env bash
# Links the app's resources with those of its AARs through Debian's aapt, as the Android build
# would: R classes for the app and its libraries, the resource APK (with assets), the AARs'
# classes unpacked where the compilers and the tests see them, and Robolectric's test config.
set -euo pipefail
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/framework-extra"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

resdirs=()
packages=()
for aar in "$T"/aars/main/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the short <id name="x"/> form.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  d="$T/aar-x/test-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/test-classes"
done

# API 31+ attributes that the libraries use and Debian's framework-res lacks, under their real ids.
x="$T/framework-extra"
mkdir -p "$x/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$x/AndroidManifest.xml"
cat > "$x/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="windowSplashScreenBackground" format="color"/>
    <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
    <attr name="windowSplashScreenAnimationDuration" format="integer"/>
    <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
    <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
    <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
    <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
aapt package -f -x -M "$x/AndroidManifest.xml" -S "$x/res" -F "$x/extra.apk"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -I "$x/extra.apk" \
  -J "$T/generated-sources/r" -F "$T/app.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zenvarix.app
PROPS
