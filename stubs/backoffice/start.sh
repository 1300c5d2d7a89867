#!/bin/sh
# Stand-in for the back-office (see BackOffice.java): builds and signs the stand-in applications,
# makes the signer and the TLS certificate for downloads.vendor.example, then serves.
# Usage: stubs/backoffice/start.sh [port, 8480] [manifest VERSION, 2.0]
# Made in $BACKOFFICE_WORK (default stubs/backoffice/target): the jars, signer.p12, tls.p12 and
# truststore.p12 (password standin), which the manager trusts with -Djavax.net.ssl.trustStore.
set -e
here=$(cd "$(dirname "$0")" && pwd)
work=${BACKOFFICE_WORK:-$here/target}
mkdir -p "$work/classes"
javac --release 8 -nowarn -d "$work/classes" "$here/apps/com/mimerel/desk/MainApplicationNoJWS.java" "$here/apps/standin/TemplateEditor.java"
jar --create --file "$work/devicedrivers-agent.jar" -C "$work/classes" com
jar --create --file "$work/template-editor.jar" -C "$work/classes" standin
if [ ! -f "$work/signer.p12" ]; then
	keytool -genkeypair -keystore "$work/signer.p12" -storetype PKCS12 -storepass standin -alias signer \
		-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Back-office stand-in,O=Stand-in"
fi
for app in devicedrivers-agent template-editor; do
	jarsigner -keystore "$work/signer.p12" -storepass standin "$work/$app.jar" signer >/dev/null
done
if [ ! -f "$work/tls.p12" ]; then
	keytool -genkeypair -keystore "$work/tls.p12" -storetype PKCS12 -storepass standin -alias tls \
		-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=downloads.vendor.example" -ext san=dns:downloads.vendor.example
	keytool -exportcert -keystore "$work/tls.p12" -storepass standin -alias tls -file "$work/tls.cer"
	keytool -importcert -noprompt -keystore "$work/truststore.p12" -storetype PKCS12 -storepass standin \
		-alias tls -file "$work/tls.cer"
fi
exec java "$here/BackOffice.java" "${1:-8480}" "$work" "$here/checksum-private-key.der" "${2:-2.0}"
