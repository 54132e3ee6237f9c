#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of each AAR in target/aars on the class path (target/classes),
# then links the app's, Capacitor's and the AARs' resources with Debian's aapt into the R classes and the
# resource package that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
    if [ -d "$dir/res" ]; then
        # This aapt knows no <id name=".."/> tag, and its framework (API 29) has no android:lStar.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A "$CAP/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app keeps its own hand-written R.
rm "$T/generated-sources/r/com/ralvizo/marshal/R.java"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralvizo.marshal
PROPS
