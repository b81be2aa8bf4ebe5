#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (the androidx.test ones, which Robolectric brings, on the test class path only),
# makes R.java and the resources apk with Debian's aapt, and the binder interface with Debian's aidl.
# Usage: android-build.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(pwd)

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/generated-sources/aidl"
res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar/$name"
	rm -rf "$dir" && mkdir -p "$dir"
	(cd "$dir" && jar xf "$aar")
	package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
	classes="$target/classes"
	case "$package" in
		androidx.test*) classes="$target/test-classes" ;;
		*)
			[ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
			packages+=("$package")
			;;
	esac
	for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
		[ -f "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -rf META-INF)
	done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
	"${res_dirs[@]}" --extra-packages "$extra" -I "$framework" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"

for file in $(find "$root/src/main/aidl" -name '*.aidl'); do
	grep -q '^parcelable ' "$file" && continue
	aidl -I"$root/src/main/aidl" -o"$target/generated-sources/aidl" "$file"
done

# Robolectric reads the app's resources and manifest from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.example.songtastedemo
EOF
