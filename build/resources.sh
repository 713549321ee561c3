#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes and resources), then runs Debian's
# aapt once to make R for the app and its libraries and the resource package Robolectric reads.
set -euo pipefail
target="$1"
classes="$target/aar-classes"
resdir="$target/aar-res"
mkdir -p "$classes" "$resdir" "$target/generated-sources/r" "$target/native"
stamp="$target/aar/.unpacked"
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aar" -name '*.aar' -newer "$stamp")" ]; then
  rm -rf "$classes" "$resdir"; mkdir -p "$classes" "$resdir"
  for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$resdir/$name"; mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'; rm "$dir/classes.jar"; fi
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    fi
  done
  touch "$stamp"
fi
args=(); pkgs=()
for dir in "$resdir"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ] && [ -d "$dir/res" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra:com.zalrevio.launcher"
