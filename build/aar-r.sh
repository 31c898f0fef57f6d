#!/bin/sh
# Writes an R class for each unpacked AAR from its R.txt (classes.jar holds none), with distinct ids.
# Usage: aar-r.sh <folder of unpacked AARs> <source folder>
set -e
next=2113929217 # 0x7e000001
for dir in "$1"/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  out="$2/$(echo "$pkg" | tr . /)"
  mkdir -p "$out"
  next=$(awk -v pkg="$pkg" -v next_id="$next" -v out="$out/R.java" '
    $2 != "styleable" { v[$2] = v[$2] "public static int " $3 "=" next_id++ ";\n" }
    $1 == "int" && $2 == "styleable" { v[$2] = v[$2] "public static int " $3 "=" $4 ";\n" }
    $1 == "int[]" { line = $0; sub(/^[^{]*/, "", line); v[$2] = v[$2] "public static int[] " $3 "=" line ";\n" }
    END {
      print "package " pkg ";\npublic final class R {" > out
      for (t in v) print "public static final class " t " {\n" v[t] "}" > out
      print "}" > out
      print next_id
    }' "$dir/R.txt")
done
