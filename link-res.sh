# Unpacks the AARs that Maven copied to target/aar (classes into target/classes) and links the
# app's, Capacitor's and the AARs' resources with Debian's aapt into target/app.apk and R sources.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d target/classes
  if [ -d $d/res ]; then
    # aapt here refuses <id name="…"/>; <item type="id" …/> is the same resource.
    v=$d/res/values/values.xml
    [ ! -f $v ] || sed -i 's|<id name=|<item type="id" name=|' $v
    res+=(-S $d/res)
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
