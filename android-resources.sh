#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied into target/aar-files: unpacks them,
# makes R.java for the app and for every library package, and the resource APK that Robolectric
# loads, with Debian's aapt (v1); and puts the AARs' classes on the class path (target/classes).
set -euo pipefail
cd "$(dirname "$0")"

aars=target/aars
res=target/aar-res
gen=target/generated-sources/r
rm -rf "$aars" "$res" "$gen"
mkdir -p "$aars" "$res" "$gen" target/classes
for aar in target/aar-files/*.aar; do
    unzip -qo "$aar" -d "$aars/$(basename "$aar" .aar)"
done

overlays=()
packages=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ]; then
        cp -r "$dir/res" "$res/$name"
        overlays+=(-S "$res/$name")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d target/classes
        fi
    done
done

# The AARs' resources were written for aapt2; aapt v1 takes them after these rewrites.
find "$res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' {} +
find "$res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
    --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/swung.ap_

# android:lStar was dropped above; the libraries read its index under this name.
find "$gen" -name R.java -exec sed -i \
    's/^\( *\)public static \(final \)\?int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' {} +
