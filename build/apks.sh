#!/usr/bin/env bash
# Packs target/fbbg.apk, the module APK a user installs (aapt-packed manifest and assets, classes.dex
# of the module's own classes by D8, META-INF/xposed/), and target/facebook-standin.apk, the dex of the
# stand-in app in stubs/facebook. Run by Maven (process-test-classes) with the R8 jar and the
# android-all jar; the tests and the example read both files.
set -euo pipefail
r8=$1
android=$2
guava=$3
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
d8() { java -cp "$r8" com.android.tools.r8.D8 --min-api 26 --lib "$android" "$@"; }

# Robolectric's androidx.test:monitor classes, left off the class path by Maven as an AAR.
(cd "$out/aar" && unzip -o -q monitor.aar classes.jar)

# The module: only cv/** classes; the framework provides io.github.libxposed.
rm -rf "$out/apk" && mkdir -p "$out/apk/META-INF/xposed"
jar --create --no-manifest --file "$out/apk/module.jar" -C "$out/classes" cv
d8 --release --classpath "$out/classes" --output "$out/apk" "$out/apk/module.jar"
echo cv.nguoiquanli.fbbg.FacebookModule > "$out/apk/META-INF/xposed/java_init.list"
printf 'minApiVersion=101\ntargetApiVersion=101\nstaticScope=true\n' > "$out/apk/META-INF/xposed/module.prop"
printf 'com.facebook.katana\ncom.facebook.morphe\n' > "$out/apk/META-INF/xposed/scope.list"
rm -f "$out/fbbg.apk"
aapt package -f -M src/main/AndroidManifest.xml -A src/main/assets -I "$framework" -F "$out/fbbg.apk"
(cd "$out/apk" && aapt add ../fbbg.apk classes.dex META-INF/xposed/java_init.list \
    META-INF/xposed/module.prop META-INF/xposed/scope.list >/dev/null)

# The stand-in app: its manifest (Robolectric's app manifest in the tests) and two dex files: the Facebook-named classes and the obfuscated/library ones.
rm -rf "$out/standin" && mkdir -p "$out/standin/classes" "$out/standin/one" "$out/standin/two" "$out/standin/apk"
find stubs/facebook -name '*.java' > "$out/standin/sources.txt"
javac -nowarn -d "$out/standin/classes" -cp "$android:$guava" @"$out/standin/sources.txt"
jar --create --no-manifest --file "$out/standin/one.jar" -C "$out/standin/classes" com
jar --create --no-manifest --file "$out/standin/two.jar" -C "$out/standin/classes" X \
    -C "$out/standin/classes" androidx
d8 --classpath "$out/standin/two.jar" --output "$out/standin/one" "$out/standin/one.jar"
d8 --classpath "$out/standin/one.jar" --output "$out/standin/two" "$out/standin/two.jar"
cp "$out/standin/one/classes.dex" "$out/standin/apk/classes.dex"
cp "$out/standin/two/classes.dex" "$out/standin/apk/classes2.dex"
rm -f "$out/facebook-standin.apk"
aapt package -f -M stubs/facebook/AndroidManifest.xml -I "$framework" -F "$out/facebook-standin.apk"
(cd "$out/standin/apk" && aapt add ../../facebook-standin.apk classes.dex classes2.dex >/dev/null)
