#!/usr/bin/env bash
# STAND-IN for a real Maven repository, which cannot be reached here: lays out a small repository of
# Melsavo and Tomcat artifacts (random bytes, with real checksum sidecars) in DIR and serves it as
# static files on 127.0.0.1:PORT with Python's http.server.
# Usage: stubs/maven-repo.sh PORT [DIR]   (DIR defaults to a new temporary folder)
set -euo pipefail
port=${1:?usage: stubs/maven-repo.sh PORT [DIR]}
root=${2:-$(mktemp -d)}

# artifact PATH SIZE_KB [SUM_TOOL]: random bytes at PATH, and PATH.<sha256|sha512|sha1> in the "HEX  filename" form.
artifact() {
  mkdir -p "$root/$(dirname "$1")"
  head -c "$(($2 * 1024))" /dev/urandom >"$root/$1"
  if [ -n "${3:-}" ]; then
    (cd "$root/$(dirname "$1")" && "$3" "$(basename "$1")" >"$(basename "$1").${3%sum}")
  fi
}

m=org/melsavo/melsavo
mkdir -p "$root/$m"
cat >"$root/$m/maven-metadata.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<metadata>
  <groupId>org.melsavo</groupId>
  <artifactId>melsavo</artifactId>
  <versioning>
    <latest>7.1.0.101-SNAPSHOT</latest>
    <release>7.0.1.100-RC</release>
    <versions>
      <version>5.4.6.9</version>
      <version>6.2.2.91</version>
      <version>7.0.0.395</version>
      <version>7.0.1.100-RC</version>
      <version>7.1.0.101-SNAPSHOT</version>
    </versions>
  </versioning>
</metadata>
XML
artifact $m/6.2.2.91/melsavo-6.2.2.91.jar 300 sha512sum
artifact $m/7.0.0.395/melsavo-7.0.0.395.jar 400 sha256sum
artifact $m/7.0.0.395/melsavo-7.0.0.395-light.jar 250 sha1sum
artifact $m/7.0.1.100-RC/melsavo-7.0.1.100-RC.jar 200

mkdir -p "$root/$m/7.1.0.101-SNAPSHOT"
cat >"$root/$m/7.1.0.101-SNAPSHOT/maven-metadata.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<metadata>
  <groupId>org.melsavo</groupId>
  <artifactId>melsavo</artifactId>
  <version>7.1.0.101-SNAPSHOT</version>
  <versioning>
    <snapshot>
      <timestamp>20261201.093000</timestamp>
      <buildNumber>3</buildNumber>
    </snapshot>
    <snapshotVersions>
      <snapshotVersion>
        <extension>jar</extension>
        <value>7.1.0.101-20261201.093000-3</value>
        <updated>20261201093000</updated>
      </snapshotVersion>
    </snapshotVersions>
  </versioning>
</metadata>
XML
artifact $m/7.1.0.101-SNAPSHOT/melsavo-7.1.0.101-20261201.093000-3.jar 350 sha256sum

artifact org/apache/tomcat/tomcat/10.1.34/tomcat-10.1.34.zip 500 sha512sum

echo "Stand-in Maven repository in $root, serving on http://127.0.0.1:$port"
exec python3 -m http.server --bind 127.0.0.1 --directory "$root" "$port"
