#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources phase).
# In:  target/aar/{compile,test}/*.aar   (copied there by maven-dependency-plugin)
# Out: AAR classes.jar contents in target/classes (compile scope) or target/test-classes (test scope),
#      target/generated-sources/r/**/R.java and target/resources.ap_ (aapt).
set -eu
cd "$(dirname "$0")"
ROOT=$PWD
for aar in target/aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$ROOT/$aar")
  case $aar in target/aar/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
  mkdir -p "$out" && (cd "$out" && jar xf "$ROOT/$dir/classes.jar")
done
# R classes the AAR code refers to (their AndroidManifest package names)
R_PKGS=android.support.compat:android.support.coordinatorlayout:android.support.transition
R_PKGS=$R_PKGS:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:android.support.design
mkdir -p target/generated-sources/r
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res $(for r in target/aar/compile/*/res; do printf -- '-S %s ' "$r"; done) \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $R_PKGS \
  -J target/generated-sources/r -F target/resources.ap_
