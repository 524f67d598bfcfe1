#!/usr/bin/env bash
# Prepares a Debian machine for the tests; run as root, as often as you like.
#  - installs MariaDB if missing and starts two instances without systemd: the primary on 127.0.0.1:3306
#    (the packaged one, /var/lib/mysql) and a second one on 127.0.0.1:3307 (/var/lib/mysql-3307) for the
#    failover tests; each gets the database and user `quateren` and a fresh copy of the schema;
#  - makes QUATEREN_HOME=<repo>/.quateren-home: conf/ copied from the template, the secure store
#    conf/securestore.p12 (PKCS12) with the database password and the keys, and its password in
#    conf/securestore.password. The passwords are random, made on the first run and reused after.
set -euo pipefail

REPO=$(cd "$(dirname "$0")/.." && pwd)
CONF=$REPO/.quateren-home/conf
SCHEMA=$REPO/src/main/resources/sql/mariadb/schema.sql
DB=quateren
DB_USER=quateren

random_secret() { od -An -tx1 -N16 /dev/urandom | tr -d ' \n'; }

if ! command -v mariadbd >/dev/null || ! command -v mariadb >/dev/null; then
    DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=900 update -qq
    DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=900 install -y -qq mariadb-server >/dev/null
fi

# start_instance PORT DATADIR SOCKET: starts mariadbd in the background unless it answers already.
start_instance() {
    local port=$1 datadir=$2 socket=$3
    if mariadb-admin --socket="$socket" ping >/dev/null 2>&1; then
        return
    fi
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    if [ ! -d "$datadir/mysql" ]; then
        mariadb-install-db --user=mysql --datadir="$datadir" --auth-root-authentication-method=socket >/dev/null
    fi
    setsid mariadbd --user=mysql --datadir="$datadir" --port="$port" --bind-address=127.0.0.1 \
        --socket="$socket" --pid-file="${socket%.sock}.pid" --log-error="$datadir/error.log" \
        </dev/null >/dev/null 2>&1 &
    for _ in $(seq 1 120); do
        if mariadb-admin --socket="$socket" ping >/dev/null 2>&1; then
            return
        fi
        sleep 0.5
    done
    echo "MariaDB on port $port did not start; see $datadir/error.log" >&2
    exit 1
}

# load_instance SOCKET: (re)creates the user with the password, and the database with the schema.
load_instance() {
    local socket=$1
    mariadb --socket="$socket" <<SQL
CREATE DATABASE IF NOT EXISTS $DB CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1', '$DB_USER'@'localhost';
ALTER USER '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
ALTER USER '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON $DB.* TO '$DB_USER'@'127.0.0.1', '$DB_USER'@'localhost';
SQL
    mariadb --socket="$socket" "$DB" <"$SCHEMA"
}

# QUATEREN_HOME: the conf template, then the secrets (kept from an earlier run).
mkdir -p "$CONF"
cp -r "$REPO/conf/." "$CONF/"
STORE=$CONF/securestore.p12
for secret in securestore database; do
    if [ ! -s "$CONF/$secret.password" ]; then
        (umask 077; random_secret >"$CONF/$secret.password")
        rm -f "$STORE"    # made with the old secrets
    fi
done
export STORE_PASSWORD=$(cat "$CONF/securestore.password")
DB_PASSWORD=$(cat "$CONF/database.password")
has_entry() { keytool -list -alias "$1" -keystore "$STORE" -storetype PKCS12 -storepass:env STORE_PASSWORD >/dev/null 2>&1; }
if ! has_entry "$DB_USER"; then
    printf '%s\n' "$DB_PASSWORD" | keytool -importpass -alias "$DB_USER" -keystore "$STORE" \
        -storetype PKCS12 -storepass:env STORE_PASSWORD >/dev/null
fi
for label in masterkey accesskey globalkey orgkey aeskey; do
    if ! has_entry "$label"; then
        if [ "$label" = aeskey ]; then alg="-keyalg AES -keysize 128"; else alg="-keyalg DESede -keysize 168"; fi
        keytool -genseckey -alias "$label" $alg -keystore "$STORE" -storetype PKCS12 \
            -storepass:env STORE_PASSWORD >/dev/null 2>&1
    fi
done
chmod 600 "$STORE"

start_instance 3306 /var/lib/mysql /run/mysqld/mysqld.sock
bash "$REPO/scripts/mariadb-3307.sh" start
load_instance /run/mysqld/mysqld.sock
load_instance /run/mysqld/mysqld-3307.sock

echo "MariaDB ready on 127.0.0.1:3306 and 127.0.0.1:3307; QUATEREN_HOME=$REPO/.quateren-home"
