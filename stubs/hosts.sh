#!/usr/bin/env bash
# Builds the stand-ins into DIR (the card manager's start and the tests use target/stubs):
# libcns-pkcs11.so, the card's PKCS#11 module (SoftHSM2 with the ECDSA-SHA256 shim);
# libminidriver.so, the card's minidriver; and a SoftHSM2 token labelled CNS, with the
# user PIN 12345 and the SO PIN, the PUK, 12345678, kept in DIR/tokens (DIR/softhsm2.conf).
set -euo pipefail
dir=${1:?usage: hosts.sh DIR}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir/tokens"
[ "$dir/libcns-pkcs11.so" -nt "$here/cns-pkcs11-shim.c" ] ||
  gcc -shared -fPIC -o "$dir/libcns-pkcs11.so" "$here/cns-pkcs11-shim.c" \
    -Wl,--no-as-needed,-rpath,/usr/lib/softhsm /usr/lib/softhsm/libsofthsm2.so -l:libcrypto.so.3 -ldl
[ "$dir/libminidriver.so" -nt "$here/minidriver.c" ] ||
  gcc -shared -fPIC -o "$dir/libminidriver.so" "$here/minidriver.c"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
echo "directories.tokendir = $dir/tokens" > "$SOFTHSM2_CONF"
[ -n "$(ls -A "$dir/tokens")" ] ||
  softhsm2-util --init-token --free --label CNS --pin 12345 --so-pin 12345678
