#!/usr/bin/env bash
# Android build step, run by Maven (exec-maven-plugin, phase generate-sources) in the project folder.
# In:  target/aar-main.path, target/aar-test.path: the AAR files, ':'-separated, in Maven's order
#      (written by maven-dependency-plugin:build-classpath in phase initialize).
# Out: the AARs' classes.jar (and libs/*.jar) unpacked into target/classes (main) and
#      target/test-classes (test), so javac and surefire see them;
#      R.java for the app and for every library package that has resources, in
#      target/generated-sources/r (added as a source root by exec-maven-plugin);
#      target/resources.ap_: compiled resources + manifest, which Robolectric loads
#      (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail

# Debian's aapt (v1) and the framework resources it links against; installed on first use (as root).
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
missing=()
command -v aapt >/dev/null 2>&1 || missing+=(aapt)
[ -f "$FRAMEWORK_RES" ] || missing+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
  echo "android-res.sh: installing Debian packages: ${missing[*]}" >&2
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

# Unpack each AAR listed in $1 into target/aar/$2/NN-name (NN keeps Maven's order; names can clash),
# and its jars into the class folder $3.
unpack_aars() {
  local list=$1 kind=$2 classes=$3 n=0 aar dir jar
  rm -rf "target/aar/$kind"
  mkdir -p "target/aar/$kind" "$classes"
  for aar in $(tr ':' ' ' < "$list"); do
    n=$((n + 1))
    dir=target/aar/$kind/$(printf '%02d' "$n")-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}
unpack_aars target/aar-main.path main target/classes
unpack_aars target/aar-test.path test target/test-classes

# aapt: the app's res first (first match wins), then each library's res in Maven's order.
res_dirs=(-S src/main/res)
packages=()
for dir in target/aar/main/*/; do
  [ -d "${dir}res" ] && res_dirs+=(-S "${dir}res")
  # a library whose R.txt is not empty has code that uses its own R class
  if [ -s "${dir}R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "${dir}AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# the UI toolkit's own R (FilterImageView reads R.styleable.FilterImageView)
packages+=(uk.co.syravex.uitoolkit)
extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

rm -rf target/generated-sources/r
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_dirs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  -J target/generated-sources/r ${extra_packages:+--extra-packages "$extra_packages"} \
  -F target/resources.ap_
