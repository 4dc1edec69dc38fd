#!/usr/bin/env bash
# Local stack on this machine: the metadata database (schema of the metadata module) in PostgreSQL,
# ZooKeeper, one Kafka broker and one Kafka Connect distributed worker (Apache Kafka jars from
# Maven Central), and CDLService.
#
#   bin/stack.sh start    start what is not running yet, wait until each part answers
#   bin/stack.sh stop     stop every process this script started
#   bin/stack.sh status   show the processes and the service's health report
#
# Ports, database and servers come from $CDL_CONF_DIR/config.properties (default: conf/):
# cdl.connect.servers (worker REST port), bootstrap.servers (broker port), cdl.rest.servers
# (service port), cdl.metadata.db.url/user/password. ZooKeeper listens on $ZK_PORT (2181).
# Logs, data, pid files and the fetched jars go to $STACK_DIR (default: .stack/, ignored by git).
# The worker's plugin.path holds every <module>/target/plugin folder present at start. The service
# jar and its classpath are built when missing or older than a pom.xml.
# Targets: a single-node HDFS (stubs/minihdfs, NameNode on 127.0.0.1:$HDFS_PORT, 8020; it writes
# core-site.xml and hdfs-site.xml into $CDL_CONF_DIR) and the OBS stand-in (stubs/obs-server,
# http://127.0.0.1:$OBS_PORT, 9000, access key $OBS_AK / secret key $OBS_SK, buckets $OBS_BUCKETS).
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${STACK_DIR:-$ROOT/.stack}
export CDL_CONF_DIR=${CDL_CONF_DIR:-$ROOT/conf}
export WCC_PROFILE_DIR=${WCC_PROFILE_DIR:-$CDL_CONF_DIR}
ZK_PORT=${ZK_PORT:-2181}
HDFS_PORT=${HDFS_PORT:-8020}
OBS_PORT=${OBS_PORT:-9000}
OBS_AK=${OBS_AK:-cdlak}
OBS_SK=${OBS_SK:-cdlsk}
OBS_BUCKETS=${OBS_BUCKETS:-cdl}
PG_ADMIN_USER=${PG_ADMIN_USER:-postgres}
JAVA=${JAVA:-java}
CONF=$CDL_CONF_DIR/config.properties

prop() {
    sed -n "s/^$1=//p" "$CONF" | tail -n 1
}

# host:port of the first entry of a comma-separated server list (an optional "name/" prefix
# is dropped)
first_server() {
    local s
    s=$(prop "$1" | cut -d, -f1)
    s=${s##*/}
    echo "${s// /}"
}

log() {
    echo "[stack] $*"
}

pid_alive() {
    local f=$RUN/pids/$1.pid
    [[ -f $f ]] && kill -0 "$(cat "$f")" 2>/dev/null
}

port_open() {
    (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null
}

# wait_for <name> <seconds> <command...>
wait_for() {
    local name=$1 seconds=$2
    shift 2
    local i
    for ((i = 0; i < seconds; i++)); do
        if "$@"; then
            return 0
        fi
        if ! pid_alive "$name"; then
            log "$name exited; last lines of $RUN/logs/$name.log:"
            tail -n 30 "$RUN/logs/$name.log" || true
            return 1
        fi
        sleep 1
    done
    log "$name did not answer within $seconds s; see $RUN/logs/$name.log"
    return 1
}

# launch <name> <command...>: runs in $RUN, output to logs/<name>.log, pid to pids/<name>.pid
launch() {
    local name=$1
    shift
    if pid_alive "$name"; then
        log "$name is already running (pid $(cat "$RUN/pids/$name.pid"))"
        return 1
    fi
    (cd "$RUN" && exec setsid "$@" >"$RUN/logs/$name.log" 2>&1 </dev/null) &
    echo $! >"$RUN/pids/$name.pid"
    log "$name started (pid $!)"
}

mvn_offline_first() {
    local out=$RUN/logs/maven.log
    if ! mvn -B -o "$@" >"$out" 2>&1 && ! mvn -B "$@" >"$out" 2>&1; then
        tail -n 40 "$out"
        log "Maven failed; see $out"
        return 1
    fi
}

fetch_jars() {
    if [[ ! -f $RUN/kafka-libs/.done ]]; then
        log "fetching the Kafka jars"
        rm -rf "$RUN/kafka-libs"
        mvn_offline_first -f "$ROOT/bin/kafka/pom.xml" dependency:copy-dependencies \
            -DoutputDirectory="$RUN/kafka-libs"
        touch "$RUN/kafka-libs/.done"
    fi
    if [[ ! -f $RUN/service.cp || ! -f $ROOT/service/target/service-1.0.0.jar ]] ||
        [[ -n $(find "$ROOT" -name pom.xml -newer "$RUN/service.cp" -not -path "$RUN/*" | head -n 1) ]]; then
        log "building service and its classpath"
        (cd "$ROOT" && mvn_offline_first package -pl service -am -DskipTests \
            dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$RUN/service.cp")
    fi
}

# The plain text of an encrypted setting, decrypted as the service does (plain text stays as is).
decrypt() {
    # The source goes through a file: java cannot read a piped /dev/stdin as its source.
    cat >"$RUN/Decrypt.java" <<'EOF'
public class Decrypt {
    public static void main(String[] args) {
        System.out.print(com.huawei.hadoop.security.crypter.CrypterUtil.decrypt(args[0]));
    }
}
EOF
    "$JAVA" --source 17 -cp "$ROOT/stubs/target/stubs-1.0.0.jar" \
        -Dbeetle.application.home.path="$WCC_PROFILE_DIR" "$RUN/Decrypt.java" "$1" 2>/dev/null || echo "$1"
}

setup_database() {
    local url db_host db_port db user password hostport
    url=$(prop cdl.metadata.db.url)
    hostport=${url#jdbc:postgresql://}
    db=${hostport#*/}
    db=${db%%\?*}
    hostport=${hostport%%/*}
    db_host=${hostport%%:*}
    db_port=5432
    [[ $hostport == *:* ]] && db_port=${hostport##*:}
    user=$(prop cdl.metadata.db.user)
    password=$(decrypt "$(prop cdl.metadata.db.password)")
    local admin=(psql -X -q -v ON_ERROR_STOP=1 -h "$db_host" -p "$db_port" -U "$PG_ADMIN_USER" -d postgres)
    "${admin[@]}" -v user="$user" -v pwd="$password" <<'EOF'
SELECT format('CREATE ROLE %I LOGIN', :'user')
WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
ALTER ROLE :"user" LOGIN PASSWORD :'pwd';
EOF
    "${admin[@]}" -v user="$user" -v db="$db" <<'EOF'
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
EOF
    local owner=(psql -X -q -v ON_ERROR_STOP=1 -h "$db_host" -p "$db_port" -U "$user" -d "$db")
    if [[ -z $(PGPASSWORD=$password "${owner[@]}" -tAc "SELECT to_regclass('cdc_connection')") ]]; then
        log "loading the metadata schema into database $db"
        PGPASSWORD=$password "${owner[@]}" -f "$ROOT/metadata/src/main/resources/schema/postgresql.sql"
    fi
    log "metadata database $db on $db_host:$db_port ready"
}

write_kafka_configs() {
    local broker=$1 connect=$2 plugins=$RUN/plugins dir
    # Connect takes each folder below a plugin.path entry as one plugin: link every module's plugin folder there.
    rm -rf "$plugins" && mkdir -p "$plugins"
    for dir in $(find "$ROOT" -mindepth 3 -maxdepth 4 -type d -path '*/target/plugin' -not -path "$RUN/*"); do
        dir=${dir%/target/plugin}
        ln -s "$dir/target/plugin" "$plugins/${dir##*/}"
    done
    cat >"$RUN/zookeeper.properties" <<EOF
dataDir=$RUN/data/zookeeper
clientPortAddress=127.0.0.1
clientPort=$ZK_PORT
maxClientCnxns=0
admin.enableServer=false
EOF
    cat >"$RUN/server.properties" <<EOF
broker.id=0
listeners=PLAINTEXT://$broker
log.dirs=$RUN/data/kafka
zookeeper.connect=127.0.0.1:$ZK_PORT
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF
    cat >"$RUN/connect-distributed.properties" <<EOF
bootstrap.servers=$(prop bootstrap.servers)
group.id=cdl-connect
key.converter=org.apache.kafka.connect.json.JsonConverter
value.converter=org.apache.kafka.connect.json.JsonConverter
config.storage.topic=cdl-connect-configs
offset.storage.topic=cdl-connect-offsets
status.storage.topic=cdl-connect-status
config.storage.replication.factor=1
offset.storage.replication.factor=1
status.storage.replication.factor=1
listeners=http://$connect
rest.advertised.host.name=${connect%%:*}
rest.advertised.port=${connect##*:}
plugin.path=$plugins
rest.extension.classes=com.huawei.cdc.connect.rest.CdlRestExtension
EOF
    log "plugin.path=$plugins: $(ls "$plugins" | paste -sd' ' -)"
}

start() {
    [[ -f $CONF ]] || { log "no $CONF"; exit 1; }
    mkdir -p "$RUN/logs" "$RUN/pids" "$RUN/data"
    fetch_jars
    setup_database
    local broker connect service
    broker=$(first_server bootstrap.servers)
    connect=$(first_server cdl.connect.servers)
    service=$(first_server cdl.rest.servers)
    write_kafka_configs "$broker" "$connect"
    local kafka_cp="$RUN/kafka-libs/*"
    local log4j=-Dlog4j.configuration=file:$ROOT/bin/kafka/log4j.properties

    # OBS stand-in and HDFS first: the worker and the service read the HDFS site files at use.
    # shellcheck disable=SC2086
    if launch obs "$JAVA" -Xmx128m -cp "$ROOT/stubs/obs-server/target/obs-server-1.0.0.jar" \
        com.huawei.cdc.stubs.obs.ObsServer "$RUN/data/obs" "$OBS_PORT" "$OBS_AK" "$OBS_SK" $OBS_BUCKETS; then
        wait_for obs 30 port_open 127.0.0.1 "$OBS_PORT"
    fi
    if launch hdfs "$JAVA" -Xmx512m -cp "$ROOT/stubs/minihdfs/target/minihdfs-1.0.0.jar:$ROOT/stubs/minihdfs/target/lib/*" \
        com.huawei.cdc.stubs.hdfs.MiniHdfs "$RUN/data/hdfs" "$CDL_CONF_DIR" "$HDFS_PORT"; then
        wait_for hdfs 120 grep -qs "HDFS up" "$RUN/logs/hdfs.log"
    fi
    if launch zookeeper "$JAVA" -Xmx256m "$log4j" -cp "$kafka_cp" \
        org.apache.zookeeper.server.quorum.QuorumPeerMain "$RUN/zookeeper.properties"; then
        wait_for zookeeper 60 port_open 127.0.0.1 "$ZK_PORT"
    fi
    if launch kafka "$JAVA" -Xmx512m "$log4j" -cp "$kafka_cp" kafka.Kafka "$RUN/server.properties"; then
        wait_for kafka 90 port_open "${broker%%:*}" "${broker##*:}"
    fi
    # DBDriverManager adds driver jars to the plugin class loader through URLClassLoader.addURL; the OBS SDK
    # builds its XML requests through the JDK's internal XML parser class.
    if launch connect "$JAVA" -Xmx512m --add-opens java.base/java.net=ALL-UNNAMED \
        --add-exports java.xml/com.sun.org.apache.xerces.internal.jaxp=ALL-UNNAMED "$log4j" -cp "$kafka_cp" \
        org.apache.kafka.connect.cli.ConnectDistributed "$RUN/connect-distributed.properties"; then
        wait_for connect 120 curl -sf -o /dev/null "http://$connect/connectors"
    fi
    ln -sfn "$ROOT/service/config" "$RUN/config"
    if launch service "$JAVA" -Xmx768m \
        -cp "$ROOT/service/target/service-1.0.0.jar:$(cat "$RUN/service.cp")" \
        com.huawei.cdc.service.CDLService --server.port="${service##*:}"; then
        # any HTTP answer: in secure mode (CLUSTER_SECURITY=true) it is a 401
        wait_for service 120 curl -s -o /dev/null "http://$service/api/v1/cdl/health/cdl-service"
    fi
    log "up: CDLService http://$service (health: http://$service/api/v1/cdl/health)," \
        "Kafka Connect http://$connect, Kafka $broker, ZooKeeper 127.0.0.1:$ZK_PORT," \
        "HDFS hdfs://127.0.0.1:$HDFS_PORT, OBS stand-in http://127.0.0.1:$OBS_PORT"
}

stop() {
    local name pid i
    for name in service connect kafka zookeeper hdfs obs; do
        if pid_alive "$name"; then
            pid=$(cat "$RUN/pids/$name.pid")
            kill "$pid"
            i=0
            while kill -0 "$pid" 2>/dev/null && ((i++ < 60)); do
                sleep 1
            done
            if kill -0 "$pid" 2>/dev/null; then
                kill -9 "$pid"
            fi
            log "$name stopped"
        fi
        rm -f "$RUN/pids/$name.pid"
    done
}

status() {
    local name
    for name in obs hdfs zookeeper kafka connect service; do
        if pid_alive "$name"; then
            log "$name running (pid $(cat "$RUN/pids/$name.pid"))"
        else
            log "$name not running"
        fi
    done
    if [[ -f $CONF ]]; then
        curl -s "http://$(first_server cdl.rest.servers)/api/v1/cdl/health" && echo
    fi
}

case ${1:-} in
    start) start ;;
    stop) stop ;;
    status) status ;;
    *)
        echo "usage: $0 start|stop|status" >&2
        exit 2
        ;;
esac
