#!/bin/sh
# Run by Maven from target/: unpacks the AARs, puts their classes on the class path and has aapt
# make R.java (the app's and each AAR package's) and the resources apk that Robolectric loads.
set -e
res="" pkgs=""
for aar in aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" classes
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d classes
  done
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="${pkgs:+$pkgs:}$pkg"
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$pkgs" -F resources.ap_
