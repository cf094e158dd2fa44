#!/usr/bin/env bash
# Stand-in for the installer: lays out a TFA home for this machine.
# Usage: stubs/install_tfa_home.sh <tfa_home> [receiver_port] [collector_name]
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
cp=${TFA_CP:-$here/001_tfa/target/classes}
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
