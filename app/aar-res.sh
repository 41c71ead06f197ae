#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin wrote the AAR lists.
#  - unpacks every AAR for its resources (their classes come from the android-libs module);
#    test-scope AARs' classes.jar (+ libs/*.jar) -> target/test-classes
#  - aapt (Debian, aapt1) compiles app + library res against framework-res.apk
#      -> target/resources.ap_ (for Robolectric), app R.java, target/R.txt (final ids)
#  - one small R.java per library package, holding the symbols of that library's R.txt
set -euo pipefail
cd "$(dirname "$0")"; SRC=../src/main
T=target GEN=target/generated-sources/r FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$GEN"; mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes"

unpack() {  # unpack <aar list file> [classes dir]; appends unpacked dirs to $dirs
  local aars aar d j
  IFS=: read -ra aars <<< "$(cat "$1")"
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"; dirs+=("$d")
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -n "${2:-}" ] && [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
dirs=(); unpack "$T/test-aars.txt" "$T/test-classes"
rm -f "$T"/test-classes/META-INF/*.kotlin_module   # Kotlin 1.9+ module metadata, unreadable to kotlinc 1.7
dirs=(); unpack "$T/aars.txt"

# Debian's aapt is aapt1: rewrite the aapt2-only constructs these AARs use
#  <id name="x"/>                        (lifecycle 2.3, savedstate 1.1) -> <item type="id" name="x"/>
#  <attr format=".." name="android:x"/>  (constraintlayout 2.1)          -> <attr name="android:x"/>
#  attr="@id/x" before x's @+id          (material 1.4 time picker)      -> attr="@+id/x"
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find "$T/aar" -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +

args=(-S $SRC/res)
[ -d $SRC/assets ] && args+=(-A $SRC/assets)
for d in "${dirs[@]}"; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -d "$d/assets" ] && args+=(-A "$d/assets")
done
aapt package -f -m --auto-add-overlay -M $SRC/AndroidManifest.xml -I "$FW" "${args[@]}" \
  -J "$GEN" --output-text-symbols "$T" -F "$T/resources.ap_"

for d in "${dirs[@]}"; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  out="$GEN/${pkg//.//}/R.java"; mkdir -p "${out%/*}"
  awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    NR == FNR { want[$2 " " $3]; next }
    ($2 " " $3) in want {
      if ($2 != type) { if (type) print "  }"; type = $2; print "  public static final class " type " {" }
      val = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
      print "    public static final " $1 " " $3 " = " val ";"
    }
    END { if (type) print "  }"; print "}" }' "$d/R.txt" "$T/R.txt" > "$out"
done
