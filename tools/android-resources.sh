#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs onto the class path,
# runs one aapt over the app's resources and the AARs' ones (for the libraries' R classes), and
# writes Robolectric's test_config.properties.  Usage: android-resources.sh BASEDIR TARGETDIR
set -e
base=$1
target=$2
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

unpack() { # $1 = folder of AARs, $2 = classes folder
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$target/aar-unpacked/$name"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            if [ -d "$dir/res" ]; then
                # Forms this aapt cannot read: bare <id> elements and the newer android:lStar.
                find "$dir/res" -name '*.xml' -exec sed -i \
                    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e '/<attr name="android:lStar"\s*\/>/d' \
                    -e 's#\s*android:lStar="[^"]*"##g' {} +
            fi
        fi
        if [ -f "$dir/classes.jar" ]; then
            unzip -qq -o "$dir/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]
        fi
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

resdirs=""
packages=""
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ]; then
        resdirs="$resdirs -S $dir/res"
    fi
    if [ -n "$pkg" ]; then
        packages="${packages:+$packages:}$pkg"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $resdirs \
    -I "$fw" -F "$target/resources.ap_" -J "$target/generated-sources/aapt" \
    --extra-packages "$packages" --non-constant-id
# The app keeps its own R.java, whose ids public.xml pins.
rm -f "$target/generated-sources/aapt/com/sollafen/ganadera/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.sollafen.ganadera
EOF
