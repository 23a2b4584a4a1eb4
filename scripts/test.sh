#!/usr/bin/env bash
# Builds the app and runs its tests, with the stand-in API (stubs/) started before and stopped after.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B test "$@"
