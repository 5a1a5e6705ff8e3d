#!/usr/bin/env bash
# Starts a throwaway MariaDB on 127.0.0.1 for database.properties, with db/schema.sql and experiment 1 loaded.
set -e
cd "$(dirname "$0")/.."
prop() { sed -n "s/^$1=//p" database.properties; }
name=$(prop database); user=$(prop user); pass=$(prop pass)
data=/tmp/backend-mariadb; sock=$data/db/mysqld.sock
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin --socket=$sock ping >/dev/null 2>&1; then
	[ -d $data/db/mysql ] || mariadb-install-db --skip-test-db --user=mysql --datadir=$data/db >/dev/null
	setsid /usr/sbin/mariadbd --user=mysql --datadir=$data/db --socket=$sock \
		--bind-address=127.0.0.1 --port=$(prop port) >$data/log 2>&1 < /dev/null &
	for i in $(seq 60); do mariadb-admin --socket=$sock ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb --socket=$sock -uroot <<SQL
create database if not exists \`$name\`;
create user if not exists '$user'@'%' identified by '$pass';
grant all on \`$name%\`.* to '$user'@'%';
use \`$name\`;
source db/schema.sql
insert ignore into exp (id, state) values (1, 'RUNNING');
SQL
