#!/usr/bin/env bash
# The Android part of the Maven build (run by Maven in generate-sources, see pom.xml):
# - puts the classes of the AARs that Maven copied to target/aar on the class path (target/classes),
# - makes R.java (for the app and for the libraries whose code reads its own R) and the resource
#   apk with Debian's aapt against Debian's framework-res.apk,
# - tells Robolectric where the manifest, resources, assets and resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-x

for aar in $t/aar/*.aar; do
	name=$(basename "$aar" .aar)
	rm -rf "$t/aar-x/$name"
	unzip -q -o -d "$t/aar-x/$name" "$aar"
	if [ -f "$t/aar-x/$name/classes.jar" ]; then
		unzip -q -o -d $t/classes "$t/aar-x/$name/classes.jar"
	fi
done
rm -rf $t/classes/META-INF

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-S src/main/res \
	-S $t/aar-x/recyclerview-v7-28.0.0/res \
	--extra-packages android.support.v7.recyclerview \
	-A src/main/assets \
	-I $framework \
	-J $t/generated-sources/r \
	-F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.ralvatra.driver
PROPS
