#!/usr/bin/env bash
# Stand-in for Elasticsearch: starts a real Elasticsearch 7.10.2 node (stub.ElasticsearchStub) on 127.0.0.1:9200 in the
# background and waits until it answers. Usage: stubs/elasticsearch/start.sh [data folder, default /tmp/calvizo-es]
# Log: /tmp/calvizo-es.log; pid: stubs/elasticsearch/target/es.pid (stop with: kill "$(cat stubs/elasticsearch/target/es.pid)").
set -e
cd "$(dirname "$0")"
if curl -s -m 2 http://127.0.0.1:9200 >/dev/null; then
    echo "elasticsearch already answers on 127.0.0.1:9200"
    exit 0
fi
if [ ! -f target/cp.txt ] || [ src/main/java/stub/ElasticsearchStub.java -nt target/classes/stub/ElasticsearchStub.class ]; then
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
fi
nohup java -Xms256m -Xmx512m -XX:TieredStopAtLevel=1 -XX:+UseSerialGC -cp "target/classes:$(cat target/cp.txt)" stub.ElasticsearchStub "${1:-/tmp/calvizo-es}" \
    > /tmp/calvizo-es.log 2>&1 &
echo $! > target/es.pid
for _ in $(seq 1 240); do
    if curl -s -m 1 http://127.0.0.1:9200 >/dev/null; then
        echo "elasticsearch up on 127.0.0.1:9200"
        exit 0
    fi
    sleep 0.5
done
echo "elasticsearch did not start, see /tmp/calvizo-es.log" >&2
exit 1
