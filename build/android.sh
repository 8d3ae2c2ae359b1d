#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): links the package folders in
# the build (second argument) into target/packages-in-build,
# unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes onto the
# class path in target/classes; test-only AARs into target/test-classes), runs aapt over src/main/res and the AARs' res into the
# resources APK and the R classes, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)

# the package folders in the build, linked into one source root
rm -rf "$target/packages-in-build"
for package in $2; do
    mkdir -p "$target/packages-in-build/$(dirname "$package")"
    ln -s "$base/src/main/java/$package" "$target/packages-in-build/$package"
done
# own packages whose R class aapt makes (the others keep their first-commit R files)
own=com.dalvatra.lib.util:com.dalvatra.lib.net:com.dalvatra.lib.gaid:com.dalvatra.lib.purchase.google
own=$own:com.dalvatra.lib.authentication.facebook:com.dalvatra.lib.authentication.google:com.dalvatra.lib.authentication.line
framework=/usr/share/android-framework-res/framework-res.apk

unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=()
pkgs=("$own")
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        # this aapt does not know the <id> tag: write it as an id item
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF)
        done
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

# AARs only the tests use (androidx.test for Robolectric): their classes onto the test class path
for aar in "$target"/test-aars/*.aar; do
    if [ ! -f "$target/aars/$(basename "$aar")" ] && [ ! -f "$target/test-classes/$(basename "$aar").unpacked" ]; then
        dir=$unpacked/test-$(basename "$aar" .aar)
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar" classes.jar)
        (cd "$target/test-classes" && jar xf "$dir/classes.jar" && rm -rf META-INF/MANIFEST.MF)
        touch "$target/test-classes/$(basename "$aar").unpacked"
    fi
done

assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
    -I "$framework" \
    -F "$target/resources.ap_" \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
