#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs, makes R.java
# and the resource apk with Debian's aapt, writes Robolectric's test_config.properties and the
# certificate of the sites stand-in (stubs/sites).
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes/com/android/tools gen
res=; packages=
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    case $aar in *androidx.test*) classes=test-classes;; *) classes=classes;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    --extra-packages "${packages#:}" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=com.dalvevel.taichunggym
END
if [ ! -f sites.jks ]; then
    keytool -genkeypair -alias sites -keyalg RSA -dname CN=sites -validity 3650 \
        -ext SAN=dns:cmcsc.cyc.org.tw,dns:www.ntsports.com.tw,dns:localhost \
        -keystore sites.jks -storetype JKS -storepass changeit -keypass changeit 2>/dev/null
fi
