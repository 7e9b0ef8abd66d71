#!/bin/bash
# Build step run by Maven (maven-antrun-plugin) with the paths of every AAR dependency:
# unpacks them, puts their classes into target/classes, and has Debian's aapt write R.java for the
# app and each library and the resource package (target/app.ap_) that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Up to date when the resource package is newer than its inputs.
if [ -f $T/app.ap_ ] && [ -d $T/classes/androidx ] && [ -f $T/generated-sources/r/com/valvonex/android/R.java ] \
    && [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res -newer $T/app.ap_ | head -1)" ]; then
  exit 0
fi

rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=()
PACKAGES=()
for aar in "$@"; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # This aapt reads neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#android:lStar=#app:android_lStar=#g' {} +
    RES+=(-S "$dir/res")
  fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -I $FRAMEWORK -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/app.ap_
