#!/bin/bash
# Unpacks the AndroidX AARs that Maven copied to target/aar: their classes go to target/classes,
# their resources join the app's in Debian's aapt, which writes R and target/resources.ap_.
set -e
cd target
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes
res=()
packages=()
for aar in aar/*.aar; do
	dir=aar-unpacked/$(basename "$aar" .aar)
	mkdir -p "$dir"
	(cd "$dir" && jar xf "../../$aar")
	if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "../$dir/classes.jar"); fi
	if [ -d "$dir/res" ]; then
		# aapt 10 does not know the <id name="..."/> tag of newer AARs.
		grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
		res+=(-S "$dir/res")
	fi
	packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
