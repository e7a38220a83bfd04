#!/usr/bin/env bash
# Runs a program of the project: scripts/run.sh MAIN_CLASS [ARGS...]
# Compiles first (quietly) and writes the dependency classpath to target/classpath.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -ntp compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
main=$1; shift
cd "$OLDPWD"
exec java -cp "$(dirname "$0")/../target/classes:$(cat "$(dirname "$0")/../target/classpath.txt")" "$main" "$@"
