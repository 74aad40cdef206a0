#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin in the compile phase:
# unpack the AARs, aapt (R classes and target/resources.ap_ for Robolectric), kotlinc with the
# kotlin-android-extensions plugin, then javac, all into target/classes.
# Sources named in build/excluded.txt are left out (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/gen $T/aar-x $T/test-aar-classes

# 1. AARs: classes.jar into target/classes, res/ and package for aapt
RES_ARGS=()
PKGS=com.dallator.cnMaestro.installer
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
if [ ! -f $T/test-aar-classes/.done ]; then
  unzip -qo $T/tools/monitor.aar classes.jar -d $T/aar-x/monitor
  unzip -qo $T/aar-x/monitor/classes.jar -d $T/test-aar-classes -x 'META-INF/*' || [ $? = 11 ]
  touch $T/test-aar-classes/.done
fi

# 2. aapt: R for the app, for com.dallator.cnMaestro.installer and each library; the resource apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res -A src/main/assets "${RES_ARGS[@]}" \
  --extra-packages "$PKGS" -I $FRAMEWORK -J $T/gen -F $T/resources.ap_ >/dev/null

# 3. sources, less the excluded ones
EXCLUDED=$(sed -e '/^\s*#/d' -e '/^\s*$/d' -e 's|^|src/main/java/|' build/excluded.txt)
keep() { grep -vxF -f <(printf '%s\n' "$EXCLUDED") || true; }
find src/main/java $(ls -d stubs 2>/dev/null) $T/gen -name '*.java' | sort | keep > $T/java-sources.txt
find src/main/java $(ls -d stubs 2>/dev/null) -name '*.kt' | sort | keep > $T/kotlin-sources.txt

CP="$(cat $T/classpath.txt):$T/classes"
if [ -s $T/kotlin-sources.txt ]; then
  TOOLS=$(ls $T/tools/*.jar | grep -v android-extensions | tr '\n' ':')
  P=plugin:org.jetbrains.kotlin.android
  java -cp "$TOOLS" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -jvm-target 1.8 -no-stdlib -no-reflect \
    -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn \
    -Xplugin=$T/tools/kotlin-android-extensions.jar -P "$P:package=com.dallator.cnArcher" \
    -P "$P:variant=main;src/main/res" -P "$P:experimental=true" \
    -cp "$CP" -d $T/classes @$T/kotlin-sources.txt @$T/java-sources.txt
fi
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 11 -proc:none -cp "$CP" -d $T/classes @$T/java-sources.txt
