#!/usr/bin/env bash
# Stand-in for the smart card and its vendor middleware: no card reader and no vendor PKCS#11
# module exist here, so SoftHSM2 (a real PKCS#11 module) holds a test token, and its module is
# linked at the Linux paths that EsmartSmartCard and PostaSmartCard name. Run as root, after
# `apt-get install softhsm2 opensc openssl` and a JDK (keytool). Run again, it leaves the same card.
#
# The token: label "SmartBox", user PIN 1234, with two RSA keys, each with its certificate:
#   "valid"   a self-signed certificate valid for ten years;
#   "expired" a certificate that has already expired.
set -euo pipefail

MODULE=/usr/lib/softhsm/libsofthsm2.so
LABEL=SmartBox
PIN=1234
SO_PIN=12345678

ln -sf "$MODULE" /usr/lib/libeToken.so
ln -sf "$MODULE" /usr/lib/libaetpkss.so

if softhsm2-util --show-slots | grep -q "Label: *$LABEL *$"; then
    echo "The $LABEL token is already there."
    exit 0
fi

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

softhsm2-util --init-token --free --label "$LABEL" --pin "$PIN" --so-pin "$SO_PIN"

import() { # id label key.pem cert.pem
    openssl pkcs8 -topk8 -nocrypt -in "$3" -outform DER -out "$work/key.der"
    openssl x509 -in "$4" -outform DER -out "$work/cert.der"
    pkcs11-tool --module "$MODULE" --token-label "$LABEL" --login --pin "$PIN" \
        --write-object "$work/key.der" --type privkey --id "$1" --label "$2"
    pkcs11-tool --module "$MODULE" --token-label "$LABEL" --login --pin "$PIN" \
        --write-object "$work/cert.der" --type cert --id "$1" --label "$2"
}

openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=SmartBox valid test certificate" \
    -keyout "$work/valid.key" -out "$work/valid.crt" 2>/dev/null
import 01 valid "$work/valid.key" "$work/valid.crt"

keytool -genkeypair -keystore "$work/expired.p12" -storetype PKCS12 -storepass changeit \
    -alias expired -keyalg RSA -keysize 2048 -dname "CN=SmartBox expired test certificate" \
    -startdate -2y -validity 30
openssl pkcs12 -in "$work/expired.p12" -passin pass:changeit -nocerts -nodes -out "$work/expired.key"
openssl pkcs12 -in "$work/expired.p12" -passin pass:changeit -clcerts -nokeys -out "$work/expired.crt"
import 02 expired "$work/expired.key" "$work/expired.crt"

softhsm2-util --show-slots | grep -E "^Slot|Label"
