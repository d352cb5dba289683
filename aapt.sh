#!/bin/bash
# Does what Android's build tools would, with Debian's aapt: unpacks the AARs that Maven copied to
# target/aar, puts their classes in target/classes and makes R for the app and each library.
set -e
cd target
rm -rf aar-x generated-sources/r
mkdir -p classes generated-sources/r
packages=()
res=()
for aar in aar/*/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../$aar")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "../$dir/classes.jar"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt v1 takes neither <id> tags nor attributes of the android namespace that it lacks.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
