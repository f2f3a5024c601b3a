#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied into target/aar, puts their
# classes into target/classes, and has Debian's aapt make the R classes (target/generated-sources/r)
# and the resource package that Robolectric loads (target/app.ap_) from src/main/res and the AARs'
# resources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r"
res=()
packages=()
for aar in "$t"/aar/*.aar; do
    dir="$t/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qq -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*' >/dev/null
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="..."/> in values files.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/app.ap_"
