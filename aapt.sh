#!/bin/sh
# Unpacks the support library AARs, puts their classes on the class path (androidx.test's on the
# test class path) and runs aapt over the app's and the libraries' resources, writing R for each.
set -e
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes
res=""
pkgs=""
for a in $t/aar/*.aar; do
  n=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$n"
  out=$t/classes
  case "$n" in */monitor-*|*/espresso-*) out=$t/test-classes ;; esac
  [ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d $out -x 'META-INF/*'
  [ -d "$n/res" ] && res="$res -S $n/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml")
  if [ "$out" = $t/classes ]; then pkgs="$pkgs:$p"; fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ --extra-packages "$(echo "$pkgs" | tr ':' '\n' | sort -u | grep . | paste -sd:)"
