#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs copied to target/aar, puts their classes on the
# class paths, links the app's and the libraries' resources with aapt into target/resources.ap_,
# generates the libraries' R classes, and tells Robolectric where the linked resources are.
set -euo pipefail

T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt

rm -rf "$T/aar-x" "$T/aar-ids" "$GEN"
mkdir -p "$T/aar-x" "$T/aar-ids/values" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"

unpack_classes() {   # $1 = unpacked AAR dir, $2 = classes dir
    for jar in "$1/classes.jar" "$1"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' > /dev/null 2>&1
    done
    return 0
}

res_args=()
packages=()
ids_file=$T/aar-ids/values/ids.xml
: > "$T/aar-id-names"
for aar in "$T"/aar/main/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" "$T/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads neither aapt2's <id name="x"/> nor a format on an android: attribute
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        # Material's layouts use ids that only its R.txt defines
        [ -f "$dir/R.txt" ] && awk '$1 == "int" && $2 == "id" { print $3 }' "$dir/R.txt" >> "$T/aar-id-names"
    fi
done
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    sort -u "$T/aar-id-names" | sed -E 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$ids_file"

for aar in "$T"/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    dir=$T/aar-x/test-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" -S "$T/aar-ids" \
    --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"

# The app keeps its own hand-written R class with the same ids
rm -f "$GEN/in/pelverix/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=in.pelverix
EOF
