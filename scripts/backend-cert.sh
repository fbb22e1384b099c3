#!/bin/bash
# Readies the backend stand-in (stubs/server, which stands for the app's backend that can't be had here)
# for the test JVM. Usage: backend-cert.sh <basedir> <build dir>. Writes <build dir>/backend/:
#   hosts      every backend host name of stubs/server/hosts on one loopback address (-Djdk.net.hosts.file)
#   server.p12 the server's key and certificate for all those names, issued by a CA made here
#   trust.p12  that CA, for the test JVM (-Djavax.net.ssl.trustStore, password changeit)
#   and a copy of the seed data and media files the server starts from.
# The default build folder gets 127.0.0.1; another one (-DbuildDir=...) gets a loopback address of its own,
# so that builds running side by side each have their own port 443.
set -e
base=$1
out=$2/backend
src=$base/stubs/server
mkdir -p "$out"
if [ "$2" = "$base/target" ]; then
  ip=127.0.0.1
else
  h=$(printf %s "$2" | cksum | cut -d' ' -f1)
  ip=127.$((h % 250 + 1)).$((h / 250 % 250 + 1)).1
fi
names=$(grep -v '^#' "$src/hosts" | xargs)
line="$ip $names"
if [ ! -f "$out/server.p12" ] || [ ! -f "$out/trust.p12" ] || [ "$(head -1 "$out/hosts" 2>/dev/null)" != "$line" ]; then
  rm -f "$out"/*.p12 "$out"/*.pem
  kt() { keytool "$@" -storepass changeit -keypass changeit > "$out/keytool.log" 2>&1 || { cat "$out/keytool.log"; return 1; }; }
  kt -genkeypair -alias ca -keyalg EC -groupname secp256r1 -dname CN=backend-stand-in-ca -ext bc:c -validity 3650 -keystore "$out/ca.p12"
  kt -genkeypair -alias server -keyalg EC -groupname secp256r1 -dname "CN=${names%% *}" -validity 3650 -keystore "$out/server.p12"
  kt -exportcert -rfc -alias ca -keystore "$out/ca.p12" -file "$out/ca.pem"
  kt -certreq -alias server -keystore "$out/server.p12" -file "$out/server.csr"
  kt -gencert -rfc -alias ca -keystore "$out/ca.p12" -infile "$out/server.csr" -outfile "$out/server.pem" -validity 3650 \
     -ext "SAN=$(printf 'dns:%s,' $names | sed 's/,$//')" -ext ku:c=digitalSignature -ext eku=serverAuth
  kt -importcert -noprompt -alias ca -file "$out/ca.pem" -keystore "$out/server.p12"
  kt -importcert -alias server -file "$out/server.pem" -keystore "$out/server.p12"
  kt -importcert -noprompt -alias ca -file "$out/ca.pem" -keystore "$out/trust.p12"
  rm -f "$out/ca.p12" "$out/server.csr" "$out/server.pem" "$out/keytool.log"
fi
{ echo "$line"; echo "127.0.0.1 localhost $(hostname 2>/dev/null || cat /etc/hostname)"; } > "$out/hosts"
cp "$src/seed.txt" "$src/audio.mp3" "$src/video.mp4" "$out/"
