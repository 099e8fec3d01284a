#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes.jar onto the class paths, res/ for aapt), then lets
# Debian's aapt make R (final ids, also for each AAR package) and the resource APK Robolectric reads.
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/tmp"
res_args=(); pkgs=()
for scope in main test; do
	for aar in "$target/aars/$scope"/*.aar; do
		[ -e "$aar" ] || continue
		dir="$target/aar/$(basename "$aar" .aar)"
		if [ ! -d "$dir" ]; then
			mkdir -p "$dir"
			unzip -q -o "$aar" -d "$dir"
			# aapt v1 reads no aapt2-style <id name="x"/> in values
			find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
		fi
		out=classes; [ "$scope" = test ] && out=test-classes
		[ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/$out"
		if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
			res_args+=(-S "$dir/res")
			pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
		fi
	done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
	-S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
	${extra:+--extra-packages "$extra"} -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.evsabex.OurPilot\n' \
	"$target/resources.ap_" "$base/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
