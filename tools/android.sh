#!/usr/bin/env bash
# What the Android build would do, for Maven (run in generate-sources, see ../README.md): unpacks
# the libraries' AARs onto the class path, makes R (and BuildConfig) with Debian's aapt from the
# app's res and the libraries', and writes Robolectric's test_config.properties. It also lays the
# host names and the TLS certificate through which the app's JVM reaches the stand-in server.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
aars=$target/aars
unpacked=$target/aar-unpacked
gen=$target/generated-sources/aapt
classes=$target/classes
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$unpacked" "$gen" "$classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 rejects some aapt2-era XML: rewrite the unpacked copies.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<id name="([^"]+)">\s*</id>#<item type="id" name="\1"/>#g' \
                -e 's#<dimen name="([^"]+)">([0-9.]+)%</dimen>#<item name="\1" type="fraction" format="fraction">\2%</item>#g' {} +
            find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
                's{(<declare-styleable\b.*?</declare-styleable>)}{ my $s=$1; $s =~ s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; $s =~ s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g; $s }gse' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
    fi
    [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -q -o "$dir/classes.jar")
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && unzip -q -o "$jar")
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # Only the packages whose R the libraries' bytecode reads need an R class of their own.
        if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a -c "${pkg//.//}/R\\$" >/dev/null; then
            packages+=("$pkg")
        fi
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"

mkdir -p "$gen/com/fentevio/aeropaq"
cat > "$gen/com/fentevio/aeropaq/BuildConfig.java" <<'EOF'
package com.fentevio.aeropaq;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.fentevio.aeropaq
EOF

# The courier's hosts resolve to this machine in the app's JVM only (-Djdk.net.hosts.file).
echo "127.0.0.1 localhost ws.paqueteria.example www.shipco.example www.shipper.example cdn.parcelco.example" > "$target/hosts"
tls=$target/stub-tls
if [ ! -f "$tls/trust.p12" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.shipco.example" \
        -ext "SAN=dns:ws.paqueteria.example,dns:www.shipco.example,dns:www.shipper.example,dns:cdn.parcelco.example" >/dev/null 2>&1
    keytool -exportcert -keystore "$tls/server.p12" -storepass changeit -alias stub -file "$tls/stub.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$tls/trust.p12" -storetype PKCS12 -storepass changeit \
        -alias stub -file "$tls/stub.cer" >/dev/null 2>&1
fi
