#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the classes of the AARs that copy-dependencies fetched
# on the class paths, makes R for the app and each AAR package with Debian's aapt, and builds the
# native core's stand-in (stubs/) with gcc. $1 is target/, $2 the JDK's home.
set -euo pipefail
target=$1
java_home=$2
root=$(cd "$(dirname "$0")/.." && pwd)
res_args=()
packages=()

unpack() { # $1: the AAR, $2: where its classes go, $3: "res" to link its resources
  local dir jar
  dir=$target/aar/unpacked/$(basename "$1" .aar)
  rm -rf "$dir"
  mkdir -p "$dir" "$2"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  if [ "$3" = res ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither <id name="x"/> nor an attr named android:lStar (newer than its API).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes" res
done
for aar in "$target"/aar/test/*.aar; do
  if [ ! -f "$target/aar/main/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes" none; fi
done

mkdir -p "$target/generated-sources/r" "$target/native"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/app.ap_"

gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libdictator_mobile_lib.so" "$root/stubs/dictator_mobile_lib.c"
