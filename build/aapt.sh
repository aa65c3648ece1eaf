#!/bin/bash
# usage: aapt.sh main|test BASEDIR TARGET
#  main: unzip target/aar-files/*.aar -> target/aars/<name>/, their classes.jar + libs/*.jar -> target/classes,
#        then Debian aapt (v1) against framework-res.apk (API 29) -> R.java (app packages + every AAR
#        package that has a non-empty R.txt) in target/generated-sources/r and target/resources.ap_
#        and Debian aidl -> Java for src/main/aidl into the same generated dir
#  test: unzip target/test-aar-files/*.aar classes -> target/test-classes
set -euo pipefail
MODE="$1"; BASEDIR="$2"; TARGET="$3"
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

explode() { # $1 = dir of *.aar, $2 = unpack root, $3 = classes dir
  mkdir -p "$2" "$3"
  shopt -s nullglob
  for f in "$1"/*.aar; do
    n=$(basename "$f" .aar); d="$2/$n"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    # make aapt2-era AAR resources digestible for aapt v1:
    #  - <id name="x"/> shorthand            -> <item type="id" name="x"/>
    #  - <attr format=".." name="android:x"/> -> <attr name="android:x"/> (v1: "already defined")
    #  - forward refs "@id/x" in XML files    -> "@+id/x" (v1 wants ids declared before use)
    #  - android:lStar (API 31) is unknown to framework-res (API 29): dropped, see the R fix below
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:([^"]+)"#<attr name="android:\1"#g' \
        -e 's#"@id/#"@+id/#g' \
        -e '/<attr name="android:lStar"\/>/d'
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$3"
    done
  done
}

if [ "$MODE" = test ]; then
  explode "$TARGET/test-aar-files" "$TARGET/test-aars" "$TARGET/test-classes"
  exit 0
fi

explode "$TARGET/aar-files" "$TARGET/aars" "$TARGET/classes"

GEN="$TARGET/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
pkgs=(app app.lantato)   # extra R packages of the app (manifest package talbeza.cn gets R anyway)
resargs=()
# aapt v1: the first -S wins on duplicates; app res first, then the AARs
for d in $(ls -d "$TARGET"/aars/*/ | sort -r); do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then resargs+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${resargs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" -F "$TARGET/resources.ap_" \
  --extra-packages "$extra"
# core's code reads ColorStateListItem_android_lStar: point it at its own lStar attribute
core_r="$GEN/androidx/core/R.java"
sed -i -E 's#^([[:space:]]*public static (final )?int ColorStateListItem_)lStar( = [0-9]+;)#&\n\1android_lStar\3#' "$core_r"
aidl --lang=java -I"$BASEDIR/src/main/aidl" -o"$GEN" $(find "$BASEDIR/src/main/aidl" -name '*.aidl' ! -name ScriptExecutionTask.aidl)
{ set +x; } 2>/dev/null
echo "aapt: R.java generated for $(find "$GEN" -name R.java | wc -l) packages"
