#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the androidx libraries of the pom's androidx
# profile into target/classes and makes the resource apk and R classes with Debian's aapt.
set -euo pipefail
t=target; x=$t/androidx; mkdir -p $t/classes/META-INF/services $x
if [ ! $x/stamp -nt pom.xml ]; then
    rm -rf $x/*
    mvn -q -B -Pandroidx org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile=$x/tree.txt
    # The highest version of each, typed by its POM; collection-ktx 1.2 hides collection 1.4
    grep -oE '(androidx|org\.jetbrains\.kotlinx|org\.hamcrest)[^ ]*' $x/tree.txt | grep -v ':collection-ktx:' \
        | awk -F: '{print $1":"$2" "$4}' | sort -k1,1 -k2,2V | awk '{v[$1]=$2} END {for (a in v) print a":"v[a]}' \
        | while IFS=: read g a v; do
        type=jar; grep -q '<packaging>aar' $1/${g//.//}/$a/$v/$a-$v.pom && type=aar
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done > $x/deps
    echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$(cat $x/deps)</dependencies></project>" > $x/pom.xml
    mvn -q -B -f $x/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=cp.txt
    for f in $(tr : ' ' < $x/cp.txt); do
        d=$x/${f##*/}; jars=$f
        [[ $f == *.aar ]] && unzip -qo $f -d $d && jars=$(ls $d/{classes.jar,libs/*.jar} 2>/dev/null || true)
        for j in $jars; do
            unzip -qo $j -x module-info.class 'META-INF/versions/*' 'META-INF/services/*' -d $t/classes > /dev/null || [ $? = 11 ]
            for s in $(unzip -Z1 $j 'META-INF/services/?*' 2> /dev/null || true); do
                { unzip -p $j $s; echo; } >> $t/classes/$s
            done
        done
    done
    touch $x/stamp
fi
if [ ! $t/app.ap_ -nt $x/stamp ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $t/app.ap_)" ]; then
    res=(); pkgs=()
    for d in $x/*.aar; do
        [ -d $d/res ] || continue
        # aapt v1 reads neither android:lStar nor <id name=...>
        grep -rl 'lStar\|<id name' $d/res | xargs -r sed -i '/android:lStar/d; s/<id name=\([^/]*\)\/>/<item type="id" name=\1\/>/g' || true
        res+=(-S $d/res); pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
    done
    rm -rf $t/r; mkdir -p $t/r $t/classes/com/android/tools
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/r --extra-packages $(IFS=:; echo "${pkgs[*]}")
    javac -nowarn -d $t/classes $(find $t/r -name R.java)
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" \
        > $t/classes/com/android/tools/test_config.properties
fi
