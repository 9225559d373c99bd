#!/usr/bin/env bash
# Android resource step for a plain Maven build (no Android SDK, no Gradle).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath
# wrote target/aar-main.txt (runtime AARs) and target/aar-all.txt (all AARs incl. test).
#  1. unpack every AAR to target/aars/<name>/ and apply aapt1 fix-ups to its res/
#  2. extract classes.jar (+ libs/*.jar) of runtime AARs into target/classes (compile + test
#     class path), of test-only AARs (androidx.test:monitor, ...) into target/test-classes
#  3. aapt package: app res + AAR res -> R.java (app + every library package) and a resource APK
#  4. write com/android/tools/test_config.properties for Robolectric into target/test-classes
# usage: aar-prep.sh <project.basedir>
set -euo pipefail
B=$(cd "$1" && pwd)
T=$B/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools"
main_list=$(cat "$T/aar-main.txt" 2>/dev/null || true)
all_list=$(cat "$T/aar-all.txt" 2>/dev/null || true)
IFS=: read -r -a MAIN <<< "$main_list"
IFS=: read -r -a ALL <<< "$all_list"

unpack() { # <aar> -> prints unpack dir
  local aar=$1 d
  d=$T/aars/$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    if [ -d "$d/res" ]; then
      # aapt1 cannot read some aapt2-era constructs; these rewrites keep the meaning:
      #  <id name="x"/>                  -> <item type="id" name="x"/>
      #  <attr format=".." name="android:x"/> in a styleable -> <attr name="android:x"/>
      find "$d/res" -path "*/values*" -name "*.xml" -exec sed -i \
        -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
      #  forward references "@id/x" (before "@+id/x" in the same file) -> "@+id/x"
      find "$d/res" -name "*.xml" ! -path "*/values*" -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$d/.done"
  fi
  echo "$d"
}
merge_classes() { # <unpack dir> <dest dir>
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

S_ARGS=(); PKGS=()
stamp_main=$T/aars/.merged-main
redo_main=1
if [ -f "$stamp_main" ] && [ "$(cat "$stamp_main")" = "$main_list" ] && [ -f "$T/classes/.aar-merged" ]; then redo_main=0; fi
for aar in "${MAIN[@]}"; do
  [ -n "$aar" ] || continue
  d=$(unpack "$aar")
  [ $redo_main = 1 ] && merge_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S_ARGS+=(-S "$d/res")          # order = Maven's resolution order; left-most wins
  fi
  if { [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; } || [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  fi
done
if [ $redo_main = 1 ]; then printf '%s' "$main_list" > "$stamp_main"; touch "$T/classes/.aar-merged"; fi

for aar in "${ALL[@]}"; do
  [ -n "$aar" ] || continue
  case ":$main_list:" in *":$aar:"*) continue;; esac
  d=$(unpack "$aar")
  merge_classes "$d" "$T/test-classes"
done

# the core library (com.solrinix.genesis_core) shares the app's resources
PKGS+=(com.solrinix.genesis_core)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ARGS=(package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW")
[ -d "$B/src/main/res" ] && ARGS+=(-S "$B/src/main/res")
ARGS+=("${S_ARGS[@]}")
[ -d "$B/src/main/assets" ] && ARGS+=(-A "$B/src/main/assets")
[ -n "$EXTRA" ] && ARGS+=(--extra-packages "$EXTRA")
ARGS+=(-J "$T/generated-sources/aapt" -F "$T/resources.ap_")
CMDLINE=$(printf '%q ' aapt "${ARGS[@]}")
# skip aapt when nothing changed (keeps R.java untouched, so javac can skip too)
stamp=$T/aapt-command.txt
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$CMDLINE" ] && [ -f "$T/resources.ap_" ] \
   && [ -d "$T/generated-sources/aapt" ] \
   && [ -z "$(find "$MANIFEST" "$B/src/main/res" "$B/src/main/assets" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  echo "aar-prep: resources up to date"
else
  rm -rf "$T/generated-sources/aapt" "$stamp"; mkdir -p "$T/generated-sources/aapt"
  aapt "${ARGS[@]}"
  printf '%s' "$CMDLINE" > "$stamp"
fi

# Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys; assets come
# from the resource APK (aapt -A), android_merged_assets/_resources are not read.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aar-prep: ${#MAIN[@]} runtime AARs, R.java for $APP_PKG + ${#PKGS[@]} library packages, $T/resources.ap_"
