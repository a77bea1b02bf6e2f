#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes on the class paths, makes R with
# Debian's aapt (and target/resources.ap_ for Robolectric), and the Thrift code with Debian's thrift.
set -e
t=target
res=''
pkgs=''
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r $t/generated-sources/thrift
for a in $t/aar/main/*.aar $t/aar/test/*.aar; do
    d=$t/aar-x/$(basename $a .aar)
    unzip -qo $a -d $d
    case $a in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    unzip -qo $d/classes.jar -x 'META-INF/*' -d $out || [ $? = 11 ]
    case $a in */test/*) continue ;; esac
    if [ -d $d/res ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages ${pkgs#:} -J $t/generated-sources/r -F $t/resources.ap_
thrift --gen java:generated_annotations=suppress -out $t/generated-sources/thrift \
    src/main/thrift/thriftService.thrift
