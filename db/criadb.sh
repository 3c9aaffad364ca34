#!/usr/bin/env bash
# Creates the Firebird database /var/lib/firebird/3.0/data/erp.fdb (or $ERP_FDB) from src/main/resources/db/erp.sql,
# dropping an existing one first. Needs the local Firebird 3 server running with SYSDBA/masterkey.
set -euo pipefail
cd "$(dirname "$0")/.."
DB=${ERP_FDB:-/var/lib/firebird/3.0/data/erp.fdb}
USR=SYSDBA
PWD_FB=masterkey
if [ -e "$DB" ]; then
	if ! out=$(echo "DROP DATABASE;" | isql-fb -q -b -user "$USR" -password "$PWD_FB" "localhost:$DB" 2>&1); then
		if echo "$out" | grep -q "in use"; then echo "$DB is in use; close its connections first" >&2; exit 1; fi
		rm -f "$DB"
	fi
fi
echo "CREATE DATABASE 'localhost:$DB' USER '$USR' PASSWORD '$PWD_FB' PAGE_SIZE 16384 DEFAULT CHARACTER SET WIN1252;" | isql-fb -q
isql-fb -q -b -user "$USR" -password "$PWD_FB" -i src/main/resources/db/erp.sql "localhost:$DB"
echo "database created: $DB"
