#!/usr/bin/env bash
# Stand-in for the installer: lays out a TFA home for this machine.
# Usage: stubs/install_tfa_home.sh <tfa_home> [receiver_port] [collector_name] [collector_home] [collector_port]
# Writes tfa_setup.txt, receiver/internal/rconfig.properties, receiver/receiver.jks (keytool),
# receiver/internal/r.ssl.properties (keystore password encrypted with the project's EncryptionUtil),
# internal/rcollectorkey.store with one registered collector (name=encryptedKey; the plain key is
# printed), and, for a user other than root, <tfa_home>/.<user>/<user>_mykey.rsa.pub.
# Needs the built classes (mvn package); TFA_CP overrides their location.
set -euo pipefail
home=${1:?usage: $0 <tfa_home> [receiver_port] [collector_name]}
port=${2:-5000}
collector=${3:-$(hostname)}
here=$(cd "$(dirname "$0")/.." && pwd)
cp=${TFA_CP:-$here/tfa/target/classes}
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
encrypt() { "$java" -cp "$cp" oracle.rat.tfa.util.EncryptionUtil "$1"; }
secret() { head -c 24 /dev/urandom | base64 | tr -dc 'A-Za-z0-9' | head -c 16; }

mkdir -p "$home/receiver/internal" "$home/internal" "$home/log"
home=$(cd "$home" && pwd)
printf 'INSTALL_TYPE=TYPICAL\nCRS_HOME=\nORACLE_BASE=%s\n' "$home" > "$home/tfa_setup.txt"
cat > "$home/receiver/internal/rconfig.properties" <<CONF
r.repository=$home/repository
r.port=$port
r.send.collections=false
r.send.data.realtime=false
r.tracelevel=3
r.maxLogSize=50
r.maxLogCount=10
CONF

pass=$(secret)
rm -f "$home/receiver/receiver.jks"
"$keytool" -genkeypair -noprompt -alias receiver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=$(hostname)" -keystore "$home/receiver/receiver.jks" -storetype JKS \
  -storepass "$pass" -keypass "$pass" 2>/dev/null
echo "serverKeyStorePass=$(encrypt "$pass")" > "$home/receiver/internal/r.ssl.properties"

key=$(secret)
touch "$home/internal/rcollectorkey.store"
grep -v "^$collector=" "$home/internal/rcollectorkey.store" > "$home/internal/rcollectorkey.store.new" || true
echo "$collector=$(encrypt "$key")" >> "$home/internal/rcollectorkey.store.new"
mv "$home/internal/rcollectorkey.store.new" "$home/internal/rcollectorkey.store"

user=$(id -un)
if [ "$user" != root ]; then
  u=$(printf '%s' "$user" | sed 's/[^A-Za-z0-9.-]/_/g')
  mkdir -p "$home/.$u"
  rm -f "$home/.$u/$u.jks"
  "$keytool" -genkeypair -noprompt -alias "$u" -keyalg RSA -dname "CN=$u" -keystore "$home/.$u/$u.jks" \
    -storepass "$pass" -keypass "$pass" 2>/dev/null
  "$keytool" -exportcert -rfc -alias "$u" -keystore "$home/.$u/$u.jks" -storepass "$pass" > "$home/.$u/${u}_mykey.rsa.pub"
fi
chmod -R go-rwx "$home/internal" "$home/receiver"
echo "TFA home: $home  receiver port: $port"
echo "collector $collector key: $key"

# With a collector home (4th argument; the collector name must then be this host's name), also
# lays out a collector of this receiver: tfa_setup.txt (CRS_HOME = a copy of stubs/crs_home that
# lists this host, SOCKET_PORT = the collector's port, 5th argument, MAIN_RECEIVER = this host),
# internal/tfa.jks (its key pair and the receiver's certificate; the password encrypted in
# internal/ssl.properties), internal/rcollectorkey.store (the collector's key),
# internal/portmapping.txt (the receiver's port) and bin/tfactl (the stand-in); and registers the
# collector at the receiver as addcollectornode does (name:port in receiver/internal/collectors.txt).
chome=${4:-}
[ -n "$chome" ] || exit 0
cport=${5:-5001}
grep -v "^$collector:" "$home/receiver/internal/collectors.txt" > "$home/receiver/internal/collectors.txt.new" 2>/dev/null || true
echo "$collector:$cport" >> "$home/receiver/internal/collectors.txt.new"
mv "$home/receiver/internal/collectors.txt.new" "$home/receiver/internal/collectors.txt"
h=$(hostname)
mkdir -p "$chome/internal" "$chome/log" "$chome/bin"
chome=$(cd "$chome" && pwd)
rm -rf "$chome/crs_home"
cp -r "$here/stubs/crs_home" "$chome/crs_home"
sed -i '/^[^#]/d' "$chome/crs_home/olsnodes.txt"
echo "$h" >> "$chome/crs_home/olsnodes.txt"
sed -i "s/^NODELIST=.*/NODELIST=$h/" "$chome/crs_home/crs/install/crsconfig_params"
printf 'INSTALL_TYPE=TYPICAL\nCRS_HOME=%s\nORACLE_BASE=%s\nSOCKET_PORT=%s\nMAIN_RECEIVER=%s\n' \
  "$chome/crs_home" "$chome" "$cport" "$h" > "$chome/tfa_setup.txt"
cpass=$(secret)
rm -f "$chome/internal/tfa.jks"
"$keytool" -genkeypair -noprompt -alias tfa -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$h" \
  -keystore "$chome/internal/tfa.jks" -storetype JKS -storepass "$cpass" -keypass "$cpass" 2>/dev/null
"$keytool" -exportcert -rfc -alias receiver -keystore "$home/receiver/receiver.jks" -storepass "$pass" \
  > "$chome/internal/receiver.pem"
"$keytool" -importcert -noprompt -alias receiver -file "$chome/internal/receiver.pem" \
  -keystore "$chome/internal/tfa.jks" -storepass "$cpass" >/dev/null 2>&1
rm -f "$chome/internal/receiver.pem"
echo "trustStorePass=$(encrypt "$cpass")" > "$chome/internal/ssl.properties"
grep "^$collector=" "$home/internal/rcollectorkey.store" > "$chome/internal/rcollectorkey.store"
echo "$h=$port" > "$chome/internal/portmapping.txt"
cp "$here/stubs/bin/tfactl" "$chome/bin/tfactl"
chmod -R go-rwx "$chome/internal"
echo "collector home: $chome  collector port: $cport  main receiver: $h:$port"
