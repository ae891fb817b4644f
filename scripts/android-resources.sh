#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes, or target/test-classes for test AARs), and runs Debian's aapt over
# src/main/res plus each AAR's res: R classes for ixdeno.client and every library package,
# and the resource package target/resources.ap_ that Robolectric loads.
set -euo pipefail
base="$1"
target="${2:-$base/target}"
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # $1 aar, $2 classes dir
  local aar="$1" dir="$target/aars/exploded/$(basename "$1" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 rejects <id name="x"/> in library values
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  mkdir -p "$2"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  echo "$dir"
}

res_args=(); packages=()
for aar in "$target"/aars/main/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -e "$aar" ] && unpack "$aar" "$target/test-classes" > /dev/null
done

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
main_res=()
[ -d "$base/src/main/res" ] && main_res=(-S "$base/src/main/res")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  "${main_res[@]}" "${res_args[@]}" -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cfg="$target/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ixdeno.client
PROPS
