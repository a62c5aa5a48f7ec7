#!/usr/bin/env bash
# Starts every stand-in of this folder on 127.0.0.1 (each only if it is not already up) and waits until they answer.
# Logs: ${STUBS_LOG:-/tmp/calvizo-stubs}/<name>.log
set -euo pipefail
cd "$(dirname "$0")"
LOG=${STUBS_LOG:-/tmp/calvizo-stubs}
mkdir -p "$LOG"

# up NAME URL: true when URL answers (tcp://HOST:PORT: when the port takes connections)
up() {
  case "$2" in
    tcp://*) local hp=${2#tcp://}; (echo > "/dev/tcp/${hp%:*}/${hp#*:}") 2>/dev/null ;;
    *) curl -s -o /dev/null --max-time 2 "$2" ;;
  esac
}

# jar GROUP:ARTIFACT:VERSION: the path of that jar in the local Maven repository, fetched if missing
jar() {
  local g=${1%%:*} rest=${1#*:}; local a=${rest%%:*} v=${rest#*:}
  local path="$HOME/.m2/repository/${g//.//}/$a/$v/$a-$v.jar"
  [ -f "$path" ] || mvn -q -B dependency:get -Dartifact="$1" > /dev/null
  echo "$path"
}

# start NAME URL COMMAND...: starts COMMAND in the background unless URL answers, then waits for URL
start() {
  local name=$1 url=$2; shift 2
  if ! up "$name" "$url"; then
    nohup "$@" > "$LOG/$name.log" 2>&1 &
  fi
  for _ in $(seq 1 180); do
    up "$name" "$url" && { echo "$name: up"; return 0; }
    sleep 1
  done
  echo "$name: did not start, see $LOG/$name.log" >&2
  tail -20 "$LOG/$name.log" >&2 || true
  return 1
}

bash elasticsearch/start.sh

start xxl-job-admin http://127.0.0.1:8180/xxl-job-admin/ \
  java -Dport=8180 -DaccessToken=calvizo-local-token -Djobs=xxl-job-admin/jobs.txt xxl-job-admin/XxlJobAdmin.java

start license-server http://127.0.0.1:8185/license/getServerDcode \
  java -Dport=8185 license-server/LicenseServer.java

start ldap tcp://127.0.0.1:10389 \
  java -cp "$(jar com.unboundid:unboundid-ldapsdk:6.0.11)" -Dldap.port=10389 ldap/LdapStub.java

start signin http://127.0.0.1:8190/health \
  java -cp "$(jar org.mariadb.jdbc:mariadb-java-client:3.1.4)" -Dsignin.port=8190 signin/SignIn.java

start system http://127.0.0.1:8186/health \
  java -cp "$(jar org.mariadb.jdbc:mariadb-java-client:3.1.4):$(jar com.alibaba:fastjson:1.2.83)" -Dsystem.port=8186 system/SystemService.java

start ocr http://127.0.0.1:8197/health \
  java -Djava.awt.headless=true -Docr.port=8197 ocr/OcrServer.java

start upload-server http://127.0.0.1:8196/health \
  java -Dport=8196 upload-server/UploadServer.java
