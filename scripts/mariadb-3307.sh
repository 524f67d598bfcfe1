#!/usr/bin/env bash
# Starts or stops the second MariaDB instance (127.0.0.1:3307, /var/lib/mysql-3307) used by the failover
# tests; run as root. scripts/setup.sh starts it; the failover tests stop and start it. Each waits (bounded)
# until the instance answers or is gone.
set -euo pipefail

PORT=3307
DATADIR=/var/lib/mysql-3307
SOCKET=/run/mysqld/mysqld-3307.sock

alive() { mariadb-admin --socket="$SOCKET" ping >/dev/null 2>&1; }

case "${1:-}" in
start)
    alive && exit 0
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    if [ ! -d "$DATADIR/mysql" ]; then
        mariadb-install-db --user=mysql --datadir="$DATADIR" --auth-root-authentication-method=socket >/dev/null
    fi
    setsid mariadbd --user=mysql --datadir="$DATADIR" --port="$PORT" --bind-address=127.0.0.1 \
        --socket="$SOCKET" --pid-file="${SOCKET%.sock}.pid" --log-error="$DATADIR/error.log" \
        </dev/null >/dev/null 2>&1 &
    for _ in $(seq 1 120); do alive && exit 0; sleep 0.25; done
    echo "MariaDB on port $PORT did not start; see $DATADIR/error.log" >&2
    exit 1 ;;
stop)
    alive || exit 0
    mariadb-admin --socket="$SOCKET" shutdown >/dev/null 2>&1 || true
    for _ in $(seq 1 120); do alive || exit 0; sleep 0.25; done
    echo "MariaDB on port $PORT did not stop" >&2
    exit 1 ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2 ;;
esac
