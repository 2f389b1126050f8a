#!/usr/bin/env bash
# Starts on 127.0.0.1 what the tests and the example need, each fresh, and waits until they listen:
# etcd (Debian's etcd-server, v2 API on, port 2379), the FastDFS stand-in (tracker 22122, storage 23000,
# files over HTTP on 8888) and the Aliyun MQ stand-in (name server 9876, broker 10911).
# `stubs/start.sh stop` stops them. Logs and data: /tmp/brivitix-stubs.
set -eu
cd "$(dirname "$0")"
RUN=/tmp/brivitix-stubs
if [ -f $RUN/pids ]; then
    kill $(cat $RUN/pids) 2>/dev/null || true
    sleep 1
fi
rm -rf $RUN
[ "${1:-}" = stop ] && exit 0
mkdir -p $RUN

mvn -q -B package dependency:build-classpath -Dmdep.outputFile=target/classpath
CP=target/classes:$(cat target/classpath)
etcd --data-dir $RUN/etcd --enable-v2=true --listen-peer-urls http://127.0.0.1:2380 \
    --listen-client-urls http://127.0.0.1:2379 --advertise-client-urls http://127.0.0.1:2379 > $RUN/etcd.log 2>&1 &
echo $! >> $RUN/pids
java -cp "$CP" stubs.FastDFSStandIn $RUN/fastdfs 22122 23000 8888 > $RUN/fastdfs.log 2>&1 &
echo $! >> $RUN/pids
java -Duser.home=$RUN -cp "$CP" stubs.AliyunMQStandIn $RUN/rocketmq > $RUN/aliyunmq.log 2>&1 &
echo $! >> $RUN/pids

for port in 2379 22122 23000 8888 9876 10911; do
    for i in $(seq 120); do
        (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && continue 2
        sleep 0.5
    done
    echo "nothing listens on 127.0.0.1:$port; logs in $RUN" >&2
    exit 1
done
echo "etcd, FastDFS and Aliyun MQ stand-ins listen on 127.0.0.1"
