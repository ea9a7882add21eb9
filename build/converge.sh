#!/usr/bin/env bash
# Grows an exclusion list until `mvn compile` passes: each round adds the files of src/main/java
# that the Kotlin or Java compiler reports an error in. Prints the files it added.
# usage: build/converge.sh LIST [BUILD_DIR]   (BUILD_DIR absolute; default ./target)
set -u
cd "$(dirname "$0")/.."
list=$(realpath "$1"); dir=${2:-$PWD/target}
touch "$list"
while true; do
  if mvn -B -o -Dbuild.dir="$dir" -Dexcluded.list="$list" compile > "$dir.log" 2>&1; then
    echo "compile passes"; exit 0
  fi
  errs=$(grep -oE "^\[ERROR\] $dir/src/[^:]*\.(kt|java)" "$dir.log" | sed "s|^\[ERROR\] $dir/src/||" | sort -u)
  if [ -z "$errs" ]; then
    echo "fails outside src/main/java:"; grep -E "^\[ERROR\]|^e: " "$dir.log" | head -40; exit 1
  fi
  echo "$errs"
  { cat "$list"; echo "$errs"; } | sort -u > "$list.tmp" && mv "$list.tmp" "$list"
done
