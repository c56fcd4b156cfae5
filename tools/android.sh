#!/usr/bin/env bash
# Runs at generate-sources, after dependency:copy-dependencies put the .aar files under target/aar/{main,test}/ (test/ also gets the main ones; they are skipped there).
# 1) AAR classes.jar (+libs/*.jar) -> target/classes (main) / target/test-classes (test-only), kotlin_module files renamed per AAR
# 2) aapt (v1) links app res + every AAR's res against the framework -> target/resources.ap_, R.java for each library package
# 3) compiles the library R classes into target/classes (the app's own R.java is the committed one in src/main/java)
# 4) writes com/android/tools/test_config.properties for Robolectric
# 5) test network: a hosts file mapping the CRM hosts to 127.0.0.1 and a self-signed certificate for them (keytool)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; FRAMEWORK=${ANDROID_FRAMEWORK_RES:?set ANDROID_FRAMEWORK_RES to a framework resource apk/jar}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p $T/classes $T/test-classes $T/r-gen
stamp=$T/aar/.stamp
if [ ! -f $stamp ] || [ -n "$(find $T/aar -name '*.aar' -newer $stamp | head -1)" ]; then
  for a in $T/aar/main/*.aar $T/aar/test/*.aar; do
    [ -f "$a" ] || continue; x=${a%.aar}; rm -rf "$x"; mkdir -p "$x"; unzip -qo "$a" -d "$x"
  done
  for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for d in $T/aar/$kind/*/; do
      n=$(basename "$d")
      [ $kind = test ] && [ -d $T/aar/main/$n ] && continue
      for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qo "$j" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF' -d $out
        for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
          mkdir -p $out/META-INF; unzip -p "$j" "$m" > "$out/META-INF/$n-$(basename "$m")"
        done
      done
    done
  done
fi
# resources: app first (highest priority), then every AAR that has res/ (copied, rewritten for aapt v1)
args=(-S src/main/res); pkgs=()
rm -rf $T/aar-res
for d in $T/aar/main/*/ $T/aar/test/*/; do
  n=$(basename "$d")
  case "$d" in $T/aar/test/*) [ -d $T/aar/main/$n ] && continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    mkdir -p $T/aar-res/$n; cp -r "$d/res" $T/aar-res/$n/
    # aapt v1 knows no <id name=".."/> shorthand (aapt2 does)
    find $T/aar-res/$n/res -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    args+=(-S $T/aar-res/$n/res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf $T/r-gen && mkdir -p $T/r-gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I "$FRAMEWORK" -F $T/resources.ap_ -J $T/r-gen --extra-packages "$extra"
# the app package's R.java is committed (ids pinned by res/values/public.xml): don't compile aapt's copy
mv $T/r-gen/$(echo $APP_PKG | tr . /)/R.java $T/aapt-app-R.java.txt
javac -nowarn -d $T/classes $(find $T/r-gen -name R.java)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
P
touch $stamp
echo "android.sh: $(echo "${pkgs[@]}" | wc -w) AARs with res, packages: $extra"
# test network for the stand-in CRM server (stubs/): hosts file, server key store, client trust store
N=$T/net; HOSTS="crm.example api.example service.example server.example backend.example media.example localhost"
mkdir -p $N
echo "127.0.0.1 $HOSTS" > $N/hosts
if [ ! -f $N/truststore.p12 ]; then
  san=$(printf 'dns:%s,' $HOSTS); san=${san%,}
  keytool -genkeypair -alias crm -keyalg RSA -keysize 2048 -validity 3650 -dname CN=crm.example -ext "SAN=$san,ip:127.0.0.1" \
    -storetype PKCS12 -keystore $N/server.p12 -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -alias crm -keystore $N/server.p12 -storepass changeit -file $N/crm.cer >/dev/null
  keytool -importcert -noprompt -alias crm -file $N/crm.cer -storetype PKCS12 -keystore $N/truststore.p12 -storepass changeit >/dev/null
fi
