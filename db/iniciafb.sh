#!/usr/bin/env bash
# Starts the local Firebird 3 server (Debian's firebird3.0-server) with SYSDBA's password set to
# masterkey, the account erp.ini and db/criadb.sh use.
set -u
SEC=/var/lib/firebird/3.0/system/security3.fdb
# A wrong password is told apart from the missing test file by its message.
ok() { ! echo "QUIT;" | isql-fb -q -user SYSDBA -password masterkey "localhost:/tmp/nao_existe.fdb" 2>&1 | grep -qi "password"; }
inicia() {
	pgrep -x firebird >/dev/null && return
	/etc/init.d/firebird3.0 start >/dev/null
	for i in $(seq 1 30); do (echo > /dev/tcp/127.0.0.1/3050) 2>/dev/null && return; sleep 1; done
}
inicia
if ! ok; then
	# The password was not set at install: set it through the security database, server stopped.
	/etc/init.d/firebird3.0 stop >/dev/null; pkill -x fbguard; pkill -x firebird; sleep 2
	echo "CREATE OR ALTER USER SYSDBA PASSWORD 'masterkey' USING PLUGIN Srp; COMMIT;" | isql-fb -q -user SYSDBA "$SEC"
	sed -i 's/^ISC_PASSWORD=.*/ISC_PASSWORD="masterkey"/' /etc/firebird/3.0/SYSDBA.password 2>/dev/null
	inicia
	ok || { echo "Firebird: SYSDBA/masterkey refused" >&2; exit 1; }
fi
echo "Firebird running"
