#!/usr/bin/env bash
# Builds the app and runs its tests on a clean machine: installs aapt, the framework resources and
# unzip when missing, prepares the Android libraries and resources, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
missing=()
command -v aapt >/dev/null || missing+=(aapt)
command -v unzip >/dev/null || missing+=(unzip)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
python3 tools/prepare.py
mvn -B -ntp test "$@"
