#!/usr/bin/env bash
# Installs the Debian packages the build needs (aapt, the framework resource table, OpenCV, g++) when missing.
set -euo pipefail
need=()
for p in aapt android-framework-res libopencv-java libopencv-dev g++; do
    dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
    sudo=""; [ "$(id -u)" -eq 0 ] || sudo=sudo
    $sudo apt-get update -q
    DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -q "${need[@]}"
fi
