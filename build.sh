#!/bin/sh
# Maven cannot resolve the AndroidX AARs' POMs: fetch each alone, compile their resources and the
# app's into target/res.apk, merge their classes and R classes into target/libs.jar, run mvn test.
set -e
rm -rf target/x target/gen; mkdir -p target/x/lib target/gen; cd target/x
while read -r g v t as; do for a in $as; do
  D="$D<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done; done <<EOF
androidx.activity 1.9.3 aar activity activity-compose activity-ktx
androidx.annotation 1.8.1 jar annotation-jvm
androidx.annotation 1.4.1 aar annotation-experimental
androidx.arch.core 2.2.0 jar core-common
androidx.arch.core 2.2.0 aar core-runtime
androidx.autofill 1.0.0 aar autofill
androidx.collection 1.4.4 jar collection-jvm
androidx.compose.animation 1.7.5 aar animation-android animation-core-android
androidx.compose.foundation 1.7.5 aar foundation-android foundation-layout-android
androidx.compose.material 1.7.0 aar material-ripple-android
androidx.compose.material 1.6.0 aar material-icons-core-android
androidx.compose.material3 1.3.1 aar material3-android
androidx.compose.runtime 1.7.5 aar runtime-android runtime-saveable-android
androidx.compose.ui 1.7.5 aar ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
androidx.concurrent 1.1.0 jar concurrent-futures
androidx.core 1.13.1 aar core core-ktx
androidx.customview 1.0.0 aar customview-poolingcontainer
androidx.emoji2 1.3.0 aar emoji2
androidx.graphics 1.0.1 aar graphics-path
androidx.interpolator 1.0.0 aar interpolator
androidx.lifecycle 2.8.3 jar lifecycle-common-jvm
androidx.lifecycle 2.8.3 aar lifecycle-livedata-core lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate
androidx.profileinstaller 1.3.1 aar profileinstaller
androidx.savedstate 1.2.1 aar savedstate savedstate-ktx
androidx.startup 1.1.1 aar startup-runtime
androidx.test 1.8.0 aar monitor
androidx.tracing 1.0.0 aar tracing
androidx.versionedparcelable 1.1.1 aar versionedparcelable
com.google.guava 1.0 jar listenablefuture
org.jetbrains.kotlin 2.1.20 jar kotlin-stdlib
org.jetbrains.kotlinx 1.7.3 jar kotlinx-coroutines-android kotlinx-coroutines-core-jvm
EOF
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$D</dependencies></project>" >pom.xml
mvn -B -q dependency:copy-dependencies -DoutputDirectory=.
for f in *.aar; do n=${f%.aar}
  unzip -qo $f -d $n; mv $n/classes.jar $n.jar
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml)
  [ -d $n/res ] && S="$S -S $n/res"
done
# aapt (API 29) knows neither <id> tags nor android:lStar (API 31).
sed -i -e 's/<id /<item type="id" /' -e '/android:lStar/d' */res/values*/*.xml
aapt package -f -m -M ../../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../../src/main/res $S --auto-add-overlay --extra-packages ${P#:} -J ../gen -F ../res.apk
rm -r ../gen/tv # the app keeps its own R.java
for j in *.jar; do unzip -qo $j -d lib; done
javac -nowarn -d lib $(find ../gen -name R.java)
jar cf ../libs.jar -C lib .
cd ../..
exec mvn -B test "$@"
