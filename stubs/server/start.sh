#!/bin/sh
# Starts the stand-in for the VPN provider's backend and VPN server (server.py) in the background
# on 127.0.0.1 (HTTPS 443, VPN port $STANDIN_VPN_PORT or 1194); makes its CA, TLS
# certificate and the JVM trust store in state/ the first time. Does nothing if already running.
set -e
cd "$(dirname "$0")"
mkdir -p state
cd state
if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then echo "stand-in server running (pid $(cat server.pid))"; exit 0; fi
if [ ! -f truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 -subj '/CN=Stand-in CA' \
    -keyout ca.key -out ca.crt 2>/dev/null
  openssl req -new -newkey rsa:2048 -nodes -subj '/CN=www.vpn-provider.example' \
    -keyout server.key -out server.csr 2>/dev/null
  printf 'subjectAltName=DNS:www.vpn-provider.example,DNS:api.shield-service.example\n' > server.ext
  openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 -sha256 \
    -extfile server.ext -out server.crt 2>/dev/null
  rm -f server.csr server.ext
  keytool -importcert -noprompt -storetype PKCS12 -keystore truststore.p12 -storepass changeit \
    -alias standin-ca -file ca.crt >/dev/null 2>&1
fi
rm -f server.pid
nohup python3 ../server.py >> server.out 2>&1 &
for i in $(seq 50); do
  if [ -f server.pid ] && curl -s -o /dev/null --cacert ca.crt --resolve www.vpn-provider.example:443:127.0.0.1 https://www.vpn-provider.example/; then
    echo "stand-in server started (pid $(cat server.pid))"; exit 0
  fi
  sleep 0.2
done
echo "stand-in server did not start, see $(pwd)/server.out" >&2
exit 1
