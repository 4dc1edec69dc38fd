#!/usr/bin/env bash
# Kerberos KDC on this machine for running the service in secure mode (bin/kdc/Kdc.java, Apache
# Kerby's SimpleKdcServer): realm EXAMPLE.COM on 127.0.0.1:$KDC_PORT (6088), principals
# alice/alice-pwd, bob/bob-pwd and cdl (keytab cdl.keytab). krb5.conf and the keytab go to
# $STACK_DIR/kdc (default .stack/kdc), the log and pid file to $STACK_DIR/logs and pids.
#
#   bin/kdc.sh start    start it and print the settings the service needs
#   bin/kdc.sh stop
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${STACK_DIR:-$ROOT/.stack}
DIR=$RUN/kdc
PORT=${KDC_PORT:-6088}
PID=$RUN/pids/kdc.pid

start() {
    mkdir -p "$RUN/logs" "$RUN/pids"
    if [[ -f $PID ]] && kill -0 "$(cat "$PID")" 2>/dev/null; then
        echo "[kdc] already running (pid $(cat "$PID"))"
    else
        if [[ ! -f $RUN/kdc.cp ]]; then
            mvn -B -q -o -f "$ROOT/bin/kdc/pom.xml" dependency:build-classpath -Dmdep.outputFile="$RUN/kdc.cp" \
                >/dev/null 2>&1 || mvn -B -q -f "$ROOT/bin/kdc/pom.xml" dependency:build-classpath -Dmdep.outputFile="$RUN/kdc.cp"
        fi
        rm -rf "$DIR"
        (exec setsid java -cp "$(cat "$RUN/kdc.cp")" "$ROOT/bin/kdc/Kdc.java" "$DIR" "$PORT" \
            >"$RUN/logs/kdc.log" 2>&1 </dev/null) &
        echo $! >"$PID"
        for ((i = 0; i < 60; i++)); do
            grep -q "KDC up" "$RUN/logs/kdc.log" && break
            kill -0 "$(cat "$PID")" 2>/dev/null || { tail -n 30 "$RUN/logs/kdc.log"; exit 1; }
            sleep 1
        done
        echo "[kdc] started (pid $(cat "$PID")) on 127.0.0.1:$PORT"
    fi
    cat <<MSG
[kdc] run the service in secure mode with:
export CLUSTER_SECURITY=true CDC_PRINCIPAL=cdl KEYTAB_DEST=$DIR/ BIGDATA_TMP=$RUN \\
    JAVA_TOOL_OPTIONS=-Djava.security.krb5.conf=$DIR/krb5.conf
MSG
}

stop() {
    if [[ -f $PID ]] && kill -0 "$(cat "$PID")" 2>/dev/null; then
        kill "$(cat "$PID")"
        echo "[kdc] stopped"
    fi
    rm -f "$PID"
}

case ${1:-} in
    start) start ;;
    stop) stop ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac
