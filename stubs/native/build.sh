#!/usr/bin/env bash
# Builds the native stand-ins into <target dir>/native (run by Maven at process-resources, see pom.xml):
# libscanning-native-lib.so and libscanning-native-jni-lib.so against Debian's OpenCV, and the link
# libopencv_java4.so to Debian's libopencv_java460.so, so System.loadLibrary("opencv_java4") finds it.
# Usage: build.sh <target dir>
set -euo pipefail
cd "$(dirname "$0")"
OUT=$1/native
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$OUT"
ln -sfn /usr/lib/jni/libopencv_java460.so "$OUT/libopencv_java4.so"
g++ -O2 -shared -fPIC -o "$OUT/libscanning-native-lib.so" scanning_lib.cpp
g++ -O2 -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -I/usr/include/opencv4 \
    -o "$OUT/libscanning-native-jni-lib.so" scanning_jni.cpp -lopencv_imgproc -lopencv_core
