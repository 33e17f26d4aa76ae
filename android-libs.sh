#!/usr/bin/env bash
# Run by Maven: brings the classes of android-libs.txt into target/classes, links all resources into
# target/app.apk and compiles the libraries' R classes (the app's own R.java is in src/main/java).
set -euo pipefail
cd "$(dirname "$0")"
L=target/android-libs; mkdir -p $L
links=(); pkgs=()
while IFS=: read -r g a v type; do
  f=$HOME/.m2/repository/${g//.//}/$a/$v/$a-$v.$type
  [ -f $f ] || mvn -q dependency:get -Dartifact=$g:$a:$v:$type -Dtransitive=false
  if [ $type = jar ]; then unzip -qo $f -d target/classes; continue; fi
  d=$L/$a; rm -rf $d; unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d target/classes
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    sed -i '/android:lStar/d' $d/res/values/values.xml
    aapt2 compile --dir $d/res -o $d.zip
    links+=(-R $d.zip); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done < android-libs.txt
aapt2 compile --dir src/main/res -o $L/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${links[@]}" -R $L/app.zip \
  --java target/r -o target/app.apk
find target/r -name R.java ! -path '*/com/quavovik/admin/*' | xargs javac -d target/classes
