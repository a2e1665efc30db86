# Puts the classes of every AAR dependency into target/classes, compiles the app's res with every AAR's res
# through Debian's aapt (R classes and a resources apk), writes Robolectric's test_config.properties, and
# makes the hosts file and TLS material that point the app's hostnames at the loopback replacement server.
set -e
cd target
mkdir -p classes aar-res generated-sources/r
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" classes.jar -d tmp-$n 2>/dev/null && (cd classes && unzip -qo ../tmp-$n/classes.jar -x 'META-INF/MANIFEST.MF' 2>/dev/null || true) ; rm -rf tmp-$n
  if unzip -l "$f" 'res/*' >/dev/null 2>&1; then mkdir -p aar-res/$n && unzip -qo "$f" 'res/*' R.txt AndroidManifest.xml -d aar-res/$n 2>/dev/null || true; fi
done
sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' aar-res/*/res/values*/*.xml
sed -i "/android:lStar/d" aar-res/*/res/values/values.xml
pk=""; S=""
for d in aar-res/*; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -s $d/R.txt ] && pk="$pk:$p"
  [ -d $d/res ] && S="$S -S $d/res"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ --extra-packages "${pk#:}" > aapt.log 2>&1 \
  || { cat aapt.log; exit 1; }
# The app's own R is src/main/java/com/galtedex/app/R.java, its ids pinned by res/values/public.xml.
rm -f generated-sources/r/com/galtedex/app/R.java
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.galtedex.app\n' "$PWD/resources.ap_" "$(cd ..; pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
echo "127.0.0.1 app.example media-api.example ads-config.example posters.example" > hosts
if [ ! -f tls/trust.p12 ]; then
  mkdir -p tls
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
    -ext SAN=dns:app.example,dns:media-api.example,dns:ads-config.example,dns:posters.example,dns:localhost,ip:127.0.0.1 \
    -keystore tls/stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias stub -keystore tls/stub.p12 -storepass changeit -file tls/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file tls/stub.cer -keystore tls/trust.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
