#!/usr/bin/env bash
# Starts what the back end talks to, where it does not answer yet: Redis, Elasticsearch 6.8.23 and the OpenTSDB
# stand-in (stubs/tsdb.py, whose output goes to tsdb.log). It may be run again while they run.
set -e
cd "$(dirname "$0")"
ES=/tmp/elasticsearch-6.8.23
answers() { curl -s -o /dev/null "$1"; }
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
if ! answers localhost:9200; then
    [ -d $ES ] || mvn -q dependency:unpack -DoutputDirectory=/tmp \
        -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:6.8.23:zip
    mkdir -p /tmp/es-data
    as=
    if [ "$(id -u)" = 0 ]; then
        # Elasticsearch refuses to run as root.
        id elasticsearch >/dev/null 2>&1 || useradd -M elasticsearch
        chown -R elasticsearch $ES /tmp/es-data
        as="runuser -u elasticsearch --"
    fi
    $as env ES_JAVA_OPTS="-Xms256m -Xmx256m -XX:+IgnoreUnrecognizedVMOptions" $ES/bin/elasticsearch -d \
        -E path.data=/tmp/es-data -E cluster.routing.allocation.disk.threshold_enabled=false
fi
answers localhost:4242 || { nohup python3 stubs/tsdb.py >tsdb.log 2>&1 & }
for i in $(seq 120); do
    redis-cli ping >/dev/null 2>&1 && answers localhost:9200 && answers localhost:4242 && exit 0
    sleep 1
done
echo "the services did not answer within 120 s" >&2
exit 1
