#!/bin/sh
# Starts the stand-in for the shop's seller API (server.py) in the background and waits until it answers.
# Makes, when absent, run/cert.pem + run/key.pem (self-signed, SAN DNS:shop.example) and run/truststore.jks
# (password changeit) for the JVM. Pid: run/server.pid, log: run/server.log. STUB_HOST/STUB_PORT as in server.py.
set -e
cd "$(dirname "$0")"
mkdir -p run
if [ ! -f run/cert.pem ] || [ ! -f run/key.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=shop.example \
    -addext subjectAltName=DNS:shop.example -keyout run/key.pem -out run/cert.pem 2>/dev/null
  rm -f run/truststore.jks
fi
[ -f run/truststore.jks ] || keytool -importcert -noprompt -alias shop.example -file run/cert.pem \
  -keystore run/truststore.jks -storetype JKS -storepass changeit >/dev/null 2>&1
if [ -f run/server.pid ] && kill -0 "$(cat run/server.pid)" 2>/dev/null; then
  echo "seller API stand-in already running (pid $(cat run/server.pid))"
  exit 0
fi
nohup python3 server.py >run/server.log 2>&1 &
echo $! >run/server.pid
tries=0
until python3 -c 'import socket, sys; socket.create_connection((sys.argv[1], int(sys.argv[2])), 1).close()' \
    "${STUB_HOST:-127.0.0.1}" "${STUB_PORT:-443}" 2>/dev/null; do
  tries=$((tries + 1))
  if [ $tries -gt 50 ] || ! kill -0 "$(cat run/server.pid)" 2>/dev/null; then
    echo "seller API stand-in did not start:" >&2
    cat run/server.log >&2
    exit 1
  fi
  sleep 0.2
done
echo "seller API stand-in started (pid $(cat run/server.pid))"
