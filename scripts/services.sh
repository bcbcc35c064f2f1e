#!/usr/bin/env bash
# Installs MariaDB and Redis from Debian's packages when missing, starts both on loopback,
# creates the webpush database and user named in vertx-jdbc-mysql.properties and loads the schema.
# Safe to run twice. Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --dir /var/lib/redis --daemonize yes
fi

if ! mariadb-admin --protocol=socket ping >/dev/null 2>&1; then
    install -d -o mysql -g mysql /run/mysqld
    mariadbd-safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &
fi

for _ in $(seq 1 60); do
    if mariadb-admin --protocol=socket ping >/dev/null 2>&1 && redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
        break
    fi
    sleep 1
done

mariadb --protocol=socket -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS webpush DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'webpush'@'localhost' IDENTIFIED BY 'webpush';
CREATE USER IF NOT EXISTS 'webpush'@'127.0.0.1' IDENTIFIED BY 'webpush';
GRANT ALL PRIVILEGES ON webpush.* TO 'webpush'@'localhost';
GRANT ALL PRIVILEGES ON webpush.* TO 'webpush'@'127.0.0.1';
SQL
mariadb --protocol=socket -uroot webpush < src/main/resources/schema.sql
echo "services: MariaDB on 127.0.0.1:3306 (database webpush), Redis on 127.0.0.1:6379"
