#!/bin/bash
# Links the app's resources and those of its AARs with Debian's aapt2 (run by Maven before the compile):
# the AARs' classes and every R class go to target/classes, the linked resources to target/app.ap_,
# and Robolectric's test_config.properties, which points at them, to target/test-classes.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-open $T/res-flat $T/generated-sources/r
mkdir -p $T/aar-open $T/res-flat $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
libs=()
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-open/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o $T/res-flat/$name.zip
        libs+=(-R $T/res-flat/$name.zip)
    fi
    [ -s "$dir/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    -o $T/app.ap_ --java $T/generated-sources/r --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${libs[@]}" $T/res-flat/app.zip
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.miveno\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
