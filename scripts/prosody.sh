#!/usr/bin/env bash
# Starts or stops the project's Prosody (the XMPP server of chat, presence and rooms) on
# 127.0.0.1. Config, data, pid and log live in run/prosody (git-ignored).
#   scripts/prosody.sh start   writes the config, makes the users in a fresh data folder, starts
#                              the server and waits for its port
#   scripts/prosody.sh stop    stops the server started by start
# XMPP_PORT sets the client port (default 15222). Users alice, bob, carol and dave, password
# "secret", on the domain localhost; rooms on conference.localhost.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN="$(pwd)/run/prosody"
PORT="${XMPP_PORT:-15222}"
CFG="$RUN/prosody.cfg.lua"
USERS="alice bob carol dave"

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null
}

stop() {
    if [ -f "$RUN/prosody.pid" ]; then
        pid="$(cat "$RUN/prosody.pid")"
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
        rm -f "$RUN/prosody.pid"
    fi
}

start() {
    stop
    rm -rf "$RUN/data"
    mkdir -p "$RUN/data" "$RUN/certs"
    sed -e "s|@RUN@|$RUN|g" -e "s|@PORT@|$PORT|g" scripts/prosody.cfg.lua.in > "$CFG"
    for user in $USERS; do
        prosodyctl --config "$CFG" register "$user" localhost secret
    done
    prosody --config "$CFG" -D
    for _ in $(seq 100); do
        if port_open; then
            echo "prosody listening on 127.0.0.1:$PORT"
            return 0
        fi
        sleep 0.1
    done
    echo "prosody did not start; see $RUN/prosody.log" >&2
    cat "$RUN/prosody.err" >&2 2>/dev/null || true
    return 1
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
