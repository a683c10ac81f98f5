#!/usr/bin/env bash
# Execução local: sobe o nats-server em 127.0.0.1:4222, o backend falso (stubs/BackendFalso.java,
# que entrega o id e publica stubs/ordens.json), a OLT falsa (stubs/OltFalsa.java, porta 2323) e o
# jar do adapter; quando o adapter termina, encerra o que subiu. Rode da raiz do projeto, depois do
# build do README. Uso: bash stubs/rodar-local.sh [id da aplicação]
set -u
cd "$(dirname "$0")/.."
ID=${1:-app-local}
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
CP=$(cat target/classpath.txt)
PIDS=()
trap 'kill "${PIDS[@]}" 2>/dev/null' EXIT

nats-server -a 127.0.0.1 -p 4222 & PIDS+=($!)
sleep 1
java -cp "$CP" stubs/OltFalsa.java 2323 & PIDS+=($!)
java -cp "$CP" stubs/BackendFalso.java "$ID" stubs/ordens.json & PIDS+=($!)
sleep 4
java -jar target/adapter-1.0.0.jar
