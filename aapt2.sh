#!/usr/bin/env bash
# Run by Maven: links the resources with Debian's aapt2, puts R and the aars' classes into
# target/classes and writes Robolectric's test config.
set -e
T=target
rm -rf $T/res
mkdir -p $T/res $T/classes/com/android/tools
libs=
packages=
for aar in $T/aars/*.aar
  do
    d=$T/res/$(basename $aar .aar)
    unzip -qo $aar -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
    if [ -n "$(ls $d/res 2>/dev/null)" ]
      then
        aapt2 compile --dir $d/res -o $d.zip
        libs="$libs -R $d.zip"
        packages="$packages:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
      fi
  done
aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay $libs $T/res/app.zip \
  --java $T/res/r --extra-packages ${packages#:}
javac -d $T/classes $(find $T/res/r -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.bravefen.wifiinfo\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
