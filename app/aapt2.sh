#!/usr/bin/env bash
# Makes R.java and resources.ap_ with Debian's aapt2: the served AARs' res/ first, the app's last.
# Usage: aapt2.sh <aar-dir> <app-res-dir> <manifest> <assets-dir> <gen-dir> <out-dir>
set -euo pipefail
aars=$1 res=$2 manifest=$3 assets=$4 gen=$5 out=$6
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$out/flat"
links=() packages=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        [ -f "$out/flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
        links+=(-R "$out/flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -f "$out/flat/app.zip"
aapt2 compile --dir "$res" -o "$out/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$fw" --manifest "$manifest" --auto-add-overlay "${links[@]}" -R "$out/flat/app.zip" \
    -A "$assets" --java "$gen" --extra-packages "$extra" -o "$out/resources.ap_.new"
mv "$out/resources.ap_.new" "$out/resources.ap_"
# The project holds its own com.garvavo.kievanrus.Manifest (its C2D_MESSAGE permission).
rm -f "$gen/com/garvavo/kievanrus/Manifest.java"
