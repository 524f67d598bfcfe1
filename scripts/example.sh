#!/usr/bin/env bash
# Runs examples/StartLibrary.java against the database and QUATEREN_HOME that scripts/setup.sh made:
#   bash scripts/example.sh "text to encrypt"
set -euo pipefail
REPO=$(cd "$(dirname "$0")/.." && pwd)
cd "$REPO"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
export QUATEREN_HOME=$REPO/.quateren-home
export QUATEREN_SECURESTORE_PASSWORD=$(cat "$QUATEREN_HOME/conf/securestore.password")
java -cp "target/classes:$(cat target/classpath.txt)" examples/StartLibrary.java "$@"
