#!/usr/bin/env bash
# 本机开发/测试用服务: 按 src/main/resources/system.properties 与 ProxoolConf.xml 的设置在 127.0.0.1 上启动
#   MariaDB 3307 (自己的实例, 数据在 var/mariadb), Redis 6379, RocketMQ 名字服务 9876 + broker 10911,
#   Mongo 替身 27017, HTTP 替身 18080, SMTPS 替身 465.
# 用法: scripts/services.sh [start|stop]   (默认 start)
# 重复 start 无害; stop 只停本脚本启动的进程 (pid 文件在 var/run/). 所有状态都在 var/ 下.
set -euo pipefail

cd "$(dirname "$0")/.."
ROOT=$(pwd)
RUN=$ROOT/var/run
LOGS=$ROOT/var/logs
STUBS_VAR=$ROOT/var/stubs
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java

MYSQL_PORT=3307
MYSQL_SOCK=$RUN/mariadb.sock
DB_NAME=sms_platform
DB_USER=appuser
DB_PASS=appuser
REDIS_PORT=6379
NAMESRV_PORT=9876
BROKER_PORT=10911
MONGO_PORT=27017
HTTP_PORT=18080
SMTPS_PORT=465
STORE_PASS=changeit

# 启动等待秒数
WAIT_SECS=${WAIT_SECS:-90}

SUMMARY=()

log() { echo "[services] $*"; }
die() { echo "[services] ERROR: $*" >&2; exit 1; }

# ---------- 通用 ----------

APT_UPDATED=0
apt_install() {
	if [ $APT_UPDATED -eq 0 ]; then
		log "apt-get update"
		apt-get update -qq
		APT_UPDATED=1
	fi
	log "apt-get install $*"
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@" >/dev/null
}

# 端口是否有人监听
port_listens() {
	if command -v ss >/dev/null 2>&1; then
		[ -n "$(ss -Hltn "sport = :$1" 2>/dev/null)" ]
	else
		(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
	fi
}

# pid 文件里的进程是否活着且命令行含标记 (防止 pid 被复用)
pid_alive() {
	local f=$RUN/$1.pid mark=$2 pid
	[ -s "$f" ] || return 1
	pid=$(cat "$f")
	if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q -- "$mark"; then
		return 0
	fi
	rm -f "$f"
	return 1
}

# 等端口监听; 进程提前退出或超时则报错并显示日志尾部
wait_port() {
	local name=$1 port=$2 pidfile=$RUN/$1.pid logfile=$3 i
	for ((i = 0; i < WAIT_SECS * 2; i++)); do
		port_listens "$port" && return 0
		if [ -s "$pidfile" ] && ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
			tail -n 30 "$logfile" >&2 || true
			rm -f "$pidfile"
			die "$name exited before listening on port $port (log: $logfile)"
		fi
		sleep 0.5
	done
	tail -n 30 "$logfile" >&2 || true
	die "$name did not listen on port $port within ${WAIT_SECS}s (log: $logfile)"
}

# 后台启动: start_bg 名称 日志 命令...
start_bg() {
	local name=$1 logfile=$2
	shift 2
	nohup "$@" >"$logfile" 2>&1 </dev/null &
	echo $! >"$RUN/$name.pid"
}

java_opens() {
	# Java 9+ 需要开放 nio 给 RocketMQ 的 MapedFile 清理 (DirectByteBuffer.cleaner)
	if "$JAVA" -version 2>&1 | head -n 1 | grep -q '"1\.'; then
		return 0
	fi
	echo --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/jdk.internal.ref=ALL-UNNAMED \
		--add-opens=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED
}

# ---------- MariaDB ----------

start_mariadb() {
	local datadir=$ROOT/var/mariadb i
	if pid_alive mariadb mariadbd; then
		log "MariaDB already running (pid $(cat "$RUN/mariadb.pid"))"
	elif port_listens $MYSQL_PORT; then
		log "port $MYSQL_PORT is used by a process not started here; left alone"
		SUMMARY+=("MariaDB    127.0.0.1:$MYSQL_PORT  in use by another process (not managed here)")
		return 0
	else
		if ! command -v mariadbd >/dev/null 2>&1 || ! command -v mariadb-install-db >/dev/null 2>&1; then
			apt_install mariadb-server mariadb-client
		fi
		if [ ! -d "$datadir/mysql" ]; then
			log "initialising MariaDB data folder var/mariadb"
			mkdir -p "$datadir"
			mariadb-install-db --no-defaults --user=root --datadir="$datadir" \
				--auth-root-authentication-method=normal --skip-test-db \
				--lower-case-table-names=1 --character-set-server=utf8mb4 \
				>"$LOGS/mariadb-install.log" 2>&1 || { tail -n 30 "$LOGS/mariadb-install.log" >&2; die "mariadb-install-db failed"; }
		fi
		start_bg mariadb "$LOGS/mariadb.out" mariadbd --no-defaults --user=root \
			--datadir="$datadir" --port=$MYSQL_PORT --bind-address=127.0.0.1 \
			--socket="$MYSQL_SOCK" --pid-file="$RUN/mariadb.pid" \
			--log-error="$LOGS/mariadb.err" --skip-name-resolve \
			--lower-case-table-names=1 --sql-mode='' \
			--character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci
		wait_port mariadb $MYSQL_PORT "$LOGS/mariadb.err"
	fi
	# 等到能应答
	for ((i = 0; i < WAIT_SECS; i++)); do
		mariadb-admin --no-defaults --socket="$MYSQL_SOCK" -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
	mariadb-admin --no-defaults --socket="$MYSQL_SOCK" -uroot ping >/dev/null 2>&1 ||
		die "MariaDB does not answer on $MYSQL_SOCK (log: var/logs/mariadb.err)"
	mariadb --no-defaults --socket="$MYSQL_SOCK" -uroot <<-SQL
		CREATE DATABASE IF NOT EXISTS $DB_NAME DEFAULT CHARACTER SET utf8mb4;
		CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
		CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
		GRANT ALL PRIVILEGES ON $DB_NAME.* TO '$DB_USER'@'127.0.0.1';
		GRANT ALL PRIVILEGES ON $DB_NAME.* TO '$DB_USER'@'localhost';
		FLUSH PRIVILEGES;
	SQL
	local schema=src/main/resources/schema.sql
	if [ -f "$schema" ]; then
		mariadb --no-defaults --socket="$MYSQL_SOCK" -uroot $DB_NAME <"$schema" ||
			die "loading $schema failed"
		log "schema $schema loaded"
	else
		log "WARNING: $schema not found, no tables created"
	fi
	SUMMARY+=("MariaDB    127.0.0.1:$MYSQL_PORT  db $DB_NAME user $DB_USER/$DB_PASS  pid $(cat "$RUN/mariadb.pid")  log var/logs/mariadb.err")
}

# ---------- Redis ----------

redis_ping() {
	[ "$(redis-cli -h 127.0.0.1 -p $REDIS_PORT ping 2>/dev/null)" = "PONG" ]
}

start_redis() {
	if ! command -v redis-server >/dev/null 2>&1 || ! command -v redis-cli >/dev/null 2>&1; then
		apt_install redis-server redis-tools
	fi
	if pid_alive redis redis-server; then
		log "Redis already running (pid $(cat "$RUN/redis.pid"))"
	elif redis_ping; then
		SUMMARY+=("Redis      127.0.0.1:$REDIS_PORT  already running, not managed here")
		return 0
	else
		mkdir -p "$ROOT/var/redis"
		redis-server --daemonize yes --bind 127.0.0.1 --port $REDIS_PORT --save "" --appendonly no \
			--dir "$ROOT/var/redis" --pidfile "$RUN/redis.pid" --logfile "$LOGS/redis.log"
		local i
		for ((i = 0; i < WAIT_SECS * 2; i++)); do
			redis_ping && break
			sleep 0.5
		done
		redis_ping || { tail -n 30 "$LOGS/redis.log" >&2 || true; die "Redis does not answer PING on 127.0.0.1:$REDIS_PORT"; }
	fi
	SUMMARY+=("Redis      127.0.0.1:$REDIS_PORT  pid $(cat "$RUN/redis.pid")  log var/logs/redis.log")
}

# ---------- 构建替身, 取 RocketMQ 的 jar ----------

build_stubs() {
	local stamp=stubs/target/.services-built
	[ -f stubs/pom.xml ] || die "stubs/pom.xml not found"
	if [ ! -f "$stamp" ] || [ ! -d stubs/target/lib ] ||
		[ -n "$(find stubs/pom.xml stubs/src -newer "$stamp" -print -quit)" ]; then
		log "building stubs (mvn)"
		rm -rf stubs/target/lib
		mvn -q -B -f stubs/pom.xml package dependency:copy-dependencies -DoutputDirectory=target/lib \
			>"$LOGS/mvn-stubs.log" 2>&1 || { tail -n 40 "$LOGS/mvn-stubs.log" >&2; die "stubs build failed (log: var/logs/mvn-stubs.log)"; }
		touch "$stamp"
	fi
}

# RocketMQ 名字服务/broker 的 jar 单独放在 var/rocketmq/lib (stubs/rocketmq/pom.xml)
fetch_rocketmq() {
	local rstamp=$ROOT/var/rocketmq/lib/.services-built
	if [ ! -f "$rstamp" ] || [ stubs/rocketmq/pom.xml -nt "$rstamp" ]; then
		log "resolving RocketMQ 3.2.6 server jars (mvn)"
		rm -rf "$ROOT/var/rocketmq/lib"
		mvn -q -B -f stubs/rocketmq/pom.xml dependency:copy-dependencies -DoutputDirectory="$ROOT/var/rocketmq/lib" \
			>"$LOGS/mvn-rocketmq.log" 2>&1 || { tail -n 40 "$LOGS/mvn-rocketmq.log" >&2; die "resolving RocketMQ jars failed (log: var/logs/mvn-rocketmq.log)"; }
		touch "$rstamp"
	fi
}

# ---------- SMTPS 证书 ----------

make_keystore() {
	mkdir -p "$STUBS_VAR"
	local ks=$STUBS_VAR/smtp.jks ts=$STUBS_VAR/truststore.jks crt=$STUBS_VAR/smtp.crt
	if [ ! -f "$ks" ]; then
		log "creating self-signed certificate var/stubs/smtp.jks"
		rm -f "$ts" "$crt"
		keytool -genkeypair -alias smtp -keyalg RSA -keysize 2048 -validity 3650 \
			-dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -storetype JKS \
			-keystore "$ks" -storepass $STORE_PASS -keypass $STORE_PASS >/dev/null 2>&1 ||
			die "keytool -genkeypair failed"
	fi
	if [ ! -f "$ts" ]; then
		keytool -exportcert -rfc -alias smtp -keystore "$ks" -storepass $STORE_PASS -file "$crt" >/dev/null 2>&1 ||
			die "keytool -exportcert failed"
		keytool -importcert -noprompt -alias smtp -file "$crt" -storetype JKS \
			-keystore "$ts" -storepass $STORE_PASS >/dev/null 2>&1 ||
			die "keytool -importcert failed"
	fi
}

# ---------- Java 进程 ----------

# start_java 名称 端口 日志 类路径 JVM参数... -- 主类 参数...
start_java() {
	local name=$1 port=$2 logfile=$3
	shift 3
	if pid_alive "$name" "$ROOT"; then
		log "$name already running (pid $(cat "$RUN/$name.pid"))"
		return 0
	fi
	if port_listens "$port"; then
		log "port $port is used by a process not started here; $name left alone"
		return 2
	fi
	start_bg "$name" "$logfile" "$@"
	return 1
}

summary_java() {
	local name=$1 port=$2 logfile=$3
	if pid_alive "$name" "$ROOT"; then
		SUMMARY+=("$(printf '%-10s 127.0.0.1:%-5s pid %s  log %s' "$name" "$port" "$(cat "$RUN/$name.pid")" "${logfile#"$ROOT"/}")")
	else
		SUMMARY+=("$(printf '%-10s 127.0.0.1:%-5s in use by another process (not managed here)' "$name" "$port")")
	fi
}

start_rocketmq() {
	local rcp="$ROOT/var/rocketmq/lib/*" rc=0 i opens
	opens=$(java_opens)
	export ROCKETMQ_HOME=$ROOT/stubs/rocketmq
	mkdir -p "$ROOT/var/rocketmq/home" "$ROOT/var/rocketmq/store"
	# user.home 指向 var/rocketmq/home: 名字服务的 kvConfig 等不写到 ~ 下
	# shellcheck disable=SC2086
	start_java namesrv $NAMESRV_PORT "$LOGS/namesrv.out" \
		"$JAVA" -Xms256m -Xmx512m $opens -Duser.home="$ROOT/var/rocketmq/home" -Drocketmq.log.dir="$LOGS" \
		-Dservices.root="$ROOT" -cp "$rcp" com.alibaba.rocketmq.namesrv.NamesrvStartup || rc=$?
	if [ $rc -eq 1 ]; then
		wait_port namesrv $NAMESRV_PORT "$LOGS/namesrv.out"
	fi
	summary_java namesrv $NAMESRV_PORT "$LOGS/namesrv.log"

	rc=0
	# shellcheck disable=SC2086
	start_java broker $BROKER_PORT "$LOGS/broker.out" \
		"$JAVA" -Xms256m -Xmx512m $opens -Duser.home="$ROOT/var/rocketmq/home" -Drocketmq.log.dir="$LOGS" \
		-Dservices.root="$ROOT" -cp "$rcp" com.alibaba.rocketmq.broker.BrokerStartup \
		-c "$ROOT/stubs/rocketmq/conf/broker.conf" -n 127.0.0.1:$NAMESRV_PORT || rc=$?
	if [ $rc -eq 1 ]; then
		wait_port broker $BROKER_PORT "$LOGS/broker.out"
		# BrokerStartup 在向名字服务注册后才打印 "boot success"
		for ((i = 0; i < WAIT_SECS * 2; i++)); do
			grep -q 'boot success' "$LOGS/broker.out" && break
			sleep 0.5
		done
		grep -q 'boot success' "$LOGS/broker.out" ||
			{ tail -n 30 "$LOGS/broker.out" >&2; die "broker did not report 'boot success' (log: var/logs/broker.log)"; }
	fi
	summary_java broker $BROKER_PORT "$LOGS/broker.log"
}

start_stubs() {
	local cp="$ROOT/stubs/target/classes:$ROOT/stubs/target/lib/*" rc
	rc=0
	start_java mongo-stub $MONGO_PORT "$LOGS/mongo-stub.log" \
		"$JAVA" -Xmx256m -Dservices.root="$ROOT" -cp "$cp" stubs.MongoStub $MONGO_PORT || rc=$?
	if [ $rc -eq 1 ]; then
		wait_port mongo-stub $MONGO_PORT "$LOGS/mongo-stub.log"
	fi
	summary_java mongo-stub $MONGO_PORT "$LOGS/mongo-stub.log"

	rc=0
	start_java http-stub $HTTP_PORT "$LOGS/http-stub.log" \
		"$JAVA" -Xmx128m -Dservices.root="$ROOT" -cp "$cp" stubs.HttpStub $HTTP_PORT "$STUBS_VAR/http.log" || rc=$?
	if [ $rc -eq 1 ]; then
		wait_port http-stub $HTTP_PORT "$LOGS/http-stub.log"
	fi
	summary_java http-stub $HTTP_PORT "$LOGS/http-stub.log"

	rc=0
	start_java smtps-stub $SMTPS_PORT "$LOGS/smtps-stub.log" \
		"$JAVA" -Xmx128m -Dservices.root="$ROOT" -cp "$cp" stubs.SmtpsStub $SMTPS_PORT \
		"$STUBS_VAR/smtp.jks" $STORE_PASS "$STUBS_VAR/smtp.log" || rc=$?
	if [ $rc -eq 1 ]; then
		wait_port smtps-stub $SMTPS_PORT "$LOGS/smtps-stub.log"
	fi
	summary_java smtps-stub $SMTPS_PORT "$LOGS/smtps-stub.log"
}

do_start() {
	mkdir -p "$RUN" "$LOGS" "$STUBS_VAR"
	command -v mvn >/dev/null 2>&1 || apt_install maven
	command -v keytool >/dev/null 2>&1 || apt_install default-jdk-headless
	start_mariadb
	start_redis
	fetch_rocketmq
	build_stubs
	make_keystore
	start_rocketmq
	start_stubs
	log "services up (programs trust the SMTPS stand-in with -Djavax.net.ssl.trustStore=var/stubs/truststore.jks -Djavax.net.ssl.trustStorePassword=$STORE_PASS):"
	local s
	for s in "${SUMMARY[@]}"; do
		echo "  $s"
	done
}

# ---------- stop ----------

# stop_one 名称 标记: 只停 pid 文件里且命令行含标记的进程
stop_one() {
	local name=$1 mark=$2 pid i
	if ! pid_alive "$name" "$mark"; then
		rm -f "$RUN/$name.pid"
		return 0
	fi
	pid=$(cat "$RUN/$name.pid")
	log "stopping $name (pid $pid)"
	kill "$pid" 2>/dev/null || true
	# broker 的关闭钩子要十几秒
	for ((i = 0; i < 120; i++)); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.5
	done
	if kill -0 "$pid" 2>/dev/null; then
		log "$name did not stop in 60s, killing"
		kill -9 "$pid" 2>/dev/null || true
	fi
	rm -f "$RUN/$name.pid"
}

do_stop() {
	stop_one smtps-stub "$ROOT"
	stop_one http-stub "$ROOT"
	stop_one mongo-stub "$ROOT"
	stop_one broker "$ROOT"
	stop_one namesrv "$ROOT"
	stop_one redis redis-server
	stop_one mariadb mariadbd
	log "stopped what this script had started"
}

case ${1:-start} in
start) do_start ;;
stop) do_stop ;;
*)
	echo "usage: $0 [start|stop]" >&2
	exit 2
	;;
esac
