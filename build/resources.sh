#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and links the app's resources with Debian's aapt:
# target/generated-sources/r gets R for the app and for each library package, target/resources.ap_
# the resource apk that Robolectric loads. Library classes go to target/classes; androidx.test's
# monitor and espresso's idling resource, test libraries, to target/aar-test/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/aar-test"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/aar-test"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  if [[ $name == monitor-* || $name == espresso-* ]]; then
    unzip -q -o "$dir/classes.jar" -d "$t/aar-test/classes"
    continue
  fi
  [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
