#!/usr/bin/env bash
# Compile check of single files (the full build is `mvn -B test`):
#   bash tools/check.sh NAME FILE.java...
# makes R from src/main/res into /tmp/check-NAME with aapt, then compiles the given files and every
# source they reference (src/main/java, stubs/java). Needs one `mvn compile` run first (target/aars.txt, target/jars.txt).
set -euo pipefail
NAME=${1:?usage: check.sh NAME FILE.java...}; shift
T=/tmp/check-$NAME
rm -rf "$T/out"; mkdir -p "$T/out"
bash tools/android-res.sh target/aars.txt "" "$T" >/dev/null
javac -nowarn -encoding UTF-8 -proc:none -implicit:class -d "$T/out" \
  -cp "$(cat target/jars.txt):$T/classes" \
  -sourcepath "src/main/java:stubs/java:$T/generated-sources/r" "$@"
echo "check.sh: compiled"
