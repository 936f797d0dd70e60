#!/usr/bin/env bash
# Starts (or stops) StubServer.java, the stand-in for the app's servers: its API, the catalogue,
# the media hosts and the update feed, all on https://127.0.0.1:443 (needs root for the port).
#   stubs/server/start.sh          make the certificate, trust store and hosts file, start, wait
#   stubs/server/start.sh stop     stop the server this script started
# Everything it makes goes to target/stub/ (STUB_DIR overrides). The app's JVM needs the settings
# it prints, also kept in target/stub/jvm.args; tests put a feed into target/stub/update/.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${STUB_DIR:-$(cd "$here/../.." && pwd)/target/stub}
pass=elvodor-stub
# The hosts the code names (Sessions.API, Feeds.BASE, NoticeCheck.CATALOGUE) and the media hosts
# of the API's answers (kodik links; source2 under animeon.cloud, which Address requires).
names="api.anime.example api.elvodor.example api.yani.tv cdn.kodik.example stream.animeon.cloud localhost"

running() { [ -f "$out/server.pid" ] && kill -0 "$(cat "$out/server.pid")" 2>/dev/null; }

if [ "${1:-start}" = stop ]; then
    if running; then
        kill "$(cat "$out/server.pid")"
        for _ in $(seq 1 40); do running || break; sleep 0.25; done
    fi
    rm -f "$out/server.pid"
    exit 0
fi

if ! running; then
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "port 443 is taken by another process" >&2; exit 1; fi
    mkdir -p "$out/update"
    rm -f "$out/server.p12" "$out/server.pem" "$out/trust.p12"
    san=$(printf 'dns:%s,' $names)ip:127.0.0.1
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=elvodor-stub \
        -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" >/dev/null 2>&1
    keytool -exportcert -rfc -alias stub -keystore "$out/server.p12" -storepass "$pass" -file "$out/server.pem" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file "$out/server.pem" -keystore "$out/trust.p12" \
        -storetype PKCS12 -storepass "$pass" >/dev/null 2>&1
    echo "127.0.0.1 $names" > "$out/hosts"
    echo "-Djdk.net.hosts.file=$out/hosts -Djavax.net.ssl.trustStore=$out/trust.p12 -Djavax.net.ssl.trustStorePassword=$pass -Djavax.net.ssl.trustStoreType=PKCS12" > "$out/jvm.args"
    nohup java -Djava.awt.headless=true "$here/StubServer.java" --seed "$here/seed.json" --dir "$out" \
        --keystore "$out/server.p12" --pass "$pass" --bind 127.0.0.1 --port 443 > "$out/server.log" 2>&1 &
    echo $! > "$out/server.pid"
    # Up once the port answers; compiling the single-file program takes a few seconds.
    for _ in $(seq 1 120); do
        if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then break; fi
        running || { cat "$out/server.log" >&2; exit 1; }
        sleep 0.5
    done
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || { echo "stub server did not start" >&2; exit 1; }
fi
cat "$out/jvm.args"
