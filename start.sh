#!/usr/bin/env bash
# The start: builds StreamApp and runs MainActivity under Robolectric, with PageStandIn playing the web
# portal: it reads the page's calls from standard input. Options such as -Dstreamapp.cast.receivers=Sala,Quarto
# go to the JVM.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false "$@" -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.example.teste123.PageStandIn
