#!/usr/bin/env bash
# Builds target/native/libmpg123.so from mpg123.c against Debian's libmpg123 (libmpg123-dev).
set -euo pipefail
cd "$(dirname "$(readlink -f "$0")")/../.."
src=stubs/mpg123/mpg123.c
out=target/native/libmpg123.so
if [ "$out" -nt "$src" ]; then
  exit 0
fi
jdk=${JAVA_HOME:-}
if [ ! -f "$jdk/include/jni.h" ]; then
  jdk=$(dirname "$(readlink -f "$(command -v javac)")")/..
fi
mkdir -p "$(dirname "$out")"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out" "$src" -lmpg123
