#!/bin/bash
# Run by Maven (pom.xml, compile phase) with the compile class path ($1) and the Kotlin compiler's
# class path ($2). Unpacks the AARs that maven-dependency-plugin copied to target/aar, links the
# app's and their resources with aapt (R.java, target/res.ap_), compiles R and the Kotlin sources
# into target/classes and points Robolectric at the manifest and the resource APK.
set -e
shopt -s nullglob
cd "$(dirname "$0")"
t=$PWD/target
res=
pkgs=
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d
  unzip -qo $a -d $d
  for j in $d/*.jar $d/libs/*.jar; do unzip -qo $j -d $t/classes; done
  if [ -d $d/res ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
# aapt v1 rejects these forms in the libraries' resources.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $t/aar -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
rm -rf $t/r && mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
  -J $t/r -F $t/res.ap_ --extra-packages ${pkgs#:}
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
java -cp "$2" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -cp "$1" -d $t/kotlin \
  -nowarn -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn \
  -Xplugin=$(tr : '\n' <<< "$2" | grep kotlin-android-extensions) \
  -P plugin:org.jetbrains.kotlin.android:package=kr.co.daltalio.ppobaju \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" src/main/java
cp -r $t/kotlin/. $t/classes
mkdir -p $t/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=kr.co.daltalio.ppobaju\n' \
  $PWD/src/main/AndroidManifest.xml $t/res.ap_ > $t/classes/com/android/tools/test_config.properties
