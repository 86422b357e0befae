#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes into
# target/classes, makes R for the app and each library with Debian's aapt, and target/resources.ap_
# for Robolectric.
set -euo pipefail
t=target; fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aarx $t/res $t/lstar $t/r; mkdir -p $t/aarx $t/classes $t/lstar/res/values $t/r
res=(); pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aarx/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads no <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt v1 knows no res/navigation: such graphs go to res/xml, named as navigation resources.
cp -r src/main/res $t/res
{ echo '<resources>'
  for f in $t/res/navigation/*.xml; do n=$(basename "$f" .xml); echo "<item type=\"navigation\" name=\"$n\">@xml/$n</item>"; done
  echo '</resources>'; } > $t/res/values/navigation.xml
mkdir -p $t/res/xml; mv $t/res/navigation/*.xml $t/res/xml/; rmdir $t/res/navigation
# androidx.core names android:lStar, which the API 29 framework-res lacks.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/lstar.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $t/res "${res[@]}" -A src/main/assets \
  -I $t/lstar/lstar.apk -I $fw --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.ap_ 2> >(grep -v 'beyond type entryCount' >&2)
javac -nowarn -d $t/classes $(find $t/r -name R.java)
