#!/usr/bin/env bash
# Builds each src/main/c/<name>/ folder into target/native/lib<name>.so, a JNI library.
set -euo pipefail
cd "$(dirname "$0")"
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
for d in src/main/c/*/; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "target/native/lib$n.so" "$d"*.c -lm
done
