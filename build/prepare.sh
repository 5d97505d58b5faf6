#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): unpacks the support-library AARs that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path
# (compile scope into target/classes, test scope into target/test-classes) and makes R and
# the resources apk that Robolectric loads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/unpacked"
res_args=() packages=()
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$T/unpacked/$scope/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
  fi
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  if [ -f "$dir/classes.jar" ]; then (cd "$dest" && jar xf "$OLDPWD/$dir/classes.jar"); fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$dest" && jar xf "$OLDPWD/$jar"); done
  if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -0 mp3 -0 ogg -0 wav -0 m4a \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
