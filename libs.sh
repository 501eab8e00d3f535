#!/usr/bin/env bash
# Run by the pom with coursier's class path: fills target/ for the build
set -euo pipefail
cd target; mkdir -p classes r aar
res=(); pkgs=()
for f in $(java -cp "$1" coursier.cli.Coursier fetch -A aar,jar --reconciliation 'androidx.*:*:relaxed' \
  androidx.activity:activity-compose:1.9.3 androidx.compose.material3:material3-android:1.3.1 \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.3 androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.3 \
  androidx.collection:collection:1.4.0 -E androidx.collection:collection-ktx androidx.test:monitor:1.8.0 \
  org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:2.2.21); do
  [[ $f != *compose-compiler-plugin* ]] || cp $f compose.jar
  [[ $f == */androidx/* ]] || continue
  if [[ $f == *.aar ]]; then
    d=aar/$(basename $f); unzip -qo $f -d $d; f=$d/classes.jar
    if [ -d $d/res/values ]; then
      sed -i 's/<id name=/<item type="id" name=/g; /"android:lStar"/d' $d/res/values*/*.xml
      res+=(-S $d/res); pkgs+=($(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-))
    fi
  fi
  unzip -qo $f '*.class' 'META-INF/*.kotlin_module' -d classes || true
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J r --extra-packages $(IFS=:; echo "${pkgs[*]}")
rm r/store/husk/client/R.java
javac -d classes $(find r -name R.java)
