#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that dependency:copy-dependencies
# put in target/aars, puts their classes on the class path, builds R with Debian's aapt and writes
# Robolectric's test config. Needs aapt, android-framework-res and unzip (see README).
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
res=() packages=()
for a in "$B"/aars/*.aar; do
    n=$(basename "$a" .aar)
    d="$B/aar/$n"
    unzip -qo "$a" -d "$d"
    # The AAR that only the tests bring (androidx.test monitor) goes to the test class path.
    case "$n" in monitor-*) out="$B/test-classes" ;; *) out="$B/classes" ;; esac
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    rm -rf "$out/META-INF"
    # Material's res does not compile in aapt v1; only its classes are used.
    case "$n" in material-*) continue ;; esac
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*/values*' -exec \
            sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J "$B/generated-sources/r" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=cst.equatorial
PROPS
