#!/bin/sh
# Unpacks the support library AARs onto the class paths and compiles the app's resources with theirs into R.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/x && mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
RES="" PKGS=""
for a in $T/aar/test/*.aar; do
	n=$(basename "$a" .aar)
	unzip -q -o "$a" -d $T/aar/x/$n
	if [ -e $T/aar/main/$n.aar ]; then out=$T/classes; else out=$T/test-classes; fi
	[ -f $T/aar/x/$n/classes.jar ] && unzip -q -o $T/aar/x/$n/classes.jar -d $out
	if [ -d $T/aar/x/$n/res ] && [ -n "$(ls $T/aar/x/$n/res)" ] && [ $out = $T/classes ]; then
		RES="$RES -S $T/aar/x/$n/res"
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/x/$n/AndroidManifest.xml | head -1)
		PKGS="$PKGS${PKGS:+:}$p"
	fi
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" -M src/main/AndroidManifest.xml -S src/main/res $RES \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.cyvira.jahana
P
