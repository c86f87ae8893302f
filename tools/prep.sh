#!/bin/bash
# Steps of the build that Maven has no plugin for; pom.xml runs it in generate-sources with: target dir, local
# repository, offline flag, Maven home, key store password, surefire's argLine. Fetches the androidx aars without
# their POMs, unpacks their classes, merges their res with the app's through aapt (R ids kept as in R.java),
# writes Robolectric's test_config.properties, and the local HTTPS stand-in's key stores, hosts file and jvm.args.
set -e
cd "$(dirname "$0")/.."
T=$1 S=$1/stub A=$1/aar PW=$5
c=1.7.6 m=media3:1.5.1 l=2.8.3 v=2.6.1 x=1.9.3 L=androidx.lifecycle:lifecycle-
MAIN="activity:activity:$x activity:activity-ktx:$x activity:activity-compose:$x compose.runtime:runtime-android:$c
compose.runtime:runtime-saveable-android:$c compose.ui:ui-android:$c compose.ui:ui-geometry-android:$c
compose.ui:ui-graphics-android:$c compose.ui:ui-text-android:$c compose.ui:ui-unit-android:$c compose.ui:ui-util-android:$c
compose.foundation:foundation-android:$c compose.foundation:foundation-layout-android:$c compose.animation:animation-android:$c
compose.animation:animation-core-android:$c compose.material:material-ripple-android:$c
compose.material:material-icons-core-android:1.6.0 compose.material3:material3-android:1.3.1 ${m/:/:media3-common:}
${m/:/:media3-container:} ${m/:/:media3-database:} ${m/:/:media3-datasource:} ${m/:/:media3-decoder:} ${m/:/:media3-exoplayer:}
${m/:/:media3-extractor:} ${m/:/:media3-session:} ${m/:/:media3-ui:} media:media:1.7.0 core:core:1.13.1 core:core-ktx:1.13.0
annotation:annotation-experimental:1.4.1 arch.core:core-runtime:2.2.0 autofill:autofill:1.0.0 customview:customview:1.0.0
customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.3.0 exifinterface:exifinterface:1.3.6
graphics:graphics-path:1.0.1 interpolator:interpolator:1.0.0 ${L}runtime:$l ${L}runtime-android:$l ${L}runtime-ktx:$l
${L}runtime-ktx-android:$l ${L}runtime-compose-android:$l ${L}viewmodel:$v ${L}viewmodel-ktx:$v ${L}viewmodel-savedstate:$v
${L}livedata-core:$v ${L}process:2.4.1 profileinstaller:profileinstaller:1.3.1 recyclerview:recyclerview:1.3.0
savedstate:savedstate:1.2.1 savedstate:savedstate-ktx:1.2.1 startup:startup-runtime:1.1.1 tracing:tracing:1.1.0
versionedparcelable:versionedparcelable:1.1.1"
TEST="compose.ui:ui-test-android:$c compose.ui:ui-test-junit4-android:$c test:core:1.5.0 test:monitor:1.8.0 test:runner:1.5.0
test:annotation:1.0.1 test.ext:junit:1.1.5 test.services:storage:1.4.2 test.espresso:espresso-core:3.5.0
test.espresso:espresso-idling-resource:3.7.0"
HOSTS="backend.example app-server.example media-hub.example streamhost.example stream-host.example media-relay.example"

if [ ! -f $T/prep.ok ] || [ -n "$(find "$0" src/main/AndroidManifest.xml src/main/res -newer $T/prep.ok)" ]; then
  rm -rf $A $T/gen $T/aars && mkdir -p $A $T/gen $T/assets $T/classes $T/test-classes
  items() { for a in ${@:2}; do IFS=: read g n ver <<<"${a#androidx.}"
    echo "<artifactItem><groupId>androidx.$g</groupId><artifactId>$n</artifactId><version>$ver</version><type>aar</type><outputDirectory>$T/aars/$1</outputDirectory></artifactItem>"; done; }
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>$(items main $MAIN; items test $TEST)
</artifactItems></configuration></plugin></plugins></build></project>" > $T/aars.pom
  "$4/bin/mvn" -B -q $([ "$3" = offline=true ] && echo -o) -Dmaven.repo.local="$2" -f $T/aars.pom dependency:copy
  RES= PKGS=
  for f in $T/aars/*/*.aar; do
    d=$A/$(basename $f .aar) o=$T/classes; unzip -qo $f -d $d
    [[ $f == */test/* ]] && o=$T/test-classes
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o; done
    if [ -d $d/res ]; then
      find $d/res -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
      RES="$RES -S $d/res" PKGS="$PKGS:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
    fi
    [ -d $d/assets ] && cp -r $d/assets/. $T/assets/
  done
  aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages ${PKGS#:} -M src/main/AndroidManifest.xml \
    -S src/main/res $RES -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_
  G=$T/gen/ru/aldebex/nativeapp/R.java
  grep -o '[A-Za-z_]* = [0-9]*' src/main/java/ru/aldebex/nativeapp/R.java | while read n _ id; do
    grep -q "int $n=$(printf 0x%x $id);" $G || { echo "aapt gave $n another id than R.java's $id" >&2; exit 1; }; done
  rm $G && javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)
  mkdir -p $T/test-classes/com/android/tools && printf '%s\n' android_resource_apk=$T/resources.ap_ \
    android_merged_manifest=$PWD/src/main/AndroidManifest.xml android_merged_assets=$T/assets \
    android_custom_package=ru.aldebex.nativeapp > $T/test-classes/com/android/tools/test_config.properties
  touch $T/prep.ok
fi

mkdir -p $S && echo "$6" > $S/jvm.args && printf '127.0.0.1 %s\n' localhost $HOSTS > $S/hosts
if [ ! -f $S/trust.p12 ]; then
  rm -f $S/server.p12 && k="keytool -storetype PKCS12 -storepass $PW -alias stub"
  $k -genkeypair -keyalg EC -groupname secp256r1 -dname CN=stub -validity 3650 -keystore $S/server.p12 \
    -ext SAN=$(printf 'dns:%s,' $HOSTS localhost | sed 's/,$//')
  $k -exportcert -rfc -keystore $S/server.p12 -file $S/stub.pem
  $k -importcert -noprompt -keystore $S/trust.p12 -file $S/stub.pem
fi
