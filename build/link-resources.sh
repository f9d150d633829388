#!/usr/bin/env bash
# Compiles src/main/res with aapt2 and links it, with the manifest, into TARGET/resources.ap_.
# Every resource gets the id that com.belrarex.zula.R or com.belmevia.sdk.R gives it (--stable-ids),
# and TARGET/res/com/android/tools/test_config.properties hands the result to Robolectric.
set -euo pipefail
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/res/com/android/tools"

# "class <type> {" opens a type, "int <name> = <id>;" is one resource; styleable arrays are not resources.
perl -ne 'if (/class (\w+)\s*\{/) { $t = $1; next }
          if ($t ne "styleable" && /\bint (\w+)\s*=\s*(0x[0-9A-Fa-f]+|\d+);/) {
              my ($name, $v) = ($1, $2); my $id = $v =~ /^0x/ ? hex($v) : $v;
              printf "com.belrarex.zula:%s/%s = 0x%08x\n", $t, $name, $id unless $seen{"$t/$name"}++ }' \
    src/main/java/com/belrarex/zula/R.java src/main/java/com/belmevia/sdk/R.java > "$target/stable-ids.txt"

rm -f "$target/res-compiled.zip"
aapt2 compile --dir src/main/res -o "$target/res-compiled.zip"
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
    --stable-ids "$target/stable-ids.txt" --auto-add-overlay "$target/res-compiled.zip"

cat > "$target/res/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.belrarex.zula
PROPS
