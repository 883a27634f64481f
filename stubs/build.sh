#!/usr/bin/env bash
# Builds the stand-in of the .NET side into the folder given ($1), under the names JniConnection
# looks for at the jar's root: sjc64 (JNI connector), scc (engine), sjtm64 (threads manager, only
# passed on to init), each for the frameworks v35, v40 and v45, and the hardware-key module that
# activate extracts (melritia_hk64.lic, melritia_hk86.lic). Maven runs it (pom.xml).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -o "$out/connector.so" "$here/native/connector.c" \
    -I"$java_home/include" -I"$java_home/include/linux" $(pkg-config --cflags --libs mono-2) -ldl
mcs -nologo -target:library -out:"$out/engine.dll" \
    -r:System.Core.dll -r:System.Drawing.dll -r:System.Windows.Forms.dll "$here"/engine/*.cs
for framework in v35 v40 v45; do
    cp "$out/connector.so" "$out/sjc64.melritia.$framework"
    cp "$out/engine.dll" "$out/scc.melritia.$framework"
    cp "$here/threadsman.txt" "$out/sjtm64.melritia.$framework"
done
cp "$here/hardwarekey.txt" "$out/melritia_hk64.lic"
cp "$here/hardwarekey.txt" "$out/melritia_hk86.lic"
rm "$out/connector.so" "$out/engine.dll"
