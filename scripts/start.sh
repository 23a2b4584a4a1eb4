#!/usr/bin/env bash
# Starts the stand-in API (stubs/), then the app under Robolectric from its launcher activity
# through the start example (src/test/java/com/rallador/seller/StartApp.kt), which prints each screen.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
