#!/bin/bash
# The local RDP server for the session tests: Debian's xrdp (the real server, installed when missing),
# started without systemd on a loopback port with a private config in DIR.
# Usage: stubs/xrdp.sh start PORT DIR    stubs/xrdp.sh stop DIR
set -e
case "$1" in
start)
    command -v xrdp >/dev/null || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y xrdp; }
    mkdir -p "$3" && rm -f "$3/xrdp.log"
    sed -e "0,/^port=/s#^port=.*#port=tcp://127.0.0.1:$2#" -e "s#^fork=.*#fork=false#" \
        -e "s#^EnableSyslog=.*#EnableSyslog=false#" -e "s#^LogFile=.*#LogFile=$(realpath "$3")/xrdp.log#" \
        /etc/xrdp/xrdp.ini > "$3/xrdp.ini"
    xrdp -n -c "$3/xrdp.ini" > "$3/xrdp.out" 2>&1 &
    echo $! > "$3/xrdp.pid"
    for i in $(seq 50); do (echo > "/dev/tcp/127.0.0.1/$2") 2>/dev/null && exit 0; sleep 0.2; done
    echo "xrdp did not start; see $3" >&2; exit 1 ;;
stop)
    kill "$(cat "$2/xrdp.pid")" ;;
esac
