#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml): puts the AARs' classes on the class path,
# links the SDK's resources and the AARs' resources with Debian's aapt into R.java and a resource apk,
# and writes the Robolectric test config that points at them.
# Usage: android-resources.sh <target dir>
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1
PKG=app.identity
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

resdirs=()
packages=()
unpack() { # <aar> <classes dir>
    local name dir
    name=$(basename "$1" .aar)
    dir="$T/aar/$name"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 fix-ups: <id> tags, forward @id references, re-declared android: attrs with a format.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
            -e 's/(<attr name="android:[^"]*")\s+format="[^"]*"/\1/g' {} +
        find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in "$T"/aars/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# The SDK's own resources; aapt1 knows no res/navigation, so nav graphs are linked as res/xml.
cp -r src/main/res "$T/res/main"
if [ -d "$T/res/main/navigation" ]; then
    mkdir -p "$T/res/main/xml"
    for f in "$T"/res/main/navigation/*.xml; do
        sed -e 's/@navigation\//@xml\//g' -e 's/"@id\//"@+id\//g' "$f" > "$T/res/main/xml/$(basename "$f")"
    done
    rm -r "$T/res/main/navigation"
fi
sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M "$T/AndroidManifest.xml" \
    -S "$T/res/main" "${resdirs[@]}" ${extra:+--extra-packages "$extra"} \
    $( [ -d src/main/assets ] && echo -A src/main/assets ) \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# R.navigation holds the nav graphs' ids, so R.navigation.x still works.
R="$T/generated-sources/r/${PKG//.//}/R.java"
if [ -d src/main/res/navigation ]; then
    fields=""
    for f in src/main/res/navigation/*.xml; do
        n=$(basename "$f" .xml)
        fields+="        public static final int $n = xml.$n;"$'\n'
    done
    python3 - "$R" "$fields" <<'EOF'
import sys
path, fields = sys.argv[1], sys.argv[2]
src = open(path).read()
i = src.rstrip().rindex('}')
open(path, 'w').write(src[:i] + '    public static final class navigation {\n' + fields + '    }\n' + src[i:])
EOF
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$T/AndroidManifest.xml
android_custom_package=$PKG
EOF
if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets" >> "$T/test-classes/com/android/tools/test_config.properties"; fi
