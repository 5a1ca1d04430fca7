#!/bin/sh
# Stops the stand-in for the VPN provider's backend and VPN server started by start.sh.
cd "$(dirname "$0")/state" 2>/dev/null || exit 0
[ -f server.pid ] || exit 0
pid=$(cat server.pid)
kill "$pid" 2>/dev/null
for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
rm -f server.pid
echo "stand-in server stopped"
