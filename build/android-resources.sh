#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR that the build resolved (target/aars-*.txt,
# written by maven-dependency-plugin), put its classes into target/classes and let aapt make R and
# the resource package (target/resources.ap_) from src/main/res and the AARs' res folders.
# Usage: build/android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=target
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$aars" "$target/classes" "$gen"

res_args=()
packages=()
for aar in $(tr ':' ' ' < "$target/aars-all.txt"); do
    # Folder named after group and artifact: two AARs may share an artifact name.
    name=$(echo "$aar" | sed 's|.*/repository/||; s|/[^/]*/[^/]*$||; s|/|.|g')
    dir=$aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
        done
    fi
    if grep -qF "$aar" <(tr ':' '\n' < "$target/aars-main.txt") && [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# aapt -m also writes Manifest.java for a declared permission: keep only the R classes.
tmp=$target/aapt-gen
rm -rf "$tmp" && mkdir -p "$tmp"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    -J "$tmp" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
rm -rf "$gen" && mkdir -p "$gen"
(cd "$tmp" && find . -name R.java -exec cp --parents {} "../generated-sources/r/" \;)
