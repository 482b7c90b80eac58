#!/usr/bin/env bash
# Starts the app as Android would, under Robolectric, with the server stand-in: prints the texts of
# the main screen it reaches and writes its picture to target/screens/. Usage: start.sh [cpro|classic]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcpro.start="${1:-cpro}" \
  -Dsurefire.useFile=false -DtrimStackTrace=false
