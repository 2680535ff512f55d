# Run by Maven in target/: unpacks the AARs that copy-dependencies put in aars/main and aars/test,
# puts their classes on the class path (test-only ones in test-classes) and compiles the app's and
# the AARs' resources with aapt into generated-sources/r (R with final ids) and resources.ap_.
set -euo pipefail
base=$(cd .. && pwd)
resources=()
packages=com.cyteria.home.companion
for scope in main test; do
    classes=classes
    [ "$scope" = test ] && classes=test-classes
    mkdir -p "$classes"
    for aar in aars/$scope/*/*.aar; do
        dir=aar/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt v1 does not know aapt2's <id name="x"/> shorthand.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
            resources+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$packages" -F resources.ap_
