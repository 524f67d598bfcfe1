#!/usr/bin/env bash
# Sets up MariaDB and QUATEREN_HOME (scripts/setup.sh), then builds and runs the tests: mvn -B verify [args].
set -euo pipefail
REPO=$(cd "$(dirname "$0")/.." && pwd)
bash "$REPO/scripts/setup.sh"
export QUATEREN_HOME=$REPO/.quateren-home
export QUATEREN_SECURESTORE_PASSWORD=$(cat "$QUATEREN_HOME/conf/securestore.password")
cd "$REPO"
mvn -B verify "$@"
