#!/bin/sh
# Stops the seller API stand-in that start.sh started.
cd "$(dirname "$0")"
[ -f run/server.pid ] || exit 0
pid=$(cat run/server.pid)
if kill "$pid" 2>/dev/null; then
  while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
fi
rm -f run/server.pid
echo "seller API stand-in stopped"
